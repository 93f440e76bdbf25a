/*
 * Base of the controls that hold a choice among options (combo boxes, radio buttons): the index
 * of the chosen option.
 */
package valvonix;

public abstract class PriviRio_OptionControl extends PriviRio_Control {
    public int selectedIndex;
}
