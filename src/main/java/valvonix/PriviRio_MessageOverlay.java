/*
 * Short messages over every screen (MainScreen.showMessage): each line shows for three seconds
 * near the top, newest at the bottom, in its own colour with a dark outline.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_MessageOverlay {
    private static PriviRio_MessageOverlay instance;
    private static final long SHOW_MILLIS = 3000L;
    private final Vector<Object[]> lines = new Vector<>();

    public static PriviRio_MessageOverlay getInstance() {
        if (instance == null) {
            instance = new PriviRio_MessageOverlay();
        }
        return instance;
    }

    public void show(String text, int color) {
        lines.addElement(new Object[] {text, color, System.currentTimeMillis() + SHOW_MILLIS});
        while (lines.size() > 4) lines.removeElementAt(0);
    }

    public void update() {
        long now = System.currentTimeMillis();
        while (!lines.isEmpty() && (Long) lines.firstElement()[2] <= now) lines.removeElementAt(0);
    }

    public void render(Graphics g) {
        int y = 40;
        for (Object[] line : lines) {
            mFont.drawString(mFont.defaultFont, g, (String) line[0], DataCenter.gI().widthScreen / 2, y, 2, (Integer) line[1], 0xff000000);
            y += mFont.getHeight(mFont.defaultFont) + 2;
        }
    }
}
