/*
 * One layer of a screen: a screen itself, a dialog or a popup. It holds its elements, takes keys
 * and pointer events while it is the focused layer (returning true when it used them; keys it
 * does not take go to defaultInput), and is updated and drawn each frame in stacking order.
 * hideElements hides the top-level elements of every layer.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_Layer {
    public static boolean hideElements;
    public final Vector elements = new Vector();
    /** Receives the keys this layer does not take; a screen puts itself under its popups. */
    public PriviRio_Layer defaultInput = this;

    public boolean keyTyped(char c) {
        return false;
    }

    public boolean keyPressed(int keyCode) {
        return false;
    }

    public boolean keyReleased(int keyCode) {
        return false;
    }

    public boolean pointerPressed(int x, int y) {
        return false;
    }

    public boolean pointerDragged(int x, int y) {
        return false;
    }

    public boolean pointerReleased(int x, int y) {
        return false;
    }

    public void preUpdate() {
    }

    public void update() {
    }

    public void postUpdate() {
    }

    public void draw(Graphics g) {
    }
}
