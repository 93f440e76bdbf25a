/*
 * Base of the game canvas: the key, pointer, update and paint callbacks that AppListener feeds,
 * the scene2d stage of the text fields, and the frame counters the game reads. frameTicks is the
 * number of simulation steps of the current frame and renderFrame counts rendered frames; vImage
 * lists the images made so far. A tap is also kept for one step (tapX/tapY with tapped) so that
 * widgets that poll, such as the splash buttons, see it in their update.
 */
package valvonix;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.Vector;

public abstract class Canvas {
    public static int frameTicks;
    public static int renderFrame;
    public static final Vector<mImage> vImage = new Vector<>();
    /** Where the pointer went down and up, in units; tapped is true for the step after a release. */
    public static int pressX, pressY, tapX, tapY;
    public static boolean pointerDown, tapped;
    /** Set while the slot only ticks in the background, so the next drawn frame starts afresh. */
    public static boolean inBackground;
    public Stage stage;
    private final SimulationClock clock = new SimulationClock();

    public abstract void keyTyped(char c);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerDragged(int x, int y);

    public abstract void pointerReleased(int x, int y);

    /** Runs the simulation steps due now; returns how many ran. */
    public int tick() {
        frameTicks = clock.advance(System.nanoTime());
        for (int i = 0; i < frameTicks; i++) {
            DataCenter.gI().gameTick++;
            update();
            tapped = false;
        }
        if (stage != null) stage.act();
        return frameTicks;
    }

    /**
     * A slot in the background keeps its game and connection running but draws nothing; the
     * splash, which counts its frames down as it paints, counts them here.
     */
    public void tickIsolatedBackground() {
        inBackground = true;
        Session.gI().update();
        tick();
        AppListener app = AppListener.gI();
        if (DataCenter.gI().currentScreen instanceof ScreenLogin && app.pendingFrames > 0 && --app.pendingFrames == 0)
            DataCenter.gI().onPendingFramesElapsed();
    }
}
