/*
 * Drives the event windows end to end. receive builds a server message from a Body lambda and
 * hands it to a new MessageDispatcher, and the window it opens becomes GameSrc's focusedLayer. tap
 * presses and releases the centre of a touch area by id, and sent pops the next request with a
 * given command from PendingRequests.outgoing. setUp supplies a headless app, a GL stub and fonts,
 * clears open popups, fills the bag and bac, and connects the session before emptying the queue;
 * closeWindows undoes the popups after each test. EventRulesTest reuses the static helpers and
 * setUp.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.weltarex.model.Caption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The event windows through the dispatcher, the windows and the messages they send. */
public class EventsTest {
    /**
     * Writes one message body. It may throw IOException, so the lambdas can call DataOutputStream
     * directly.
     */
    interface Body { void write(DataOutputStream d) throws IOException; }

    /**
     * The body is written in full before the Message is built. The tests read focusedLayer and the
     * queue right after this call, so they rely on onMessage finishing its work before it returns.
     */
    static void receive(byte cmd, Body body) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        body.write(new DataOutputStream(raw));
        new MessageDispatcher().onMessage(new Message(cmd, raw.toByteArray()));
    }

    /** The next message sent with cmd (others are skipped), or null. */
    static DataInputStream sent(int cmd) {
        // Polling removes each skipped message for good, so a later call cannot find it. The cast
        // to byte lets an int such as 121 be compared with Message.cmd.
        for (Message m; (m = PendingRequests.outgoing.poll()) != null; )
            if (m.cmd == (byte) cmd) return new DataInputStream(new ByteArrayInputStream(m.getData()));
        // Returns null once the queue is empty and no message with cmd was found.
        return null;
    }

    /**
     * One item record as the readers take it: short id, int amount, a zero byte, true, a long -1
     * and an empty UTF string.
     */
    static void item(DataOutputStream d, int id, int amount) throws IOException {
        d.writeShort(id); d.writeInt(amount); d.writeByte(0); d.writeBoolean(true); d.writeLong(-1); d.writeUTF("");
    }

    /** Taps the middle of the window's touch area (button, row or tab) with this id. */
    static void tap(PriviRio_Screen w, int id) {
        // Action bounds are relative to the window, so the window's cx and cy are added to the
        // centre of x1..x2 and y1..y2.
        for (Object o : w.getActions()) {
            PriviRio_Action a = (PriviRio_Action) o;
            // The first area with the id is used. Pressing and releasing at the same point makes a
            // tap rather than a drag.
            if (a.id == id) {
                w.pointerPressed(w.cx + (a.x1 + a.x2) / 2, w.cy + (a.y1 + a.y2) / 2);
                w.pointerReleased(w.cx + (a.x1 + a.x2) / 2, w.cy + (a.y1 + a.y2) / 2);
                return;
            }
        }
        // An id with no area fails the test instead of silently doing nothing.
        fail("no touch area " + id);
    }

    GameSrc src;

    @Before
    public void setUp() {
        // The headless app is started only while Gdx.files is still null, so repeated setUp calls
        // in one JVM share a single app.
        if (Gdx.files == null) new HeadlessApplication(new ApplicationAdapter() { });
        // No display: GL calls answer zero, so the fonts' pages load without a context.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
        // Fonts load once and are shared by every later test.
        if (mFont.defaultFont == null) mFont.init();
        Caption.loadVN();
        // A fixed 480 × 320 screen keeps window positions, and so the hard-coded tap offsets, the
        // same on every run.
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        src = GameSrc.gI();
        while (src.focusedLayer != src) src.closePopup(src.focusedLayer);
        // The game becomes the current screen, so incoming messages open their windows over it.
        DataCenter.gI().currentScreen = src;
        // Bag items 0 to 3 exist before any panel asks for counts, and bac is set to 10000.
        Char.gI().arrItemBag = new Item[] {new Item(0, false, 5), new Item(1, false, 5), new Item(2, false, 5), new Item(3, false, 5)};
        Char.gI().bac = 10000;
        // The session is marked connected and a HANDSHAKE is sent. The queue is then cleared, so
        // each test's sent sees only its own requests.
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
    }

    /** Windows left open over the game would take the next test's touches. */
    @After
    public void closeWindows() {
        GameSrc g = GameSrc.gI();
        while (g.focusedLayer != g) g.closePopup(g.focusedLayer);
    }

    @Test
    public void halloweenCraftAndChestChoice() throws IOException {
        // The Halloween body written the way EventRulesTest.panel does it, but with amount 1 in
        // each pair, silver 1000, and a JSON tail holding an empty exchange list and one menu
        // entry.
        receive(MessageDispatcher.EVENT, d -> {
            d.writeShort(MessageDispatcher.HALLOWEEN); d.writeInt(0x48575031); d.writeByte(1);
            for (int i = 0; i < 4; i++) { d.writeShort(i); d.writeInt(1); }
            d.writeLong(1000);
            for (int i = 0; i < 4; i++) d.writeShort(5);
            d.writeUTF("{\"exchange\":[],\"menu\":[\"Làm kẹo\"]}");
        });
        HalloweenPanel panel = (HalloweenPanel) src.focusedLayer;
        // Opening the panel sends a BAG request. Reading it here also drops anything queued ahead
        // of it.
        assertNotNull("the bag its counts come from is asked for", sent(MessageDispatcher.BAG));
        // Area 2000 on the panel opens the craft prompt, and area 2000 on the prompt submits it.
        tap(panel, 2000);
        HalloweenCraftPrompt prompt = (HalloweenCraftPrompt) src.focusedLayer;
        // Backspace then '4' sets the quantity to 4.
        prompt.keyTyped('\b');
        prompt.keyTyped('4');
        tap(prompt, 2000);
        DataInputStream craft = sent(MessageDispatcher.EVENT);
        // The craft request carries the event id, two zero bytes, then the quantity 4 as an int.
        assertEquals(MessageDispatcher.HALLOWEEN, craft.readShort());
        assertEquals(0, craft.readByte());
        assertEquals(0, craft.readByte());
        assertEquals(4, craft.readInt());

        // A chest choice with token t1 and two choices: item 4, and item 5 with amount 3.
        receive(MessageDispatcher.EVENT, d -> { d.writeShort(MessageDispatcher.CHEST_CHOICE); d.writeUTF("{\"token\":\"t1\",\"choices\":[{\"items\":[{\"id\":4}]},{\"items\":[{\"id\":5,\"amount\":3}]}]}"); });
        HalloweenChestChoice chest = (HalloweenChestChoice) src.focusedLayer;
        // The tap at offset (52, 38) inside the window lands on the first choice's slot, which
        // selects it and opens its info box.
        chest.pointerPressed(chest.cx + 12 + 40, chest.cy + 28 + 10);
        chest.pointerReleased(chest.cx + 12 + 40, chest.cy + 28 + 10);
        // The first tap closes the reward's info box, the second confirms.
        tap(chest, 2602);
        // The tap that closes the info box sends nothing.
        assertNull(sent(MessageDispatcher.EVENT));
        tap(chest, 2602);
        DataInputStream pick = sent(MessageDispatcher.EVENT);
        assertEquals(MessageDispatcher.CHEST_CHOICE, pick.readShort());
        // After the event id come a 1 and the chosen index 0, then the token from the offer.
        assertEquals(1, pick.readByte());
        assertEquals(0, pick.readByte());
        assertEquals("t1", pick.readUTF());
    }

    /**
     * Writes function 111, sub 0: the header constant, a 2, the current time and the offer count.
     * Then comes after_first_topup with a long 3, a title, the price, a long 0, one item, a 5 and
     * an int 2. Each extra key follows with long 1, the key as its title, the price, 0, one item,
     * a 0 and an int 1.
     */
    static void offers(DataOutputStream d, long price, String... keys) throws IOException {
        d.writeByte(111); d.writeByte(0);
        d.writeInt(0x43434F31); d.writeByte(2); d.writeLong(System.currentTimeMillis()); d.writeByte(1 + keys.length);
        d.writeUTF("after_first_topup"); d.writeLong(3); d.writeUTF("Ưu đãi"); d.writeLong(price); d.writeLong(0);
        d.writeByte(1); item(d, 4, 1); d.writeByte(5); d.writeInt(2);
        for (String key : keys) {
            d.writeUTF(key); d.writeLong(1); d.writeUTF(key); d.writeLong(price); d.writeLong(0);
            d.writeByte(1); item(d, 4, 1); d.writeByte(0); d.writeInt(1);
        }
    }

    @Test
    public void coinOfferPurchaseAndStatus() throws Exception {
        src.coinOffers.update(src, false);
        receive(MessageDispatcher.FUNCTION, d -> offers(d, 1000));
        // hasHinataOffer turns true once an offer list containing after_first_topup has arrived.
        assertTrue(src.coinOffers.hasHinataOffer());
        src.coinOffers.reopen(src);
        CoinOfferPopup popup = (CoinOfferPopup) src.focusedLayer;
        // Terms changed while it shows: nothing is bought and the popup closes.
        receive(MessageDispatcher.FUNCTION, d -> offers(d, 2000));
        // The same two taps, 400 ms apart, buy the offer further down, so here only the changed
        // price stops the purchase.
        tap(popup, 1000);
        Thread.sleep(400);
        tap(popup, 1000);
        // No purchase is pending after the refused buy.
        assertFalse(src.coinOffers.pending("after_first_topup"));
        // update with true opens nothing, and the game keeps focus.
        src.coinOffers.update(src, true);
        assertSame(src, src.focusedLayer);
        src.coinOffers.reopen(src);
        popup = (CoinOfferPopup) src.focusedLayer;
        tap(popup, 1000);
        Thread.sleep(400);
        tap(popup, 1000);
        DataInputStream buy = null;
        // Every queued FUNCTION message is drained. The buy is the one whose first two bytes are
        // 111 then 1, and its stream is left just after them.
        for (DataInputStream m; (m = sent(MessageDispatcher.FUNCTION)) != null; ) if (m.readByte() == 111 && m.readByte() == 1) buy = m;
        assertNotNull(buy);
        // The buy names the offer key and the long 3 that offers wrote for it.
        assertEquals("after_first_topup", buy.readUTF());
        assertEquals(3, buy.readLong());
        assertTrue(src.coinOffers.pending("after_first_topup"));
        // A sub-1 reply of INSUFFICIENT_COIN followed by a fresh offer list leaves nothing
        // pending.
        receive(MessageDispatcher.FUNCTION, d -> { d.writeByte(111); d.writeByte(1); d.writeUTF("INSUFFICIENT_COIN"); });
        receive(MessageDispatcher.FUNCTION, d -> offers(d, 1000));
        assertFalse(src.coinOffers.pending("after_first_topup"));
    }

    @Test
    public void dockOfferTakesThePlaceOfItsPopup() throws Exception {
        // One extra key gives two offers, after_first_topup and upgrade_fail_14.
        receive(MessageDispatcher.FUNCTION, d -> offers(d, 1000, "upgrade_fail_14"));
        src.coinOffers.reopen(src);
        CoinOfferPopup first = (CoinOfferPopup) src.focusedLayer;
        // A tap on the dock's shortcut to the other offer, in the column left of the popup.
        String[] keys = new String[5];
        // dockKeys fills keys (room for 5) with the dock entries shown beside this offer and
        // returns how many it filled.
        int count = src.coinOffers.dockKeys("after_first_topup", keys);
        // The tap point follows CoinOfferDock's own layout: the top of the column plus half an
        // icon, then, for each entry before the target, its size plus GAP.
        int y = CoinOfferDock.top(first.cy, DataCenter.gI().heightScreen, keys, count, "after_first_topup") + CoinOfferDock.SIZE / 2;
        // The loop depends on upgrade_fail_14 being one of the filled keys.
        for (int i = 0; !keys[i].equals("upgrade_fail_14"); i++) y += CoinOfferDock.size(keys[i], "after_first_topup") + CoinOfferDock.GAP;
        // x is the middle of the icon column, which left places beside the popup's cx.
        int x = CoinOfferDock.left(first.cx, CoinOfferDock.SIZE) + CoinOfferDock.SIZE / 2;
        first.pointerPressed(x, y);
        first.pointerReleased(x, y);
        // The shortcut opens the other offer as a new popup and closes the first, so the two are
        // not stacked.
        assertTrue(src.focusedLayer instanceof CoinOfferPopup);
        assertFalse("the old popup is closed", src.layers.contains(first));
    }

    @Test
    public void firstTopupAskedAtLoginHeldThenClaimed() throws IOException {
        // With the map loaded and idEntity changed, updateEvents sends the first top-up request.
        src.mapLoaded = true;
        Char.gI().idEntity++;
        src.updateEvents();
        DataInputStream ask = sent(MessageDispatcher.FUNCTION);
        // The request is function 89, sub 0.
        assertEquals(89, ask.readByte());
        assertEquals(0, ask.readByte());
        // Nothing has arrived yet, so no login panel is in front of the game.
        assertFalse(src.loginPanelReady() && src.focused() != src);
        // The reply: 89, four item records, the header constant, bytes 1 and 1, one more item,
        // then bytes 7 and 1.
        receive(MessageDispatcher.FUNCTION, d -> {
            d.writeByte(89);
            for (int i = 0; i < 4; i++) item(d, i, 1);
            d.writeInt(0x46545031); d.writeByte(1); d.writeByte(1); item(d, 4, 1); d.writeByte(7); d.writeByte(1);
        });
        // The reply sets firstTopupState to 1, and the next updateEvents opens the dialog.
        assertEquals(1, src.firstTopupState);
        src.updateEvents();
        PriviRio_FirstTopupDialog dialog = (PriviRio_FirstTopupDialog) src.focusedLayer;
        // The reward slot comes before the dialog-wide area under it: the first area under a tap wins.
        dialog.pointerPressed(dialog.cx + 90, dialog.cy + 110);
        dialog.pointerReleased(dialog.cx + 90, dialog.cy + 110);
        assertTrue(dialog.popup != null);
        // The queue is cleared, so the claim is the first FUNCTION message read afterwards.
        PendingRequests.outgoing.clear();
        // The first tap closes the reward's info box, the second claims.
        tap(dialog, 1000);
        tap(dialog, 1000);
        DataInputStream claim = sent(MessageDispatcher.FUNCTION);
        // The claim is function 89, sub 1.
        assertEquals(89, claim.readByte());
        assertEquals(1, claim.readByte());
    }

    /**
     * view picks the window, as the asserts show: 0 opens the schedule and 1 the activity screen.
     * Today's one event, from ActivityContent.day(), runs from 0 to 86400, and one rule text
     * follows.
     */
    static void schedule(DataOutputStream d, int view) throws IOException {
        d.writeByte(view); d.writeUTF("Ghi chú"); d.writeByte(0);
        d.writeInt(ActivityContent.MAGIC); d.writeByte(1); d.writeLong(1);
        d.writeShort(1); d.writeByte(ActivityContent.day()); d.writeByte(6); d.writeUTF("Chiến trường"); d.writeInt(0); d.writeInt(86400);
        d.writeShort(1); d.writeUTF("Luật"); d.writeUTF("Đến bản đồ 85.");
    }

    @Test
    public void scheduleTravelsToTheRunningEvent() throws IOException {
        // A class id and map 1 are set, and the update check is pointed at a local address.
        Char.gI().idClass = 1;
        src.mapID = 1;
        System.setProperty("privirio.updates.checkmod", "http://127.0.0.1:9/checkmod.txt");
        receive(MessageDispatcher.ACTIVITY, d -> schedule(d, 0));
        PriviRio_ScheduleScreen window = (PriviRio_ScheduleScreen) src.focusedLayer;
        // The event covers the whole span, so an activity counts as running.
        assertFalse(src.noActivityRunning);
        // A tap on the day's first event asks to join; its OK (1) travels.
        int x = window.cx + 6 + 10, y = window.cy + window.getContentY() + 25 + 10;
        window.pointerPressed(x, y);
        window.pointerReleased(x, y);
        // Area 1 on the join dialog is its OK button.
        tap((PriviRio_ModalDialog) src.focusedLayer, 1);
        // Travel is expected to target map 85 and npc 57.
        assertEquals(85, src.travelTarget.mapId);
        assertEquals(57, src.travelTarget.npcId);
        // A body with view 1 replaces the schedule with the activity screen.
        receive(MessageDispatcher.ACTIVITY, d -> schedule(d, 1));
        assertTrue(src.focusedLayer instanceof PriviRio_ActivityScreen);
        // travelTarget is cleared, so it does not carry into later tests.
        src.travelTarget = null;
    }

    @Test
    public void rankingRowsAndRewardCatalog() throws IOException {
        // A one-entry name table is installed before the ranking screen opens.
        DataCenter.gI().DataNameChar = new DataNameChar[] {new DataNameChar()};
        DataCenter.gI().DataNameChar[0].name = "Hỏa";
        PriviRio_RankingScreen ranking = new PriviRio_RankingScreen(src);
        src.openDialog(ranking);
        // Opening the ranking sends a RANKING request whose body is two bytes long.
        DataInputStream ask = sent(MessageDispatcher.RANKING);
        assertEquals(2, ask.available());
        // A reply with one row named Admin fills rewards[0].
        receive(MessageDispatcher.RANKING, d -> { d.writeBoolean(true); d.writeByte(1); d.writeUTF("Admin"); d.writeShort(9); d.writeLong(500); d.writeByte(0); d.writeUTF("Lá"); d.writeByte(0); });
        assertEquals("Admin", ranking.rewards[0].name);
        // Tab 3 asks for the reward catalog.
        ranking.selectTab(3);
        assertNotNull(sent(MessageDispatcher.REWARD_CATALOG));
        // One catalog set: a title, a description, -1 for both longs, then two entries, each a
        // name followed by an item.
        receive(MessageDispatcher.REWARD_CATALOG, d -> {
            d.writeByte(1); d.writeUTF("Top tuần"); d.writeUTF("Mô tả"); d.writeLong(-1); d.writeLong(-1);
            d.writeByte(2); d.writeUTF("Hạng 1"); item(d, 4, 1); d.writeUTF("Hạng 1"); item(d, 5, 2);
        });
        // The last action is expected to hold the list of sets, and itemCount 1 matches the one
        // set written.
        PriviRio_ScrollList sets = ranking.getActions().lastElement() instanceof PriviRio_Action
                ? ((PriviRio_Action) ranking.getActions().lastElement()).list : null;
        assertEquals(1, sets.itemCount);
    }
}
