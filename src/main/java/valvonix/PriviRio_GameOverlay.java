/*
 * What the game screen shows over everything once the map is ready: the frame profiler's line.
 * F9 asks for it (toggle) and the next update switches it on or off.
 */
package valvonix;

public class PriviRio_GameOverlay {
    private static PriviRio_GameOverlay instance;
    public boolean toggle;

    public static PriviRio_GameOverlay getInstance() {
        if (instance == null) {
            instance = new PriviRio_GameOverlay();
        }
        return instance;
    }

    public void update() {
        if (toggle) {
            toggle = false;
            FrameProfiler.overlayEnabled = !FrameProfiler.overlayEnabled;
        }
    }

    public void render(Graphics g) {
        FrameProfiler.drawOverlay(g);
    }
}
