/*
 * A bag-backed window whose frame is inset like PriviRio_InsetBagPanel's on its bag tab.
 */
package valvonix;

public class PriviRio_InsetFramePanel extends PriviRio_BagPanel {
    public PriviRio_InsetFramePanel(MainScreen screen, String[] tabs) {
        super(screen, tabs);
    }
}
