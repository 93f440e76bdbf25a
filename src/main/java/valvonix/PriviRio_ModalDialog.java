/*
 * A question over the screen with an OK and a Cancel button (MainScreen.showConfirm), with an
 * optional title. OK closes it and hands the asking window (handler) an action with the OK id, as
 * if one of its own controls had been tapped; Cancel hands it the cancel id when one was given
 * (zero: none); the close button only closes it.
 */
package valvonix;

public class PriviRio_ModalDialog extends PriviRio_Dialog {
    private static final int OK = 1, CANCEL = 2;
    private final String[] lines;
    private final int okId;
    private final int cancelId;
    public PriviRio_Screen handler;
    private String title;

    public PriviRio_ModalDialog(MainScreen parent, String text, int okId, PriviRio_Screen handler) {
        this(parent, mFont.defaultFont != null ? mFont.splitLines(mFont.defaultFont, text, 200) : new String[] { text }, okId, 0, handler);
    }

    public PriviRio_ModalDialog(String[] lines, MainScreen parent, int dialogType, int okId) {
        this(parent, lines, okId, 0, null);
        this.dialogType = dialogType;
    }

    public PriviRio_ModalDialog(MainScreen parent, String[] lines, int okId, int cancelId, PriviRio_Screen handler) {
        super(parent);
        this.okId = okId;
        this.cancelId = cancelId;
        this.handler = handler;
        this.lines = lines;
        setSize(220, 70 + this.lines.length * 16);
        PriviRio_Button ok = new PriviRio_Button(40, this.height - 30, 60, 20, "OK", this, OK, 7);
        PriviRio_Button cancel = new PriviRio_Button(120, this.height - 30, 60, 20, "Hủy", this, CANCEL, 7);
        addComponent(ok);
        addComponent(cancel);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        close();
        int id = button.actionId == OK ? this.okId : this.cancelId;
        if (this.handler != null && (button.actionId == OK || id != 0))
            this.handler.onAction(new PriviRio_Action(id, 0, 0, 0, 0, null, this.handler), x, y);
    }

    @Override
    public void paint(Graphics g) {
        drawFrame(g, this.cx, this.cy, this.width, this.height, this.title, (byte) 2, 1);
        for (int i = 0; i < this.lines.length; i++)
            mFont.drawString(mFont.defaultFont, g, this.lines[i], this.width / 2, 26 + i * 16, 2, -1, -16777216);
        paintDecorations(g);
    }
}
