/*
 * Builds a PriviRio_TabPanel with SIDEBAR_WIDTH and ROW_HEIGHT passed in place of the extra and
 * yOffset arguments, which go unused.
 */
package valvonix;

public class PriviRio_TabPanelVert extends PriviRio_TabList {
    public static final int SIDEBAR_WIDTH = 80;

    public static final int ROW_HEIGHT = 33;

    public PriviRio_TabPanelVert(PriviRio_MenuData data, int w, int xPos, int someOffset, int extra,
                  int yPos, int yOffset, PriviRio_Screen screen) {
        super(data, w, xPos, someOffset, SIDEBAR_WIDTH, yPos, ROW_HEIGHT, screen);
    }
}
