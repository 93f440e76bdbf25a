/*
 * The choice among radio buttons: the index of the chosen one (in the order they were made with
 * this group) and the action id their taps carry.
 */
package valvonix;

public class PriviRio_RadioGroup {
    public int selectedIndex;
    public final int actionId;
    private int count;

    public PriviRio_RadioGroup(int selectedIndex, int actionId) {
        this.selectedIndex = selectedIndex;
        this.actionId = actionId;
    }

    /** The index of the next button made with this group. */
    int add() {
        return this.count++;
    }
}
