/*
 * Base of every full screen (the splash, login, the game). The bottom layer of its layer stack
 * draws the screen: popups are pushed on top and take the focus, and closing one gives the focus
 * back to the layer under it. The canvas draws the stack, so draw paints the screen through paint;
 * it updates the screen itself before the stack, so the bottom layer's update does nothing.
 * Actions reach the screen through perform / performWith and commands through onCommand.
 */
package valvonix;

import java.util.Vector;

public abstract class MainScreen extends PriviRio_Layer {
    public final Vector layers = new Vector();
    public PriviRio_Layer focusedLayer = this;
    public int width, height;
    private final PriviRio_Layer base = new PriviRio_Layer() {
        @Override
        public void draw(Graphics g) {
            MainScreen.this.draw(g);
        }
    };

    protected MainScreen() {
        width = DataCenter.gI().widthScreen;
        height = DataCenter.gI().heightScreen;
        layers.addElement(base);
    }

    /** Makes this the current screen: the previous one is hidden, this one shown. */
    public void switchToMe() {
        DataCenter center = DataCenter.gI();
        if (center.currentScreen == this) return;
        if (center.currentScreen != null) center.currentScreen.onHide();
        center.currentScreen = this;
        width = center.widthScreen;
        height = center.heightScreen;
        onShow();
    }

    /** Pushes a popup or dialog on top; keys it does not take fall through to this screen. */
    public void showPopup(PriviRio_Layer popup) {
        layers.removeElement(popup);
        layers.addElement(popup);
        popup.defaultInput = this;
        focusedLayer = popup;
    }

    /** Removes a popup and focuses the layer under it. */
    public void closePopup(PriviRio_Layer popup) {
        if (popup == this) return;
        layers.removeElement(popup);
        focusedLayer = layers.size() > 1 ? (PriviRio_Layer) layers.lastElement() : this;
    }

    /** A short message line over the screen in the given colour. */
    public void showMessage(String text, int color) {
        PriviRio_MessageOverlay.getInstance().show(text, color);
    }

    @Override
    public void draw(Graphics g) {
        paint(g);
    }

    @Override
    public boolean pointerReleased(int x, int y) {
        return focusedLayer != this && focusedLayer.pointerReleased(x, y);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract void paint(Graphics g);

    public Vector getCommands() {
        return new Vector();
    }

    public void onCommand(PriviRio_Command command, int id, int flag) {
    }

    public void perform(int type, Object data) {
    }

    public void performWith(int type, Object data, PriviRio_ActionSource source) {
    }

    public void onClose() {
    }

    // ---- windows over the screen ----

    /** Opens a window (a panel or dialog) on top and gives it the focus. */
    public void showDialog(PriviRio_Layer window) {
        showPopup(window);
    }

    /** The layer with the focus: the top window, or the screen itself. */
    public PriviRio_Layer focused() {
        return focusedLayer;
    }

    /** A yes/no question; yes hands the window an action with id, as if tapped in it. */
    public void showConfirm(String text, int id, PriviRio_Screen window) {
        showPopup(new PriviRio_ModalDialog(this, text, id, window));
    }

    /** The same with a cancel id that the window gets when the question is refused. */
    public void showConfirm(String text, int okId, int cancelId, PriviRio_Screen window) {
        String[] lines = mFont.defaultFont != null ? mFont.splitLines(mFont.defaultFont, text, 200) : new String[] { text };
        showPopup(new PriviRio_ModalDialog(this, lines, okId, cancelId, window));
    }

    /** -7 from a window closes it; every other command goes to performWith. */
    public void perform(int type, Object data, PriviRio_ActionSource source) {
        if (type == -7 && source instanceof PriviRio_Layer) {
            closePopup((PriviRio_Layer) source);
        } else {
            performWith(type, data, source);
        }
    }
}
