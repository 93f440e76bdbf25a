/*
 * The numbered character icon images (char_icon_<n>), each loaded once per slot on first request:
 * from the image cache (where the prefetch stores the image CDN's iconChar/<n>.png) or the local
 * pack. One that is neither is fetched once from the image CDN in the background. An id without an
 * image gives emptyImage, so callers can tell "none" from "not yet".
 */
package valvonix;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PriviRio_Icons {
    public static final mImage emptyImage = new mImage();
    private static final HashMap<Integer, mImage> icons = new HashMap<>();
    /** Ids asked of the image CDN, and those whose download still runs. */
    private static final Set<Integer> asked = ConcurrentHashMap.newKeySet(), fetching = ConcurrentHashMap.newKeySet();
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "char-icon-fetch");
        t.setDaemon(true);
        return t;
    });

    private PriviRio_Icons() {
    }

    public static mImage requestIconChar(int id) {
        mImage image = icons.get(id);
        if (image != null || fetching.contains(id)) {
            return image == null ? emptyImage : image;
        }
        String name = "char_icon_" + id;
        image = Binary.read(name) != null || new File(Binary.basePath, name + ".valvonix").isFile() ? Binary.createImage(name) : null;
        if (image == null && asked.add(id)) {
            fetching.add(id);
            downloads.execute(() -> {
                byte[] raw = HttpsImageAssets.fetch("iconChar/" + id + ".png");
                if (raw != null) {
                    Binary.write(name, Utils.encode(raw));
                }
                fetching.remove(id);
            });
            return emptyImage;
        }
        if (image == null) {
            image = emptyImage;
        }
        icons.put(id, image);
        return image;
    }
}
