/*
 * The game's drawing surface over one libGDX SpriteBatch. Game code draws in screen units with
 * y growing downwards; one unit is DataCenter.zoomLevel pixels. translateX/Y shift every drawing
 * call (in units), setClip scissors to a rectangle, setColor picks the fill colour, and
 * setColorFilter and setOpacity tint and fade images until they are cleared.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.valvonix.x6.SharedImageTextures;

public class Graphics {
    /** Offset added to every coordinate, in units; the world painter moves it with the camera. */
    public int translateX, translateY;
    /** Current opacity, 0..1, that setOpacity sets; Spine drawers copy it into their skeletons. */
    public float alpha = 1f;
    /** Set by the painter while a mirrored body or effect frame is drawn. */
    public boolean mirrored;
    /** Set while a skill effect draws a frame through the Spine frame path. */
    public boolean drawingSpecialFrame;
    private final SpriteBatch batch;
    private final OrthographicCamera camera = new OrthographicCamera();
    private final Texture white;
    private final Color fill = new Color(Color.WHITE);
    private final Color tint = new Color(Color.WHITE);
    private boolean clipped;

    public Graphics() {
        batch = new DiagnosticSpriteBatch();
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        white = SharedImageTextures.acquire(pixel);
        pixel.dispose();
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /** Pixels per unit across and down: the window size over the game's screen size. */
    public static float scaleX() {
        return Gdx.graphics.getWidth() / (float) Math.max(1, DataCenter.gI().widthScreen);
    }

    public static float scaleY() {
        return Gdx.graphics.getHeight() / (float) Math.max(1, DataCenter.gI().heightScreen);
    }

    private static int zoom() {
        return Math.max(1, DataCenter.gI().zoomLevel);
    }

    public void resize(int width, int height) {
        camera.setToOrtho(true, Math.max(1, width), Math.max(1, height));
        camera.update();
        batch.setProjectionMatrix(camera.combined);
    }

    public SpriteBatch getSpriteBatch() {
        return batch;
    }

    /** Starts a frame: clears the window, resets the state and begins the batch. */
    public void begin() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        clean();
        // The stage shares the batch and leaves its own projection on it.
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
    }

    public void end() {
        batch.end();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        clipped = false;
    }

    /** Drops the translation, colour filter, opacity and clip left by earlier drawing. */
    public void clean() {
        translateX = translateY = 0;
        mirrored = false;
        clearColorFilter();
        resetOpacity();
        if (clipped) {
            if (batch.isDrawing()) batch.flush();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            clipped = false;
        }
    }

    /** A colour whose alpha byte is 0 is taken as opaque RGB, as the game's colours are. */
    private static void argb(Color color, int value) {
        Color.argb8888ToColor(color, (value & 0xff000000) == 0 ? value | 0xff000000 : value);
    }

    public void setColor(int rgb) {
        argb(fill, rgb);
    }

    public void setColorFilter(int argb) {
        argb(tint, argb);
    }

    public void clearColorFilter() {
        tint.set(Color.WHITE);
    }

    /** percent is 0..100. */
    public void setOpacity(int percent) {
        alpha = Math.max(0, Math.min(100, percent)) / 100f;
    }

    public void resetOpacity() {
        alpha = 1f;
    }

    /** Spine drawers take the current tint and opacity into their skeleton colour. */
    public void copySpineEffectColor(Color color) {
        color.set(tint.r, tint.g, tint.b, alpha);
    }

    /** Scissors drawing to a rectangle in translated units; the whole screen lifts the clip. */
    public void setClip(int x, int y, int width, int height) {
        if (batch.isDrawing()) batch.flush();
        int z = zoom();
        int left = (x + translateX) * z, top = (y + translateY) * z;
        clipped = left > 0 || top > 0 || width * z < Gdx.graphics.getWidth() || height * z < Gdx.graphics.getHeight();
        if (!clipped) {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            return;
        }
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(left, Gdx.graphics.getHeight() - top - height * z, Math.max(0, width * z), Math.max(0, height * z));
    }

    public boolean isClipped() {
        return clipped;
    }

    /** Nothing drawn now shows: setOpacity faded drawing out completely. */
    public boolean isHidden() {
        return alpha <= 0f;
    }

    private void solid(float x, float y, float width, float height) {
        batch.setColor(fill.r, fill.g, fill.b, fill.a * alpha);
        batch.draw(white, x, y, width, height);
        batch.setColor(Color.WHITE);
    }

    public void fillRect(int x, int y, int width, int height) {
        int z = zoom();
        solid((x + translateX) * z, (y + translateY) * z, width * z, height * z);
    }

    /** Outline one unit thick, like J2ME's drawRect: width + 1 by height + 1. */
    public void drawRect(int x, int y, int width, int height) {
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y, 1, height + 1);
        fillRect(x + width, y, 1, height + 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        int z = zoom();
        float ax = (x1 + translateX) * z, ay = (y1 + translateY) * z;
        float bx = (x2 + translateX) * z, by = (y2 + translateY) * z;
        float length = (float) Math.hypot(bx - ax, by - ay);
        float degrees = (float) Math.toDegrees(Math.atan2(by - ay, bx - ax));
        batch.setColor(fill.r, fill.g, fill.b, fill.a * alpha);
        batch.draw(white, ax, ay, 0, 0, Math.max(length, 1), z, 1, 1, degrees, 0, 0, 1, 1, false, false);
        batch.setColor(Color.WHITE);
    }

    /** Top-left anchored image at (x, y). */
    public void drawImage(mImage image, int x, int y) {
        if (image == null) return;
        drawRegion(image, 0, 0, image.width, image.height, 0, x, y, image.width * zoom(), image.height * zoom(), 0);
    }

    /** Region scaled by factors, so a region keeps its units at any window size. */
    public void drawRegion(mImage image, int sx, int sy, int sw, int sh, int transform, int x, int y,
                           float scaleX, float scaleY, int anchor) {
        drawRegion(image, sx, sy, sw, sh, transform, x, y, Math.round(sw * scaleX), Math.round(sh * scaleY), anchor);
    }

    /**
     * Region drawn at (x, y) units into a width x height box given in pixels. Transforms are the
     * J2ME ones: 0 plain, 2 mirrored, 1 flipped, 3 rotated 180. The anchor is the game's: 0/20
     * top-left, 3 centre, 33 bottom-centre, 17 top-centre, 24 top-right, 36 bottom-left, 40
     * bottom-right, 6 vertical-centre-left, 10 vertical-centre-right.
     */
    public void drawRegion(mImage image, int sx, int sy, int sw, int sh, int transform, int x, int y,
                           int width, int height, int anchor) {
        if (image == null || width <= 0 || height <= 0) return;
        Texture texture = image.texture();
        if (texture == null) return;
        int z = zoom();
        float px = (x + translateX) * z, py = (y + translateY) * z;
        if ((anchor & 1) != 0) px -= width / 2f;           // HCENTER
        else if ((anchor & 8) != 0) px -= width;           // RIGHT
        if ((anchor & 2) != 0) py -= height / 2f;          // VCENTER
        else if ((anchor & 32) != 0) py -= height;         // BOTTOM
        boolean flipX = transform == 2 || transform == 3;
        boolean flipY = transform == 1 || transform == 3;
        batch.setColor(tint.r, tint.g, tint.b, tint.a * alpha);
        // The camera is y-down, so textures are flipped vertically to stand upright. While the HUD
        // paints, an icon packed into the HUD atlas is drawn from there (one texture for all icons).
        com.badlogic.gdx.graphics.g2d.TextureRegion packed = HudIconAtlas.find(image);
        if (packed != null) {
            batch.draw(packed.getTexture(), px, py, width, height, packed.getRegionX() + sx, packed.getRegionY() + sy, sw, sh, flipX, !flipY);
        } else {
            batch.draw(texture, px, py, width, height, sx, sy, sw, sh, flipX, !flipY);
        }
        batch.setColor(Color.WHITE);
    }

    /** Frees the batch and gives back this slot's use of the shared white texture. */
    public void dispose() {
        batch.dispose();
        white.dispose();
    }
}
