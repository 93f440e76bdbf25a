/*
 * The bag opened from the game menu: the same window as PriviRio_BagPanel, but a tap on one of
 * its currency boxes offers a row that opens that currency's dialog.
 */
package valvonix;

public class PriviRio_MenuBagPanel extends PriviRio_BagPanel {
    public PriviRio_MenuBagPanel(MainScreen screen, String[] tabs) {
        super(screen, tabs);
    }
}
