/*
 * Checks the rules the event windows apply before they send anything, mostly by feeding server
 * messages through EventsTest's static helpers and reading the outgoing queue. setUp borrows
 * EventsTest.setUp for the headless app, fonts, bag, bac and connected session, and each test
 * closes whatever windows it left open. The panel helper opens a Halloween panel from one EVENT
 * message with a chosen silver field. The tests cover craft and exchange quantity limits, wheel
 * scrolling bounds, the login popup timers and a reward catalog body that is refused.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.JsonReader;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The checks the event windows rest on: crafting and exchange amounts, login popup timing, catalog framing. */
public class EventRulesTest {
    GameSrc src;

    @Before
    public void setUp() {
        // EventsTest.setUp is called as a plain method, so its state (screen size, four bag items,
        // bac 10000, connected session, empty outgoing queue) holds here too.
        new EventsTest().setUp();
        src = GameSrc.gI();
    }

    /**
     * Writes the Halloween EVENT body in reader order: the header constant and a 1, four (id, 2)
     * pairs, the silver long, then four shorts of 5.
     */
    static HalloweenPanel panel(long silver) throws IOException {
        EventsTest.receive(MessageDispatcher.EVENT, d -> {
            d.writeShort(MessageDispatcher.HALLOWEEN); d.writeInt(0x48575031); d.writeByte(1);
            for (int i = 0; i < 4; i++) { d.writeShort(i); d.writeInt(2); }
            d.writeLong(silver);
            for (int i = 0; i < 4; i++) d.writeShort(5);
        });
        // The message is expected to leave the new panel as the focused layer.
        return (HalloweenPanel) GameSrc.gI().focusedLayer;
    }

    /** Windows left open over the game would take the next test's touches. */
    @After
    public void closeWindows() {
        // Popups are closed from the top down until the game itself has focus again.
        GameSrc g = GameSrc.gI();
        while (g.focusedLayer != g) g.closePopup(g.focusedLayer);
    }

    @Test
    public void craftBatchNeedsSilverAndIngredientsForEveryCandy() throws IOException {
        // bac starts at 1500, while panel(1000) puts 1000 in the message's silver field.
        Char.gI().bac = 1500;
        HalloweenPanel p = panel(1000);
        // 1500 silver pays for 1 candy; 5 of each ingredient, 2 a candy, for 2.
        assertFalse(p.submit(2));
        Char.gI().bac = 10000;
        // With bac at 10000, silver no longer limits the batch, so 3 fails on ingredients: 3 × 2 =
        // 6, which is more than the 5 held.
        assertFalse(p.submit(3));
        // Refused submits put nothing on the queue.
        assertNull(EventsTest.sent(MessageDispatcher.EVENT));
        // A batch of two needs 4 of each ingredient and is affordable, so the request goes out.
        assertTrue(p.submit(2));
        java.io.DataInputStream craft = EventsTest.sent(MessageDispatcher.EVENT);
        // The four skipped bytes are the short event id and two single bytes, as
        // halloweenCraftAndChestChoice reads them. The int after them is the quantity.
        craft.skipBytes(4);
        assertEquals(2, craft.readInt());
        // One request per panel.
        assertFalse(p.submit(1));
    }

    @Test
    public void exchangeNeedsEachRequirementTimesTheQuantity() throws IOException {
        // Silver field 0 is passed to the panel, while bac is still 10000 from setUp.
        HalloweenPanel p = panel(0);
        // The exchange asks 2 of item 0 per unit, so quantity 3 asks 6 and quantity 2 asks 4.
        HalloweenExchangePrompt prompt = new HalloweenExchangePrompt(p, new JsonReader().parse(
                "{\"id\":7,\"silverCost\":100,\"requirements\":[{\"id\":0,\"amount\":2}],\"item\":4,\"amount\":1}"));
        src.showDialog(prompt);
        // Backspace removes the field's current digit, so the typed digit stands alone as the
        // quantity.
        prompt.keyTyped('\b');
        prompt.keyTyped('3');
        EventsTest.tap(prompt, 2000);
        // Quantity 3 is refused, and nothing is sent under command 121.
        assertNull(EventsTest.sent(121));
        prompt.keyTyped('\b');
        prompt.keyTyped('2');
        EventsTest.tap(prompt, 2000);
        java.io.DataInputStream sent = EventsTest.sent(121);
        // The exchange request carries the exchange id 7 and the quantity 2, both as shorts.
        assertEquals(7, sent.readShort());
        assertEquals(2, sent.readShort());
    }

