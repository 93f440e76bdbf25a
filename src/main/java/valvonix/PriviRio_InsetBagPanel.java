/*
 * A bag window drawn 4 units narrower on each side on its bag tab, for panels that sit the bag
 * inside another frame.
 */
package valvonix;

public class PriviRio_InsetBagPanel extends PriviRio_BagPanel {
    public PriviRio_InsetBagPanel(MainScreen screen, String[] tabs) {
        super(screen, tabs);
    }
}
