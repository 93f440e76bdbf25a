/*
 * Lazily loads two cached bitmap fonts for damage popups, one normal and one critical, turning
 * each glyph sheet's brightness into alpha on white. Both fonts are shared, so get rescales the
 * cached font on every call and a caller must draw before another get changes the scale. dispose
 * frees both fonts, and the next get reloads them.
 */
package valvonix;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class DamagePopupFont {

    private static BitmapFont normal;
    private static BitmapFont critical;

    private DamagePopupFont() {
    }

    public static BitmapFont get(float scale, boolean critical) {
        BitmapFont font = critical ? DamagePopupFont.critical : normal;
        if (font == null) {
            font = load(critical ? "font9b" : "font9");
            if (critical) {
                DamagePopupFont.critical = font;
            } else {
                normal = font;
            }
        }
        /* The popup size follows the current zoom level. */
        float size = scale * DataCenter.gI().zoomLevel;
        // The scale is set on the shared font on every call; for example, scale 1.5 at zoomLevel
        // 2 gives 3.
        font.getData().setScale(size, size);
        return font;
    }

    private static BitmapFont load(String name) {
        Pixmap source = new Pixmap(Utils.internal(name + ".png"));
        Texture texture;
        try {
            // Blending is off so drawPixel replaces each pixel instead of blending over the old
            // one.
            source.setBlending(Pixmap.Blending.None);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    source.drawPixel(x, y, 0xffffff00 | coverage(source.getPixel(x, y)));
                }
            }
            texture = new Texture(source);
        } finally {
            source.dispose();
        }
        BitmapFont font = new BitmapFont(
                new BitmapFont.BitmapFontData(Utils.internal(name + ".fnt"), true),
                new TextureRegion(texture),
                false);
        // The font owns the texture, so disposing the font also frees it.
        font.setOwnsTexture(true);
        return font;
    }

    /**
     * Takes the darkest RGB channel, maps the part above a floor of 64 onto 0..255, and multiplies
     * by alpha. Opaque white gives 255, opaque gray 128 gives 64 * 255 / 191 = 85, and anything at
     * or below 64 gives 0.
     */
    static int coverage(int rgba) {
        int red = rgba >>> 24 & 0xFF;
        int green = rgba >>> 16 & 0xFF;
        int blue = rgba >>> 8 & 0xFF;
        int alpha = rgba & 0xFF;
        int floor = 64;
        int outlineCoverage = Math.max(0, Math.min(red, Math.min(green, blue)) - floor)
                * 255 / (255 - floor);
        return alpha * outlineCoverage / 255;
    }

    public static void dispose() {
        if (normal != null) {
            normal.dispose();
        }
        if (critical != null) {
            critical.dispose();
        }
        normal = null;
        critical = null;
    }
}
