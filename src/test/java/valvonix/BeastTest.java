/*
 * Feeds BEAST (-118) messages of several sub-types to the dispatcher and taps the beast windows
 * that open on the shared game screen. Requests the client sends are read from
 * PendingRequests.outgoing, and sent() checks their sub-type byte first. Replies echo the nonce
 * read from a request, so each answer pairs with the ask before it. Windows left open are closed
 * after each test, because the game screen is shared.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltarex.model.Caption;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The beast from -118 on the player, its shield, the HUD window with modes and stars, bag details and salvage. */
public class BeastTest {
    /**
     * A 36-character identity, sent with a length byte of 36 in replies and checked to come back
     * as ASCII.
     */
    static final String ID = "0123abcd-0000-4000-8000-00000000002a";

    @Before
    public void setUp() {
        Caption.loadVN();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        Char me = new Char();
        me.idEntity = 1000;
        Char.setMe(me);
        GameSrc.gI().loadMap(1, 0, 1600, 640, null);
        // Windows from an earlier test can still hold focus, so they are closed before the queue
        // is cleared.
        closeAll();
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
    }

    /** Closes the windows left open over the game screen (the game screen is shared by the tests). */
    @After
    public void closeAll() {
        GameSrc game = GameSrc.gI();
        // Closes at most 5 layers, stopping once focus is back on the game.
        for (int i = 0; i < 5 && game.focusedLayer != game; i++) game.closePopup(game.focusedLayer);
        game.hud.popup = null;
    }

