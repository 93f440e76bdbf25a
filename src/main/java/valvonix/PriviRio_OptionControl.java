/*
 * Base of the controls that hold a choice (combo boxes, radio buttons, option boxes): a tap in its
 * window reaches onTap with the window and the tap's place in the control; the choice goes to the
 * listener as a command with the control as sender.
 */
package valvonix;

public abstract class PriviRio_OptionControl extends PriviRio_Control implements PriviRio_ActionSource {
    public PriviRio_Listener listener;

    public abstract void onTap(PriviRio_Screen window, int x, int y);
}
