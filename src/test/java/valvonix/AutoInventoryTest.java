/*
 * Drives AutoInventory tick by tick over the smithing fixtures that SmithPanelsTest starts and
 * stops. Each update either asks for the bag, waits for it, or queues a sell and a merge from it;
 * the test reads these off PendingRequests.outgoing in order. The feature is turned off after each
 * test so it cannot send in others.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Switched on, the automatic inventory syncs the bag, then merges stones and sells outgrown gear, one merge at a time. */
public class AutoInventoryTest {
    @BeforeClass
    public static void start() throws IOException {
        SmithPanelsTest.start();
    }

    @AfterClass
    public static void stop() {
        SmithPanelsTest.stop();
    }

    @After
    public void off() {
        AutoInventory.setEnabled(false);
    }

    /** -56: the bag (stones 1, 1, 0 and armour needing level 30) and the purse. */
    static Message bag() throws IOException {
        // Each entry is a slot, an id, amount 1 and fixed defaults; the four longs after the
        // entries fill the purse.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        int[] ids = {1, 1, 0, 5};
        d.writeShort(10);
        d.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            d.writeShort(i);
            d.writeShort(ids[i]); d.writeInt(1); d.writeByte(0); d.writeBoolean(false); d.writeLong(-1); d.writeUTF("");
        }
        for (int i = 0; i < 4; i++) d.writeLong(1000);
        return new Message(MessageDispatcher.BAG, raw.toByteArray());
    }

    @Test
    public void syncThenMergeAndSellAtItsPace() throws IOException {
        SmithPanelsTest.tables();
        GameSrc game = GameSrc.gI();
        // Level 45 is above the armour's required 30, which makes it gear to sell.
        game.mapID = 1;
        Char.gI().clevel = 45;
        Char.gI().arrItemBag = new Item[0];
        mConfig.gI().writeByte(7, 1);
        Session.gI().isConnected = true;
        // The handshake goes out first and is then cleared, so the queue holds only what
        // AutoInventory sends.
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
        AutoInventory.setEnabled(true);

        AutoInventory.update(game);
        assertEquals(MessageDispatcher.BAG, PendingRequests.outgoing.poll().cmd);
        AutoInventory.update(game);
        // A second update before the bag arrives must not ask again.
        assertNull("waits for the bag", PendingRequests.outgoing.poll());

        new MessageDispatcher().onMessage(bag());
        AutoInventory.update(game);
        // The sell comes off the queue before the merge: slot 3, the armour, with SELL_ROW.
        DataInputStream sell = SmithPanelsTest.sent((byte) -25);
        assertEquals(3, sell.readShort());
        assertEquals(AutoInventory.SELL_ROW, sell.readByte());
        // Two level-2 stones are 60 of the 90 points a level-3 stone needs: over 40 %.
        DataInputStream merge = SmithPanelsTest.sent((byte) 108);
        assertEquals(false, merge.readBoolean());
        assertEquals(2, merge.readByte());
        // Slots 0 and 1 are the two stones with id 1; the id-0 stone in slot 2 is left out.
        assertEquals(0, merge.readShort());
        assertEquals(1, merge.readShort());
        new MessageDispatcher().onMessage(bag());
        AutoInventory.update(game);
        // The same bag arriving again gives nothing while the merge is pending, and the armour is
        // not sold twice.
        assertNull("one merge at a time, and the armour the bag still shows is sold once", PendingRequests.outgoing.poll());

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        d.writeBoolean(true); d.writeUTF("ok"); SmithPanelsTest.writeItem(d, 2, 0);
        // A successful merge reply read by SmithPanels ends the pending merge, yet no new merge
        // follows until a fresh bag arrives.
        assertTrue(SmithPanels.read(new Message((byte) 108, raw.toByteArray())));
        AutoInventory.update(game);
        assertNull("the merge changed the bag: no stones until it comes again", PendingRequests.outgoing.poll());
    }
}
