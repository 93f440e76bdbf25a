/*
 * An image the game draws: its pixels (pixmap, kept for atlases and later uploads) and a shared
 * texture made from them on first use. createImage decodes PNG bytes through PngDecode and create
 * makes a blank image to draw into. Every image made here is listed in Canvas.vImage until it is
 * cleaned.
 */
package valvonix;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.valvonix.x6.SharedImageTextures;

public class mImage {
    public int width, height;
    public Texture texture;
    public Pixmap pixmap;

    public static mImage createImage(byte[] data, int offset, int length) {
        mImage image = new mImage();
        image.pixmap = PngDecode.decode(data, offset, length);
        image.width = image.pixmap.getWidth();
        image.height = image.pixmap.getHeight();
        Canvas.vImage.addElement(image);
        return image;
    }

    /** A transparent image of the given pixel size to draw into through its pixmap. */
    public static mImage create(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        mImage image = new mImage();
        image.pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        image.width = width;
        image.height = height;
        Canvas.vImage.addElement(image);
        return image;
    }

    /** The texture, uploaded from the pixmap on first use; same pixels share one texture. */
    public Texture texture() {
        if (texture == null && pixmap != null) {
            texture = SharedImageTextures.acquire(pixmap);
        }
        return texture;
    }

    public void dispose() {
        Canvas.vImage.removeElement(this);
        if (texture != null) texture.dispose();
        if (pixmap != null) pixmap.dispose();
        texture = null;
        pixmap = null;
    }
}
