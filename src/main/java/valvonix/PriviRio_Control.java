/*
 * A widget the player can use: it can be enabled or disabled and made interactive or inert.
 * A disabled or inert control gets no touch area from its window.
 */
package valvonix;

public abstract class PriviRio_Control extends PriviRio_Widget {
    public boolean enabled = true;
    public boolean interactive = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean accepts() {
        return this.shown && this.enabled && this.interactive;
    }

    /**
     * Draws the control with the origin at its own top-left corner.
     */
    public abstract void paint(Graphics g);
}
