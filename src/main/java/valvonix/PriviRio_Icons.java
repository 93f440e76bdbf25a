/*
 * The numbered character icon images (char_icon_<id> packs), each loaded once per slot on first
 * request. An id without a pack gives emptyImage, so callers can tell "none" from "not yet".
 */
package valvonix;

import java.io.File;
import java.util.HashMap;

public final class PriviRio_Icons {
    public static final mImage emptyImage = new mImage();
    private static final HashMap<Integer, mImage> icons = new HashMap<>();

    private PriviRio_Icons() {
    }

    public static mImage reqestIconChar(int id) {
        mImage image = icons.get(id);
        if (image == null) {
            String name = "char_icon_" + id;
            image = new File(Binary.basePath, name + ".valvonix").isFile() ? Binary.createImage(name) : null;
            if (image == null) {
                image = emptyImage;
            }
            icons.put(id, image);
        }
        return image;
    }
}
