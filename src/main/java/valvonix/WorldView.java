/*
 * Provides a desktop-only world zoom, kept as a percent from 1 to 100, saved in preferences and
 * mapped to a scale factor. World width, height and pointer unprojection divide by that factor. A
 * small plus/minus widget near the left edge is drawn and hit-tested only while the main game
 * screen is idle. A press claims one pointer and steps once, each draw call may repeat the step
 * while held, and release saves the value.
 */
package valvonix;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;

public final class WorldView {
    private WorldView() {
    }

    private static final int DEFAULT_PERCENT = 50;
    private static int percent = DEFAULT_PERCENT;
    private static int pointer = -1, holdDirection;

    public static int qualityPercent() {
        return percent;
    }

    private static boolean loaded;
    private static final String PREFERENCES = "privirio-desktop-display";
    private static final String ZOOM_KEY = "worldZoomCircle1To100";
    private static long heldAt, nextRepeat;

    private static void load() {
        // Non-desktop calls return without setting loaded, so a later desktop call still reads
        // preferences; loaded is set before the read, so a failed read is not retried.
        if (loaded || Gdx.app == null || Gdx.app.getType() != Application.ApplicationType.Desktop) return;
        loaded = true;
        try {
            // Stored values are clamped, so a corrupt or out-of-range entry still yields 1..100.
            percent = Math.max(1, Math.min(100, Gdx.app.getPreferences(PREFERENCES)
                    .getInteger(ZOOM_KEY, DEFAULT_PERCENT)));
        } catch (RuntimeException e) {
            System.err.println("[WorldView] Cannot restore zoom: " + e.getMessage());
        }
    }

    public static float scale() {
        load();
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop ? requestedScale() : 1f;
    }

    public static int width() {
        // Rounding up covers a partial column: 800 px at scale 0.75 gives 1066.67, so 1067.
        return (int) Math.ceil(DataCenter.gI().widthScreen / scale());
    }

    public static int height() {
        return (int) Math.ceil(DataCenter.gI().heightScreen / scale());
    }

    public static int unproject(int v) {
        return Math.round(v / scale());
    }

    /** Switches between 50% and 100% (F8). */
    public static void toggle() {
        load();
        // Any value other than 50 goes to 100 only from 50; 100 or 73 both return to 50.
        setPercent(percent == DEFAULT_PERCENT ? 100 : DEFAULT_PERCENT);
        System.out.println("[WorldView] " + percent + "% (F8); UI unchanged");
    }

    private static boolean visible() {
        GameSrc src = GameSrc.gI();
        // The widget is live only when the game screen is current and on top of the screen stack,
        // ready, not busy, without an open dialog, and with a character.
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Desktop
                && DataCenter.gI().currentScreen == src && src.isReady() && !src.busy && src.openDialog == null
                && src.focusedLayer == src && src.mainChar != null;
    }

    private static float requestedScale() {
        // Two linear pieces: 1 maps to 0.5, 25 to about 0.745, 50 to 1.0, 51 to 1.02, 100 to 2.0.
        return percent <= 50
                ? 0.5f + ((percent - 1) * 0.5f / 49f)
                : 1f + (percent - 50) / 50f;
    }

    private static int centerX() {
        return 14;
    }

    private static int centerY() {
        // The widget sits at the vertical middle of the tool panel, or 60 px above the bottom
        // without one.
        return GameSrc.gI().toolPanel != null
                ? GameSrc.gI().toolPanel.cy + GameSrc.gI().toolPanel.height / 2
                : DataCenter.gI().heightScreen - 60;
    }

    private static void setPercent(int v) {
        percent = Math.max(1, Math.min(100, v));
    }

    private static void repeatHeld() {
        // Called from draw each frame, so repeats can be no faster than the frame rate.
        if (pointer == -1 || holdDirection == 0) return;
        long now = System.nanoTime() / 1_000_000L;
        if (now < nextRepeat) return;
        // Start after 350 ms; then roughly 9, 18 and 33 per second. The initial tap still moves one step.
        long held = now - heldAt;
        setPercent(percent + holdDirection);
        nextRepeat = now + (held >= 1_500 ? 30 : held >= 800 ? 55 : 110);
    }

    public static boolean pointerDown(int x, int y, int p, int button) {
        // Only the primary button counts, and only one pointer at a time; the hit box is x within
        // 14 of 14 (0..28) and dy within 39 of the center.
        if (button != 0 || !visible() || pointer != -1 || Math.abs(x - centerX()) > 14) return false;
        int dy = y - centerY();
        if (Math.abs(dy) > 39) return false;
        pointer = p;
        // The middle band (|dy| <= 13) is the plate: it captures the pointer but changes nothing;
        // dy = -20 gives +1.
        holdDirection = dy < -13 ? 1 : dy > 13 ? -1 : 0;
        heldAt = System.nanoTime() / 1_000_000L;
        nextRepeat = heldAt + 350;
        if (holdDirection != 0) setPercent(percent + holdDirection);
        return true;
    }

    public static boolean pointerDrag(int x, int p) {
        // Drags by the owning pointer are consumed so they do not reach the world.
        return pointer == p;
    }

    public static boolean pointerUp(int x, int p) {
        if (pointer != p) return false;
        pointer = -1;
        holdDirection = 0;
        // The value is saved only on release, not on every repeated step.
        Gdx.app.getPreferences(PREFERENCES).putInteger(ZOOM_KEY, percent).flush();
        return true;
    }

    public static void draw(Graphics g) {
        if (!visible()) {
            // Clearing the hold here stops a release missed while hidden from leaving the widget
            // stuck.
            holdDirection = 0;
            pointer = -1;
            return;
        }
        load();
        repeatHeld();
        g.clean();
        g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        int x = centerX(), y = centerY();
        // Center plate, plus button above, minus button below.
        UiArtPanels.drawPanel(g, 554, 0, x - 11, y - 11, 22, 22);
        UiArtPanels.drawPanel(g, 554, 0, x - 10, y - 37, 20, 20);
        UiArtPanels.drawPanel(g, 554, 0, x - 10, y + 17, 20, 20);
        int textY = y - mFont.getHeight(mFont.defaultFont)/2;
        drawSign(g, "-", x, y + 27);
        drawSign(g, "+", x, y - 27);
        mFont.drawString(mFont.defaultFont, g, Integer.toString(percent), x, textY + 3, 2, -1, -10275328);
    }

    /**
     * Kept as static fields so drawing a sign allocates no matrices each frame.
     */
    private static final Matrix4 signPrevious = new Matrix4(), signTransform = new Matrix4();

    private static void drawSign(Graphics g, String text, int x, int y) {
        // Draws the sign scaled by 1.25 around its anchor point.
        int zoom = DataCenter.gI().zoomLevel;
        signPrevious.set(g.getSpriteBatch().getTransformMatrix());
        // Translating to the anchor in zoomed pixels, scaling, then translating back makes the
        // scale pivot on the anchor, so the sign stays in place.
        signTransform.set(signPrevious).translate(x * zoom, (y + 3) * zoom, 0).scale(1.25f, 1.25f, 1f)
                .translate(-x * zoom, -(y + 3) * zoom, 0);
        g.getSpriteBatch().setTransformMatrix(signTransform);
        try {
            mFont.drawString(mFont.defaultFont, g, text, x, y + 3 - mFont.getHeight(mFont.defaultFont)/2, 2, -1, -10275328);
        } finally {
            // Restoring in finally keeps later drawing unscaled even if drawString throws.
            g.getSpriteBatch().setTransformMatrix(signPrevious);
        }
    }
}
