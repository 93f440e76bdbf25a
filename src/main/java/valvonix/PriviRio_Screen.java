/*
 * Base of the game's windows (panels, dialogs, popups) that open over a MainScreen as a layer.
 * cx, cy place the window on the screen; widgets and touch areas are relative to it. The window
 * paints itself, then its open popup; it collects touch areas from getActions (by default one per
 * usable button in components, in the order added) and routes the pointer: a press starts on the
 * first area under it, as the windows list their areas (lists get the press and drags, to scroll), and a release without a drag
 * inside the area calls onAction. While a popup is open it gets every touch; a touch outside it
 * closes it. Commands from menus and confirm boxes arrive through perform: with a sender at
 * onCommand, without one at onCallback.
 */
package valvonix;

import java.util.Vector;

public abstract class PriviRio_Screen extends PriviRio_Layer implements PriviRio_Listener, PriviRio_ActionSource {
    public int cx;
    public int cy;
    public int width;
    public int height;
    public Vector components = new Vector();
    public PriviRio_Popup popup;
    public MainScreen mainScreen;
    public MainScreen parent;
    private PriviRio_Action pressed;
    private PriviRio_Button pressedButton;
    private boolean pressedPopup;

    public PriviRio_Screen() {
    }

    public PriviRio_Screen(MainScreen screen) {
        this.mainScreen = this.parent = screen;
    }

    /**
     * Sizes the window and centres it on the screen.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.cx = Math.max(0, (DataCenter.gI().widthScreen - w) / 2);
        this.cy = Math.max(0, (DataCenter.gI().heightScreen - h) / 2);
    }

    public Vector getActions() {
        Vector v = new Vector();
        for (int i = 0; i < this.components.size(); i++) {
            Object c = this.components.elementAt(i);
            if (c instanceof PriviRio_Button && ((PriviRio_Button) c).accepts()) {
                PriviRio_Button b = (PriviRio_Button) c;
                v.addElement(new PriviRio_Action(b.actionId, b.cx, b.cy, b.cx + b.width, b.cy + b.height, null, this, b));
            } else if (c instanceof PriviRio_OptionControl && ((PriviRio_OptionControl) c).accepts()) {
                PriviRio_OptionControl o = (PriviRio_OptionControl) c;
                v.addElement(new PriviRio_Action(o.id, o.cx, o.cy, o.cx + o.width, o.cy + o.height, null, this, o));
            } else if (c instanceof mTextBox && ((mTextBox) c).accepts()) {
                mTextBox t = (mTextBox) c;
                v.addElement(new PriviRio_Action(t.id, t.cx, t.cy, t.cx + t.width, t.cy + t.height, null, this, t));
            }
        }
        return v;
    }

    /**
     * A tap on a text box gives it the focus, one on a choice control goes to it, and one on a button
     * whose listener is another window goes to that window.
     */
    public void onAction(PriviRio_Action action, int x, int y) {
        if (action.tag instanceof mTextBox) {
            focusTextBox((mTextBox) action.tag);
        } else if (action.tag instanceof PriviRio_OptionControl) {
            PriviRio_OptionControl o = (PriviRio_OptionControl) action.tag;
            o.onTap(this, x - o.cx, y - o.cy);
        } else if (action.tag instanceof PriviRio_Button) {
            PriviRio_Layer target = ((PriviRio_Button) action.tag).listener;
            if (target instanceof PriviRio_Screen && target != this) ((PriviRio_Screen) target).onAction(action, x, y);
        }
    }

    public void focusTextBox(mTextBox box) {
        for (int i = 0; i < this.components.size(); i++)
            if (this.components.elementAt(i) instanceof mTextBox) ((mTextBox) this.components.elementAt(i)).focused = false;
        if (box != null) box.focused = true;
    }

    /**
     * Typed characters go to the text box with the focus.
     */
    @Override
    public boolean keyTyped(char c) {
        for (int i = 0; i < this.components.size(); i++) {
            Object o = this.components.elementAt(i);
            if (o instanceof mTextBox && ((mTextBox) o).focused) return ((mTextBox) o).keyTyped(c);
        }
        return false;
    }

    /**
     * A window whose text box has the focus keeps the keys pressed, so none reaches the screen
     * under it (the skill bar's digits).
     */
    @Override
    public boolean keyPressed(int keyCode) {
        for (int i = 0; i < this.components.size(); i++) {
            Object o = this.components.elementAt(i);
            if (o instanceof mTextBox && ((mTextBox) o).focused) return true;
        }
        return false;
    }

    @Override
    public void perform(int command, Object data, PriviRio_ActionSource sender) {
        if (sender == null) onCallback(command, data);
        else onCommand(command, data, sender);
    }

