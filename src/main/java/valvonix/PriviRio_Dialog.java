/*
 * A dialog window shown with MainScreen.showPopup: a framed box with a title and a close button,
 * which setSize builds through the overridable createCloseButton (by default in the top-right
 * corner, where paintDecorations draws its box). Subclasses paint in dialog coordinates: the origin is at the dialog's corner,
 * and drawFrame, given the dialog's screen place, draws the frame there and leaves the origin so.
 * Touch areas come from the buttons, then touchZones (the first under a tap wins), and taps arrive at onTouch (buttons at
 * onButtonPressed); commands from its menus arrive at onCommandFrom, those without a sender at
 * onCommand.
 */
package valvonix;

import java.util.Vector;

public abstract class PriviRio_Dialog extends PriviRio_Screen {
    public static final int CLOSE_ID = -1;
    public int frameStyle;
    public int dialogType;
    /** The screen the dialog was opened over, when set by the dialog itself. */
    public MainScreen parentScreen;
    public MainScreen screen;
    /** A list over the whole dialog, for dialogs that take taps anywhere in it. */
    public PriviRio_ScrollList touchArea;
    private PriviRio_Button closeButton;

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

    public void drawFrame(Graphics g, int x, int y, int w, int h, String title, byte align, boolean active) {
        drawFrame(g, x, y, w, h, title, align, active ? 1 : 0);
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
        if (this.closeButton == null) v.addElement(new PriviRio_Action(CLOSE_ID, this.width - 20, 0, this.width, 20, null, this));
        return v;
    }

    @Override
    public MainScreen owner() {
        MainScreen s = super.owner();
        return s != null ? s : this.parentScreen != null ? this.parentScreen : this.screen;
    }

    @Override
    protected void beginPaint(Graphics g) {
        g.translateX = this.cx;
        g.translateY = this.cy;
    }

    /**
     * Centres the dialog on the screen.
     */
    public void center() {
        setSize(this.width, this.height);
    }

    public PriviRio_Button addButton(int x, int y, String text, PriviRio_Layer listener, int id, int style) {
        return createButton(x, y, text, listener, id, style);
    }

    /**
     * The dialog's frame at x, y in dialog coordinates (style -11 the dark one).
     */
    public void paintFrame(Graphics g, int x, int y, int w, int h, int style, int corner, int edge, int border, int inset) {
        PriviRio_Sprites.drawWindow(g, x, y, w, h, style >= 0);
    }

    /**
     * Clips to a list's viewport inside the dialog and moves the origin to its first cell.
     */
    public void beginGridClip(Graphics g, PriviRio_ScrollList list) {
        list.beginScrolled(g, this.cx, this.cy, list.width, list.height);
    }

    public void endGridClip(Graphics g) {
        resetClip(g);
        beginPaint(g);
    }

    /**
     * Builds the close button (createCloseButton) for the dialog's present size, in place of the
     * one built before.
     */
    public void addCloseButton() {
        this.components.removeElement(this.closeButton);
        this.closeButton = createCloseButton();
    }

    public PriviRio_Button getCloseButton() {
        return this.closeButton;
    }

    public PriviRio_Button createButton(int x, int y, String text, PriviRio_Layer listener, int id, int style) {
        PriviRio_Button b = new PriviRio_Button(x, y, 0, 0, text, listener, id, style);
        addComponent(b);
        return b;
    }

    /**
     * The item's details beside a cell at x, y; the caller keeps it as popup.
     */
    public PriviRio_Popup createItemTooltip(PriviRio_Screen owner, int x, int y, int size, Item item) {
        return PriviRio_ItemSlot.createItemInfo(owner, x, y, size, item);
    }

    /**
     * A reward in its cell, without the upgrade level.
     */
    public void drawRewardWithoutLevel(Graphics g, int x, int y, Item item, boolean selected) {
        PriviRio_ItemSlot.paintItem(g, x, y, item, selected, false);
    }

    public void onTouch(PriviRio_Action zone, int x, int y) {
        if (zone.id == CLOSE_ID || zone.id == -7) close();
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
    public mTextBox addTextBox(int x, int y, int w, String text, PriviRio_Layer listener, int type) {
        return addTextBox(createTextBox(x, y, w, text, listener, type));
    }

    /**
     * A text box at x, y that addTextBox then puts in the dialog.
     */
    public mTextBox createTextBox(int x, int y, int w, String text, PriviRio_Layer listener, int type) {
        return new mTextBox(x, y, w, text, type);
    }

    /**
     * Puts a text box in the dialog; the first one has the focus.
     */
    public mTextBox addTextBox(mTextBox box) {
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
        Vector v = super.getActions();
        Vector zones = touchZones();
        for (int i = 0; i < zones.size(); i++) v.addElement(zones.elementAt(i));
        return v;
    }

    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        onTouch(action, x, y);
        // The close button closes also a dialog whose onTouch takes only its own ids.
        if (action.tag != null && action.tag == this.closeButton) close();
    }

    @Override
    public void onCommand(int id, Object data, PriviRio_ActionSource source) {
        onCommandFrom(id, data, source);
    }

    @Override
    public void onCallback(int id, Object data) {
        onCommand(id, data);
    }

    // ---- close button and place ----

    /**
     * The close button addCloseButton adds; dialogs with art of their own place it on the art.
     * Its id, CLOSE_ID or -7, closes the dialog.
     */
    public PriviRio_Button createCloseButton() {
        return createButton(this.width - 18, 3, "", this, CLOSE_ID, 52);
    }

    /** Sizes and centres the dialog, then builds its close button for that size. */
    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        addCloseButton();
    }

    /** Places the dialog with its corner at x, y on the screen. */
    public void setXY(int x, int y) {
        this.cx = x;
        this.cy = y;
    }
}
