/*
 * The radio buttons of one choice: selectedIndex is the index of the checked one (buttons are
 * numbered in the order they join); id is what the listener receives when the choice changes.
 */
package valvonix;

public class PriviRio_RadioGroup {
    public int selectedIndex;
    public final int id;
    int size;

    public PriviRio_RadioGroup(int selectedIndex, int id) {
        this.selectedIndex = selectedIndex;
        this.id = id;
    }
}
