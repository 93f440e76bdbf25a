/*
 * Packs small HUD icon pixmaps into one shared texture atlas, spread over frames. While drawing is
 * true, find returns a region already packed, or queues the image and returns null so the caller
 * can use its own drawing. Each prepare call packs one queued image and refreshes the atlas.
 * Images are keyed by identity, and the first packing failure turns the atlas off for good.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class HudIconAtlas {
    public static boolean drawing;
    private static final java.util.IdentityHashMap<mImage, TextureRegion> regions = new java.util.IdentityHashMap<mImage, TextureRegion>();
    private static final java.util.IdentityHashMap<mImage, Boolean> pending = new java.util.IdentityHashMap<mImage, Boolean>();
    private static PixmapPacker packer;
    private static TextureAtlas atlas;
    /**
     * Number of images packed so far; together with the pending queue it is capped at 128.
     */
    private static int count;
    private static boolean disabled;

    public static TextureRegion find(mImage image) {
        if (!drawing || disabled || image == null) return null;
        TextureRegion region = regions.get(image);
        // Only images from 1 to 256 pixels on each side that have a pixmap are queued; for
        // example, with count 120 and 8 pending, nothing more is queued.
        if (region == null && count + pending.size() < 128
                && image.pixmap != null && image.width > 0 && image.height > 0
                && image.width <= 256 && image.height <= 256) pending.put(image, Boolean.TRUE);
        return region;
    }

    public static void prepare() {
        if (disabled || pending.isEmpty()) return;
        // Takes one image per call, so a burst of queued icons is spread over several frames.
        mImage image = pending.keySet().iterator().next();
        pending.remove(image);
        if (image.pixmap == null) return;
        try {
            if (packer == null) {
                // 1024x1024 pages with 2-pixel padding and duplicated borders.
                packer = new PixmapPacker(1024, 1024, Pixmap.Format.RGBA8888, 2, true);
                atlas = new TextureAtlas();
            }
            String name = "hud" + (count++);
            packer.pack(name, image.pixmap);
            // The atlas is refreshed after every pack so the region looked up next exists at once.
            packer.updateTextureAtlas(atlas, Texture.TextureFilter.Linear, Texture.TextureFilter.Linear, false);
            regions.put(image, atlas.findRegion(name));
        } catch (RuntimeException e) {
            disabled = true;
            pending.clear();
            Gdx.app.error("HudAtlas", "Atlas disabled; using original icons", e);
        }
    }
}
