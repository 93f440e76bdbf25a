/*
 * A small box shown over its window (the window's popup): a label, a menu, an item's details or a
 * text. Its place is relative to the window and it paints with the origin at its own corner. The
 * window hands it every touch while it is open; a touch outside it closes it. This base shows its
 * lines in a frame and closes on a tap. The helpers serve subclasses with lists and buttons.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_Popup extends PriviRio_Widget implements PriviRio_ActionSource {
    public PriviRio_Screen screen;
    public String[] lines = new String[0];
    private PriviRio_Action pressed;

    public PriviRio_Popup() {
    }

    public PriviRio_Popup(PriviRio_Screen screen, String text, int x, int y, int width) {
        this.screen = screen;
        this.lines = mFont.defaultFont != null ? mFont.splitLines(mFont.defaultFont, text, width - 10) : new String[] { text };
        setXY(x, y);
        setSize(width, this.lines.length * 13 + 8);
    }

    public void paint(Graphics g) {
        paintFrame(g, 0, 0, this.width, this.height, -11, 55, 56);
        for (int i = 0; i < this.lines.length; i++)
            mFont.drawString(mFont.defaultFont, g, this.lines[i], 5, 4 + i * 13, 0, -1, -16777216);
    }

    public void update() {
    }

    /**
     * Touch areas relative to the popup; the first one covering the point wins, so a popup lists
     * its buttons before the area over the whole popup (PriviRio_TextPopup's order).
     */
    public Vector getTouchAreas() {
        Vector v = new Vector();
        v.addElement(new PriviRio_Action(1011, 0, 0, this.width, this.height, null, null));
        return v;
    }

    public void onAction(PriviRio_Action area, int x, int y) {
        if (this.screen != null) this.screen.closePopup(this);
    }

    public boolean contains(int x, int y) {
        return x >= this.cx && x < this.cx + this.width && y >= this.cy && y < this.cy + this.height;
    }

    private PriviRio_Action hit(int x, int y) {
        Vector v = getTouchAreas();
        for (int i = 0; i < v.size(); i++) {
            PriviRio_Action a = (PriviRio_Action) v.elementAt(i);
            if (a.contains(x, y)) return a;
        }
        return null;
    }

    /**
     * Pointer handling in popup coordinates, called by the window.
     */
    public void pointerPressed(int x, int y) {
        this.pressed = hit(x, y);
        if (this.pressed != null && this.pressed.sourceList != null)
            this.pressed.sourceList.press(x - this.pressed.x1, y - this.pressed.y1);
    }

    public void pointerDragged(int x, int y) {
        if (this.pressed != null && this.pressed.sourceList != null)
            this.pressed.sourceList.drag(x - this.pressed.x1, y - this.pressed.y1);
    }

    public void pointerReleased(int x, int y) {
        PriviRio_Action a = this.pressed;
        this.pressed = null;
        if (a == null) return;
        if (a.sourceList != null && !a.sourceList.release(x - a.x1, y - a.y1)) return;
        if (!a.contains(x, y)) return;
        a.x = x;
        a.y = y;
        onAction(a, x, y);
    }

    // Helpers for popups with lists and buttons

    private int absX() {
        return (this.screen == null ? 0 : this.screen.cx) + this.cx;
    }

    private int absY() {
        return (this.screen == null ? 0 : this.screen.cy) + this.cy;
    }

    /**
     * Clips to the list's viewport and moves the origin to its first line, scrolled.
     */
    public void beginListClip(Graphics g, PriviRio_ScrollList list) {
        list.beginScrolled(g, absX(), absY(), list.width, list.height);
    }

    public void endClip(Graphics g) {
        g.translateX = 0;
        g.translateY = 0;
        g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
    }

    /**
     * One single-cell list over each button, so a button press shows and a tap reaches onAction.
     */
    public PriviRio_ScrollList[] createButtonAreas(PriviRio_Button[] buttons) {
        PriviRio_ScrollList[] areas = new PriviRio_ScrollList[buttons.length];
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null)
                areas[i] = new PriviRio_ScrollList((byte) 1, buttons[i].cx, buttons[i].cy, buttons[i].width, buttons[i].height, buttons[i].height, 1);
        return areas;
    }

    public void updateButtons(PriviRio_Button[] buttons, PriviRio_ScrollList[] areas) {
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null && areas[i] != null) {
                areas[i].setXY(buttons[i].cx, buttons[i].cy);
                buttons[i].pressed = areas[i].pressedIndex >= 0;
            }
    }

    /**
     * Draws each button at its place in the popup; ox, oy is the origin the popup was painted at.
     */
    public void paintButtons(Graphics g, PriviRio_Button[] buttons, int ox, int oy) {
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null && !buttons[i].hidden) {
                setTranslate(g, ox + buttons[i].cx, oy + buttons[i].cy);
                buttons[i].paint(g);
            }
        setTranslate(g, ox, oy);
    }
}