    static DataInputStream sent(int sub) throws IOException {
        Message m = PendingRequests.outgoing.poll();
        assertNotNull(m);
        assertEquals(MessageDispatcher.BEAST, m.cmd);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getData()));
        // The first byte of each BEAST request is its sub-type, read unsigned so that values above
        // 127 compare correctly.
        assertEquals(sub, in.readUnsignedByte());
        return in;
    }

    static void beast(WorldTest.Body body) throws IOException {
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.BEAST, body));
    }

    static void tap(PriviRio_Layer layer, int x, int y) {
        layer.pointerPressed(x, y);
        layer.pointerReleased(x, y);
    }

    /** Type 6 snapshot of the player's beast: type 2, level 100, mode 0, 3 stars. */
    static void snapshot() throws IOException {
        beast(d -> {
            d.writeByte(6); d.writeInt(1000); d.writeBoolean(true);
            d.writeByte(2); d.writeShort(118); d.writeByte(100); d.writeInt(40); d.writeInt(5000); d.writeBoolean(true);
            d.writeByte(0); d.writeByte(2); d.writeByte(2); d.writeByte(3);
            d.writeByte(2); d.writeShort(0); d.writeInt(300); d.writeShort(3); d.writeInt(1000);
            d.writeByte(3); d.writeInt(3500); d.writeInt(350);
        });
    }

    @Test
    public void beastPanelModesStarsAndShield() throws IOException {
        GameSrc game = GameSrc.gI();
        snapshot();
        ViThuState state = Char.gI().viThuState;
        assertEquals(3, state.stars);
        assertEquals(3, state.skillLevel(2));
        beast(d -> { d.writeByte(5); d.writeInt(1000); d.writeInt(22000); });
        // The shield's 22000 is checked against now plus 20000, which leaves 2 s of slack for the
        // test's own time.
        assertTrue(Char.gI().viThuShieldUntil > System.currentTimeMillis() + 20000);

        // The HUD's beast button opens the window.
        for (Object c : game.hud.components) {
            PriviRio_Widget b = (PriviRio_Widget) c;
            // Taps 15 px inside every HUD widget whose id is BEAST.
            if (b.id == PriviRio_MainPanel.BEAST) tap(game.hud, game.hud.cx + b.cx + 15, game.hud.cy + b.cy + 15);
        }
        ViThuWindow window = (ViThuWindow) game.focusedLayer;
        // The third mode cell asks for mode 2.
        int top = window.getContentY() + 12, w = window.width - 20, h = window.height - top - 30;
        // 10 px into the third cell and 5 px above the content area's bottom, which asks for mode
        // 2 in a sub-100 request.
        tap(window, window.cx + 10 + 2 * w / 3 + 10, window.cy + top + h - 5);
        assertEquals(2, sent(100).readByte());

        // "Nâng sao" asks first; OK sends the stars with the identity of type 9 (104).
        beast(d -> { d.writeByte(9); d.writeInt(1000); d.writeByte(36); d.writeBytes(ID); });
        tap(window, window.cx + 10 + w - 20, window.cy + top + 25);
        PriviRio_ModalDialog ask = (PriviRio_ModalDialog) game.focusedLayer;
        // 50 px from the dialog's left and 25 px above its bottom is the OK button.
        tap(ask, ask.cx + 50, ask.cy + ask.height - 25);
        DataInputStream evolve = sent(104);
        // 104 carries the star count 3 from the snapshot, then the 36 identity bytes.
        assertEquals(3, evolve.readByte());
        byte[] id = new byte[36];
        evolve.readFully(id);
        assertEquals(ID, new String(id, "US-ASCII"));

        // The skills tab shows its rows; a row picks the skill.
        tap(window, window.cx + 10 + w * 3 / 4, window.cy + top + 2);
        assertEquals(1, window.panel.tab);
        // 28 px of heading, then 29 px rows; +10 lands in the second row, skill 1.
        tap(window, window.cx + 40, window.cy + top + 28 + 29 + 10);
        assertEquals(1, window.panel.skill);
    }

    @Test
    public void bagBeastDetailsAndSalvage() throws IOException {
        Item[] bag = new Item[9];
        bag[4] = new Item(478);
        bag[4].index = 4;
        Char.gI().arrItemBag = bag;
        GameSrc game = GameSrc.gI();
        PriviRio_BagPanel panel = new PriviRio_BagPanel(game, null);
        game.showDialog(panel);
        PendingRequests.outgoing.clear();
        PriviRio_GridList grid = panel.bagGrids[0];
        // Cell 4 of the first grid row, at 32 px per cell and +16 for its middle.
        tap(panel, panel.cx + grid.cx + 4 * 32 + 16, panel.cy + grid.cy + 16);
        // The beast item's details are asked for: type 2, slot 4, a fresh nonce.
        DataInputStream ask = sent(ViThuBagDetails.REQUEST);
        assertEquals(2, ask.readByte());
        assertEquals(4, ask.readShort());
        int nonce = ask.readInt();
        beast(d -> {
            // The reply repeats type 2, slot 4 and the nonce just read, so that it matches the
            // open request.
            d.writeByte(ViThuBagDetails.INDIVIDUAL_RESPONSE); d.writeInt(1000); d.writeByte(2); d.writeShort(4); d.writeInt(nonce);
            d.writeByte(36); d.writeBytes(ID); d.writeBoolean(true);
            d.writeByte(40); d.writeByte(5); d.writeInt(10); d.writeInt(900); d.writeInt(1200); d.writeInt(300);
            d.writeShort(0); d.writeInt(5); d.writeShort(3); d.writeInt(7);
        });
        panel.update();
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) panel.popup;
        // Star and level lines in the menu header come from the bytes 5 and 40 in the reply.
        assertTrue(Arrays.asList(menu.header).contains("Sao: 5"));
        assertTrue(Arrays.asList(menu.header).contains("Vĩ thú cấp 40"));

        // "Phân giải" (the last row) asks for a quote; the quote asks to confirm; OK sends its token.
        int rowY = panel.cy + menu.cy + menu.height - 4 - PriviRio_PopupMenu.ROW / 2;
        tap(panel, panel.cx + menu.cx + menu.width / 2, rowY);
        DataInputStream quote = sent(ViThuSalvage.REQUEST);
        assertEquals(4, quote.readShort());
        int salvageNonce = quote.readInt();
        beast(d -> {
            d.writeByte(ViThuSalvage.RESPONSE); d.writeInt(1000); d.writeShort(4); d.writeInt(salvageNonce); d.writeLong(77L);
            d.writeBytes(ID); d.writeByte(2); d.writeByte(3); d.writeByte(50); d.writeInt(25000); d.writeInt(1500);
        });
        PriviRio_ModalDialog confirm = (PriviRio_ModalDialog) game.focusedLayer;
        tap(confirm, confirm.cx + 50, confirm.cy + confirm.height - 25);
        DataInputStream done = sent(ViThuSalvage.CONFIRM);
        assertEquals(4, done.readShort());
        // Confirming sends the slot with the token 77 from the quote, and nothing else is queued
        // after it.
        assertEquals(77L, done.readLong());
        assertNull(PendingRequests.outgoing.poll());
    }
}
