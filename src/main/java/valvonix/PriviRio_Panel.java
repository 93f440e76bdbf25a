/*
 * A window of the game's HUD that can be hidden and disabled, placed at an absolute cx, cy (the
 * chat panel is one): a dark box with a title and the latest lines added to it, newest at the
 * bottom. The HUD paints it and passes it touches while it is shown.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_Panel extends PriviRio_Screen {
    public String title = "";
    public boolean hidden;
    public boolean disabled;
    public final Vector lines = new Vector();

    public PriviRio_Panel(MainScreen screen) {
        super(screen);
    }

    public PriviRio_Panel(MainScreen screen, String title, int w, int h) {
        super(screen);
        this.title = title;
        this.width = w;
        this.height = h;
    }

    public void setXY(int x, int y) {
        this.cx = x;
        this.cy = y;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Adds a line; the oldest goes once the box is full. */
    public void addLine(String text) {
        lines.addElement(text);
        while (lines.size() > Math.max(1, (height - 22) / 13)) {
            lines.removeElementAt(0);
        }
    }

    @Override
    public void paint(Graphics g) {
        g.translateX = cx;
        g.translateY = cy;
        UiArtPanels.drawPanel(g, -1, 0, 0, 0, width, height);
        mFont.drawString(mFont.bold, g, title, 6, 3, 0, 0xffe080, 0x000000);
        for (int i = 0; i < lines.size(); i++) {
            mFont.drawString(mFont.smallFont, g, (String) lines.elementAt(i), 6, 20 + i * 13, 0, 0xffffff, 0x000000);
        }
        g.translateX = 0;
        g.translateY = 0;
    }
}