    @Test
    public void loginPopupClosesAfterThreeSecondsShownAndFirstTopupHoldsTheOffers() {
        // update takes times in nanoseconds, so 2_000_000_000L is two seconds.
        LoginPopupTimer<String> timer = new LoginPopupTimer<>();
        timer.add("a");
        timer.add("b");
        assertNull(timer.update("a", 0));
        assertNull(timer.update("b", 2_000_000_000L));
        assertNull(timer.update("a", 4_000_000_000L));
        // "a" was on screen 0-2 s and 4-5 s; "b" only while it was the head.
        assertEquals("a", timer.update("a", 5_000_000_000L));
        FirstTopupLogin<String> login = new FirstTopupLogin<>();
        // takeRequest with 0 and time 0 grants the login request.
        assertTrue(login.takeRequest(0, 0));
        // While nothing has arrived, blocksCoin holds for just under five seconds: true at 4.9 s,
        // false at 5.0 s.
        assertTrue(login.blocksCoin(0, 4_900_000_000L));
        assertFalse(login.blocksCoin(0, 5_000_000_000L));
        // Once receive stores the dialog, blocksCoin holds again (here at 9 s) until takePanel
        // hands the dialog out.
        assertTrue(login.receive("dialog", 0));
        assertTrue(login.blocksCoin(0, 9_000_000_000L));
        assertEquals("dialog", login.takePanel(0));
        // The same instance refuses a second request.
        assertFalse(login.takeRequest(0, 10));
        // A fresh instance given 2 as the first argument refuses, unlike 0 above.
        assertFalse(new FirstTopupLogin<String>().takeRequest(2, 0));
    }

    @Test
    public void wheelScrollsTheExchangeRowsWithinTheirEnd() throws IOException {
        StringBuilder rows = new StringBuilder();
        // Twelve exchange rows, ids 0 to 11, are joined into one JSON array with commas between
        // them.
        for (int i = 0; i < 12; i++) rows.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"item\":4,\"amount\":1,\"costItem\":0,\"cost\":1}");
        EventsTest.receive(MessageDispatcher.EVENT, d -> {
            d.writeShort(MessageDispatcher.HALLOWEEN); d.writeInt(0x48575031); d.writeByte(1);
            for (int i = 0; i < 4; i++) { d.writeShort(i); d.writeInt(1); }
            d.writeLong(0);
            for (int i = 0; i < 4; i++) d.writeShort(5);
            d.writeUTF("{\"exchange\":[" + rows + "]}");
        });
        HalloweenPanel p = (HalloweenPanel) src.focusedLayer;
        // Before touch area 2401 is tapped, the wheel finds nothing to scroll and reports false.
        assertFalse(GameSrc.wheel(1));
        EventsTest.tap(p, 2401);
        assertTrue(GameSrc.wheel(1));
        // 12 rows of 26 units in a 261-unit panel: 7 show, so the list stops 5 rows down.
        assertTrue(GameSrc.wheel(10));
        // At the last scroll position one more step down is refused.
        assertFalse(GameSrc.wheel(1));
        // Five steps up return exactly to the top, and a further step is refused.
        assertTrue(GameSrc.wheel(-5));
        assertFalse(GameSrc.wheel(-1));
    }

    @Test(expected = IOException.class)
    public void catalogWithTrailingBytesIsRefused() throws IOException {
        // The two-byte body 0, 1 is expected to make read throw IOException.
        RewardCatalogWire.read(new Message(MessageDispatcher.REWARD_CATALOG, new byte[] {0, 1}));
    }
}
