/*
 * The client's numbered images (client_icon_<id> packs in Binary.basePath), each loaded once per
 * slot on first use. An id without a pack is remembered as missing and gives null.
 */
package valvonix;

import java.io.File;
import java.util.HashMap;

public class PriviRio_ImageCache {
    private static final HashMap<Integer, mImage> images = new HashMap<>();

    public static mImage get(int id) {
        if (images.containsKey(id)) return images.get(id);
        String name = "client_icon_" + id;
        mImage image = new File(Binary.basePath, name + ".valvonix").isFile() ? Binary.createImage(name) : null;
        images.put(id, image);
        return image;
    }
}
