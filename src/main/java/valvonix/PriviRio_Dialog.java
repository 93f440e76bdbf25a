/*
 * A dialog window shown with MainScreen.showPopup: a framed box with a title and a close button
 * in its top-right corner. Subclasses paint in dialog coordinates after drawFrame (which draws the
 * frame at its screen place and moves the origin there) and end with paintDecorations. Touch
 * areas come from touchZones (the close button first) and taps arrive at onTouch; commands from
 * its menus arrive at onCommandFrom, and those without a sender at onCommand.
 */
package valvonix;

import java.util.Vector;

public abstract class PriviRio_Dialog extends PriviRio_Screen {
    public static final int CLOSE_ID = -1;
    public int frameStyle;
    public int dialogType;

    public PriviRio_Dialog() {
    }

    public PriviRio_Dialog(MainScreen parent) {
        super(parent);
    }

    /**
     * Draws the frame at x, y on the screen and leaves the origin there for the content.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h, String title, byte align, int style) {
        g.translateX = 0;
        g.translateY = 0;
        PriviRio_Sprites.drawWindow(g, x, y, w, h, style != 0);
        if (title != null)
            mFont.drawString(mFont.bold, g, title, align == 2 ? x + w / 2 : x + 10, y + 4, align == 2 ? 2 : 0, -1, -16777216);
        g.translateX = x;
        g.translateY = y;
    }

    /**
     * The close button, drawn in dialog coordinates; the origin goes back to 0, 0.
     */
    public void paintDecorations(Graphics g) {
        g.translateX = this.cx;
        g.translateY = this.cy;
        g.setColor(0xa83a22);
        g.fillRect(this.width - 18, 3, 15, 15);
        mFont.drawString(mFont.defaultFont, g, "x", this.width - 11, 3, 2, -1, -16777216);
        g.translateX = 0;
        g.translateY = 0;
    }

    public Vector touchZones() {
        Vector v = new Vector();
        v.addElement(new PriviRio_Action(CLOSE_ID, this.width - 20, 0, this.width, 20, null, this));
        return v;
    }

    public void onTouch(PriviRio_Action zone, int x, int y) {
        if (zone.id == CLOSE_ID) close();
        else if (zone.tag instanceof PriviRio_Button) onButtonPressed((PriviRio_Button) zone.tag, x, y);
        else super.onAction(zone, x, y);
    }

    /**
     * A tap on one of the dialog's buttons.
     */
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        super.onAction(new PriviRio_Action(button.actionId, button.cx, button.cy, button.cx + button.width,
                button.cy + button.height, null, this, button), x, y);
    }

    /**
     * A text box at x, y in the dialog; the first one added has the focus.
     */
    public mTextBox addTextBox(int x, int y, int w, String text, PriviRio_Layer listener, int inputType) {
        mTextBox box = new mTextBox(x, y, w, text, inputType);
        boolean first = true;
        for (int i = 0; i < this.components.size(); i++) if (this.components.elementAt(i) instanceof mTextBox) first = false;
        box.focused = first;
        addComponent(box);
        return box;
    }

    /**
     * A button centred at the bottom of the dialog.
     */
    public PriviRio_Button addButton(String text, int id) {
        PriviRio_Button b = new PriviRio_Button(0, 0, 0, 0, text, this, id, 7);
        b.setXY((this.width - b.width) / 2, this.height - b.height - 8);
        addComponent(b);
        return b;
    }

    public void paintFrame(Graphics g, int x, int y, int w, int h, String title, byte align) {
        drawFrame(g, x, y, w, h, title, align, this.frameStyle);
    }

    public void onCommand(int id, Object data) {
    }

    public void onCommandFrom(int id, Object data, PriviRio_ActionSource source) {
    }

    @Override
    public Vector getActions() {
        Vector v = touchZones();
        Vector buttons = super.getActions();
        for (int i = 0; i < buttons.size(); i++) v.addElement(buttons.elementAt(i));
        return v;
    }

    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        onTouch(action, x, y);
    }

    @Override
    public void onCommand(int id, Object data, PriviRio_ActionSource source) {
        onCommandFrom(id, data, source);
    }

    @Override
    public void onCallback(int id, Object data) {
        onCommand(id, data);
    }
}
