/*
 * Drives PriviRio_BagPanel through taps on a MainScreen whose paint does nothing, and reads the
 * requests it sends from PendingRequests.outgoing. The setUp bag of 45 slots, with items in the
 * even slots, sets up the grid geometry both tests count on. A synthetic -56 reply then checks
 * that the panel takes the new bag array and resizes its grid. The second test checks drag
 * scrolling and its bounds.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltarex.model.Caption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The bag panel opens with -56, an item tap gives its menu, "use" sends -25, the reply refills the grid. */
public class BagPanelTest {
    static final class Screen extends MainScreen {
        @Override
        public void paint(Graphics g) {
        }
    }

    @Before
    public void setUp() {
        Caption.loadVN();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        Item[] bag = new Item[45];
        // Fills every even slot from 0 to 44, 23 items, leaving the odd slots empty.
        for (int i = 0; i < 45; i += 2) {
            bag[i] = new Item(i % 8, false, 3);
            bag[i].index = i;
        }
        Char.gI().arrItemBag = bag;
        Session.gI().isConnected = true;
        // Sends the handshake and clears it, so that sent() sees only the panel's own requests.
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
    }

    private static DataInputStream sent(byte cmd) {
        Message m = PendingRequests.outgoing.poll();
        assertNotNull(m);
        assertEquals(cmd, m.cmd);
        return new DataInputStream(new ByteArrayInputStream(m.getData()));
    }

    private static void tap(PriviRio_Layer layer, int x, int y) {
        layer.pointerPressed(x, y);
        layer.pointerReleased(x, y);
    }

    @Test
    public void openTapUseAndRefresh() throws IOException {
        MainScreen screen = new Screen();
        PriviRio_BagPanel panel = new PriviRio_BagPanel(screen, null);
        screen.showDialog(panel);
        assertSame(panel, screen.focusedLayer);
        // Opening asks for the bag; the short 23 equals the number of filled slots.
        assertEquals(23, sent(MessageDispatcher.BAG).readShort());

        // Slot 2 is row 0, column 2 of the 9-column grid.
        PriviRio_GridList grid = panel.bagGrids[0];
        // Cells are 32 px; +16 hits the middle of column 2 in row 0.
        int x = panel.cx + grid.cx + 2 * 32 + 16, y = panel.cy + grid.cy + 16;
        tap(screen.focusedLayer, x, y);
        assertEquals(2, grid.selectedIndex);
        assertTrue(panel.popup instanceof PriviRio_PopupMenu);

        // The first row of the item's menu is "use": -25 [short slot][byte row][byte array type].
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) panel.popup;
        // Counted up from the menu's bottom edge less 4 px of padding: three rows up plus half a
        // row lands in the middle of the first of three rows.
        int rowY = panel.cy + menu.cy + menu.height - 4 - 3 * PriviRio_PopupMenu.ROW + PriviRio_PopupMenu.ROW / 2;
        tap(screen.focusedLayer, panel.cx + menu.cx + menu.width / 2, rowY);
        DataInputStream action = sent((byte) -25);
        assertEquals(2, action.readShort());
        assertEquals(0, action.readByte());
        assertEquals(0, action.readByte());

        // The server's -56 answer replaces the bag; the panel shows the new array.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        // The leading 54 is the bag's size; with 9 columns that gives the 6 rows checked below.
        d.writeShort(54);
        d.writeShort(1);
        d.writeShort(2);
        d.writeShort(2); d.writeInt(2); d.writeByte(0); d.writeBoolean(false); d.writeLong(-1); d.writeUTF("");
        // The third of the four purse values, 3200, is the one read back as vang.
        d.writeLong(125000); d.writeLong(48000); d.writeLong(3200); d.writeLong(150);
        new MessageDispatcher().onMessage(new Message(MessageDispatcher.BAG, body.toByteArray()));
        assertEquals(3200, Char.gI().vang);
        panel.update();
        // The panel takes the new array only through update and syncBagView, and keeps the same
        // reference.
        panel.syncBagView();
        assertSame(Char.gI().arrItemBag, panel.bagItems);
        assertEquals(2, panel.bagItems[2].getAmount());
        assertEquals(6, panel.bagGrids[0].rowCount);

        // "Đóng" closes the bag.
        PriviRio_Button close = panel.closeButton;
        tap(screen.focusedLayer, panel.cx + close.cx + close.width / 2, panel.cy + close.cy + close.height / 2);
        assertFalse(screen.layers.contains(panel));
    }

    @Test
    public void fullBagScrollsWithinItsRows() {
        MainScreen screen = new Screen();
        PriviRio_BagPanel panel = new PriviRio_BagPanel(screen, null);
        screen.showDialog(panel);
        PriviRio_GridList grid = panel.bagGrids[0];
        int x = panel.cx + grid.cx + 40, y = panel.cy + grid.cy + 100;
        panel.pointerPressed(x, y);
        // 45 slots make 5 rows of 32 px (160) in a 128 px view, so 32 px of scrolling at most, and
        // dragging 200 px stops there.
        panel.pointerDragged(x, y - 200);
        panel.pointerReleased(x, y - 200);
        // 45 slots are 5 rows of 32 in a 4-row view: one row of scrolling, and no tap.
        assertEquals(32, grid.scrollY);
        assertEquals(-1, grid.selectedIndex);
        panel.pointerPressed(x, y);
        // Dragging back 300 px stops at 0 even before release.
        panel.pointerDragged(x, y + 300);
        assertEquals(0, grid.scrollY);
    }
}
