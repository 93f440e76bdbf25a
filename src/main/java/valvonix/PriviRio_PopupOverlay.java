/*
 * A waiting box in the middle of the screen ("loading…"), shown while the game waits for work
 * such as the data tables, with its dots counting up.
 */
package valvonix;

public class PriviRio_PopupOverlay {
    private static PriviRio_PopupOverlay instance;
    private String text;
    private int step;

    public static PriviRio_PopupOverlay getInstance() {
        if (instance == null) {
            instance = new PriviRio_PopupOverlay();
        }
        return instance;
    }

    public void show(String value) {
        text = value;
    }

    public void hide() {
        text = null;
    }

    public void update() {
        step++;
    }

    public void render(Graphics g) {
        if (text == null) return;
        String shown = text + "...".substring(0, step / 20 % 4);
        int w = mFont.getWidth(mFont.defaultFont, text + "...") + 24, h = mFont.getHeight(mFont.defaultFont) + 12;
        int x = (DataCenter.gI().widthScreen - w) / 2, y = DataCenter.gI().heightScreen / 2 + 60;
        UiArtPanels.drawPanel(g, -1, 1, x, y, w, h);
        mFont.drawString(mFont.defaultFont, g, shown, x + 12, y + h / 2, 0, -1);
    }
}