    public void onCommand(int command, Object data, PriviRio_ActionSource sender) {
    }

    public void onCallback(int command, Object data) {
    }

    public void addComponent(PriviRio_Widget w) {
        if (!this.components.contains(w)) this.components.addElement(w);
    }

    /**
     * Paints the window itself, with the origin at 0, 0; draw adds the components and popup.
     */
    public abstract void paint(Graphics g);

    /**
     * Paints the components with the origin at each one's corner; the origin is left at 0, 0.
     */
    public void paintComponents(Graphics g) {
        for (int i = 0; i < this.components.size(); i++) {
            Object c = this.components.elementAt(i);
            if (c instanceof PriviRio_Control && ((PriviRio_Control) c).shown) {
                PriviRio_Control w = (PriviRio_Control) c;
                g.translateX = this.cx + w.cx;
                g.translateY = this.cy + w.cy;
                w.paint(g);
            }
        }
        g.translateX = 0;
        g.translateY = 0;
    }

    /**
     * Where paint starts: windows paint in screen units, dialogs move the origin to their corner.
     */
    protected void beginPaint(Graphics g) {
        g.translateX = 0;
        g.translateY = 0;
    }

    @Override
    public void draw(Graphics g) {
        beginPaint(g);
        paint(g);
        resetClip(g);
        paintComponents(g);
        if (this.popup != null) {
            g.translateX = this.cx + this.popup.cx;
            g.translateY = this.cy + this.popup.cy;
            this.popup.paint(g);
            resetClip(g);
        }
    }

    public static void resetClip(Graphics g) {
        g.translateX = 0;
        g.translateY = 0;
        g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
    }

    /**
     * Runs every frame after the popup's update: state the window keeps current.
     */
    public void refresh() {
    }

    @Override
    public void update() {
        if (this.popup != null) this.popup.update();
        refresh();
    }

    public void closePopup(PriviRio_Popup p) {
        if (this.popup == p) this.popup = null;
    }

    /**
     * Takes the window off its screen.
     */
    public void close() {
        this.popup = null;
        MainScreen s = owner();
        if (s == null) s = DataCenter.gI().currentScreen;
        if (s != null) s.closePopup(this);
    }

    /**
     * The screen this window was opened over.
     */
    public MainScreen owner() {
        return this.mainScreen != null ? this.mainScreen : this.parent;
    }

    private PriviRio_Action hit(int x, int y) {
        Vector v = getActions();
        for (int i = 0; i < v.size(); i++) {
            PriviRio_Action a = (PriviRio_Action) v.elementAt(i);
            if (a.contains(x, y)) return a;
        }
        return null;
    }

    @Override
    public boolean pointerPressed(int x, int y) {
        int lx = x - this.cx, ly = y - this.cy;
        this.pressed = null;
        this.pressedPopup = false;
        if (this.popup != null) {
            if (this.popup.contains(lx, ly)) {
                this.pressedPopup = true;
                this.popup.pointerPressed(lx - this.popup.cx, ly - this.popup.cy);
            } else {
                closePopup(this.popup);
            }
            return true;
        }
        PriviRio_Action a = hit(lx, ly);
        if (a != null) {
            this.pressed = a;
            a.x = lx;
            a.y = ly;
            if (a.sourceList != null) a.sourceList.press(lx - a.x1, ly - a.y1);
            if (a.tag instanceof PriviRio_Button) {
                this.pressedButton = (PriviRio_Button) a.tag;
                this.pressedButton.pressed = true;
            }
        }
        return true;
    }

    @Override
    public boolean pointerDragged(int x, int y) {
        int lx = x - this.cx, ly = y - this.cy;
        if (this.pressedPopup && this.popup != null) {
            this.popup.pointerDragged(lx - this.popup.cx, ly - this.popup.cy);
        } else if (this.pressed != null && this.pressed.sourceList != null) {
            this.pressed.sourceList.drag(lx - this.pressed.x1, ly - this.pressed.y1);
        }
        return true;
    }

    @Override
    public boolean pointerReleased(int x, int y) {
        int lx = x - this.cx, ly = y - this.cy;
        if (this.pressedButton != null) {
            this.pressedButton.pressed = false;
            this.pressedButton = null;
        }
        if (this.pressedPopup) {
            this.pressedPopup = false;
            if (this.popup != null) this.popup.pointerReleased(lx - this.popup.cx, ly - this.popup.cy);
            return true;
        }
        PriviRio_Action a = this.pressed;
        this.pressed = null;
        if (a == null) return true;
        if (a.sourceList != null) {
            if (!a.sourceList.release(lx - a.x1, ly - a.y1)) return true;
        } else if (!a.contains(lx, ly)) {
            return true;
        }
        onAction(a, lx, ly);
        return true;
    }
}
