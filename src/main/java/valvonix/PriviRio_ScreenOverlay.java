/*
 * What every screen shows over itself: the notice ticker near the top.
 */
package valvonix;

public class PriviRio_ScreenOverlay {
    private static PriviRio_ScreenOverlay instance;

    public static PriviRio_ScreenOverlay getInstance() {
        if (instance == null) {
            instance = new PriviRio_ScreenOverlay();
        }
        return instance;
    }

    public void update() {
        PriviRio_NoticeTicker.gI().update();
    }

    public void render(Graphics g) {
        PriviRio_NoticeTicker.gI().render(g);
    }
}
