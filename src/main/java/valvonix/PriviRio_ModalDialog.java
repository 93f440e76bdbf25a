/*
 * A question over the screen with an OK and a Cancel button (MainScreen.showConfirm). OK closes it
 * and hands the asking window an action with the given id, as if one of its own controls had been
 * tapped; Cancel and the close button only close it.
 */
package valvonix;

public class PriviRio_ModalDialog extends PriviRio_Dialog {
    private static final int OK = 1, CANCEL = 2;
    private final String[] lines;
    private final int okId;
    private final PriviRio_Screen target;

    public PriviRio_ModalDialog(MainScreen parent, String text, int okId, PriviRio_Screen target) {
        super(parent);
        this.okId = okId;
        this.target = target;
        this.lines = mFont.defaultFont != null ? mFont.splitLines(mFont.defaultFont, text, 200) : new String[] { text };
        setSize(220, 70 + this.lines.length * 16);
        PriviRio_Button ok = new PriviRio_Button(40, this.height - 30, 60, 20, "OK", this, OK, 7);
        PriviRio_Button cancel = new PriviRio_Button(120, this.height - 30, 60, 20, "Hủy", this, CANCEL, 7);
        addComponent(ok);
        addComponent(cancel);
    }

    @Override
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        close();
        if (button.actionId == OK && this.target != null)
            this.target.onAction(new PriviRio_Action(this.okId, 0, 0, 0, 0, null, this.target), x, y);
    }

    @Override
    public void paint(Graphics g) {
        drawFrame(g, this.cx, this.cy, this.width, this.height, null, (byte) 0, 1);
        for (int i = 0; i < this.lines.length; i++)
            mFont.drawString(mFont.defaultFont, g, this.lines[i], this.width / 2, 26 + i * 16, 2, -1, -16777216);
        paintDecorations(g);
    }
}
