/*
 * Tests the smith's item panels through SmithPanels: each test puts a built bag on the character,
 * feeds a panel message whose first byte decides which panel opens, moves bag items into it by
 * tapping grid cells and menu rows, presses the action button and reads the request queued in
 * PendingRequests.outgoing, then feeds a reply and checks the panel's state. Before each test the
 * captions and item tables are reloaded, the session is marked connected and the outgoing queue is
 * emptied; closePanels runs before and after each test so none stays open. Fonts and a GL that
 * needs no display are set up once per class.
 */
package valvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltarex.model.Caption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The smith's panels open from the server's panel message, take bag items, send their request and show the reply. */
public class SmithPanelsTest {
    /**
     * Lets each test write a message body as a lambda that may throw IOException.
     */
    interface Body { void write(DataOutputStream d) throws IOException; }

    /**
     * Builds a message of the given command from whatever the body wrote, as the server would
     * deliver it.
     */
    static Message message(byte cmd, Body body) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        body.write(new DataOutputStream(raw));
        return new Message(cmd, raw.toByteArray());
    }

    /**
     * Drains the outgoing queue up to and including the first message of this command, dropping
     * any others in front of it, and fails if the queue runs out; the stream reads that message's
     * payload from its start.
     */
    static DataInputStream sent(byte cmd) {
        Message m;
        do {
            m = PendingRequests.outgoing.poll();
            assertNotNull("no " + cmd + " sent", m);
        } while (m.cmd != cmd);
        return new DataInputStream(new ByteArrayInputStream(m.getData()));
    }

    /**
     * One item as the replies below carry it after their flag and text; only the template id and
     * level vary between calls.
     */
    static void writeItem(DataOutputStream d, int id, int level) throws IOException {
        d.writeShort(id); d.writeInt(1); d.writeByte(level); d.writeBoolean(true); d.writeLong(-1); d.writeUTF("");
    }

    /** Stones 0..3, then equipment 4 (weapon) and 5 (armour), costumes 6..8, necklaces 9 and 10. */
    static void tables() {
        DataCenter dc = DataCenter.gI();
        dc.ItemTemplate = new ItemTemplate[] {new ItemTemplate(0, "Đá 1", 26, 0, 0), new ItemTemplate(1, "Đá 2", 26, 5, 0),
                new ItemTemplate(2, "Đá 3", 26, 10, 0), new ItemTemplate(3, "Đá 4", 26, 15, 0), new ItemTemplate(4, "Kiếm", 4, 45, 0),
                new ItemTemplate(5, "Áo", 0, 30, 0), new ItemTemplate(6, "Naruto", 14, 10, 0), new ItemTemplate(7, "Sasuke", 14, 10, 0),
                new ItemTemplate(8, "Sakura", 14, 10, 0), new ItemTemplate(9, "Dây chuyền", 19, 20, 0), new ItemTemplate(10, "Ngọc bội", 19, 20, 0)};
        // Option 0 is named after costume template 7, which is how the split preview finds the
        // costume that the options "0,0,0" point to.
        ItemOptionTemplate sasuke = new ItemOptionTemplate(0);
        sasuke.name = "Sasuke";
        sasuke.type = 14;
        sasuke.strOption = "";
        dc.ItemOptionTemplate = new ItemOptionTemplate[] {sasuke};
        dc.pointGhepDa = new long[] {10, 30, 90, 270};
        dc.bacKhoaGhepDa = new int[] {0, 1000, 3000, 9000};
    }

    /**
     * An 18-cell bag filled from cell 0; each item's index is its cell, which is where a put-back
     * item returns (see stoneMergePicksAndPutsBack). Cells past the given ids stay null.
     */
    static Item[] bag(int... ids) {
        Item[] bag = new Item[18];
        for (int i = 0; i < ids.length; i++) {
            bag[i] = new Item(ids[i]);
            bag[i].index = i;
        }
        return bag;
    }

    /**
     * Non-null while the class's headless app runs: start returns early if one is already up, and
     * stop clears it so a later start builds a new one.
     */
    static HeadlessApplication app;

    /** Fonts for the tab captions, with GL calls answering zero (no display). */
    @BeforeClass
    public static void start() throws IOException {
        if (app != null) return;
        app = new HeadlessApplication(new ApplicationAdapter() { });
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
        // Whatever Binary writes goes to a fresh temporary folder.
        Binary.directory = Files.createTempDirectory("smith").toString() + "/";
        Caption.loadVN();
        mFont.init();
    }

    @AfterClass
    public static void stop() {
        app.exit();
        app = null;
    }

    GameSrc game;

    @Before
    public void setUp() {
        // Captions and tables are reloaded for each test, so templates and stone tables start from
        // the same values whatever an earlier test changed.
        Caption.loadVN();
        tables();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 360;
        game = GameSrc.gI();
        // The panels open on the current screen, and open() checks that the panel becomes the
        // game's focused layer.
        DataCenter.gI().currentScreen = game;
        closePanels();
        // The handshake goes out on a connected session and the queue is cleared after it, so the
        // first message sent() finds is one this test caused.
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
    }

    @After
    public void closePanels() {
        // Closes panels one by one until openPanel reports none, so stacked panels are all closed.
        for (PriviRio_ItemPickerPanel p; (p = SmithPanels.openPanel()) != null; ) game.closePopup(p);
    }

    PriviRio_ItemPickerPanel open(Body body) throws IOException {
        // read returns true only when it handled the message.
        assertTrue(SmithPanels.read(message(SmithPanels.PANEL, body)));
        PriviRio_ItemPickerPanel panel = SmithPanels.openPanel();
        assertSame(panel, game.focusedLayer);
        return panel;
    }

    /** On the bag tab, taps bag cell k and the "Chọn" row of its menu. */
    static void pick(PriviRio_ItemPickerPanel panel, int k) {
        // Cells are 32 units in a 9-column grid, so cell k's centre is (k % 9 * 32 + 16, k / 9 *
        // 32 + 16); for k = 10 that is row 1, column 1, at (48, 48) inside the grid.
        panel.selectTab(panel.getLastTabIndex());
        PriviRio_GridList grid = panel.bagGrids[0];
        tap(panel, panel.cx + grid.cx + k % 9 * 32 + 16, panel.cy + grid.cy + k / 9 * 32 + 16);
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) panel.popup;
        // The menu's last row: its bottom less a 4-unit margin, then half a row up to the row's
        // centre.
        tap(panel, panel.cx + menu.cx + menu.width / 2, panel.cy + menu.cy + menu.height - 4 - PriviRio_PopupMenu.ROW / 2);
        assertNull(panel.popup);
    }

    static void tap(PriviRio_Layer layer, int x, int y) {
        layer.pointerPressed(x, y);
        layer.pointerReleased(x, y);
    }

    /** Taps the panel's action button (id 0 or 5002, 70 units in from the right, 33 up) and the OK of a confirmation. */
    void press(PriviRio_ItemPickerPanel panel, int x, boolean confirm) {
        // The button lives on tab 0, so that tab is selected first whatever tab the last pick left
        // open; x is measured from the panel's left edge and y is 28 above its bottom.
        panel.selectTab(0);
        tap(panel, panel.cx + x, panel.cy + panel.height - 28);
        if (confirm) {
            // The confirmation opens as the game's focused layer, not as the panel's popup.
            PriviRio_ModalDialog dialog = (PriviRio_ModalDialog) game.focusedLayer;
            // OK is the left button of the bottom row.
            tap(dialog, dialog.cx + 70, dialog.cy + dialog.height - 20);
        }
    }

    @Test
    public void costumeMergePreviewSendAndResult() throws IOException {
        Char.gI().arrItemBag = bag(0, 6, 7, 8);
        PriviRio_ItemMergeTab merge = (PriviRio_ItemMergeTab) open(d -> d.writeByte(0));
        // The bag tab offers the costumes only, packed to the front.
        merge.selectTab(1);
        merge.update();
        // Filtered and packed, the list is 6, 7, 8, so its second entry is template 7 and stone 0
        // is left out.
        assertEquals(7, merge.bagItems[1].id);
        // The first pick takes template 6 from bag cell 1; the list then repacks, so the second
        // pick at cell 0 takes template 7 from bag cell 2.
        pick(merge, 0);
        pick(merge, 0);
        assertNull(Char.gI().arrItemBag[1]);
        merge.selectTab(0);
        merge.update();
        assertEquals(1, merge.preview.level);
        assertEquals("0,0,0", merge.preview.strOptions);
        press(merge, merge.width - 65, true);
        // The request holds a count of 2 and, for each item, a zero byte and its bag index: 1,
        // then 2.
        DataInputStream out = sent((byte) -50);
        assertEquals(2, out.readByte());
        assertEquals(0, out.readByte());
        assertEquals(1, out.readShort());
        assertEquals(0, out.readByte());
        assertEquals(2, out.readShort());
        // The reply is a success flag, a text, the resulting item and an int; afterwards the panel
        // shows a ready preview with the materials cleared and the level still 1.
        assertTrue(SmithPanels.read(message((byte) -50, d -> { d.writeBoolean(true); d.writeUTF("ok"); writeItem(d, 6, 1); d.writeInt(0); })));
        assertTrue(merge.previewReady);
        assertNull(merge.materials[0]);
        assertEquals(1, merge.preview.level);
    }

    @Test
    public void stoneMergeAutoFillByLevelAndLock() throws IOException {
        Char.gI().arrItemBag = bag(0, 1, 3, 0, 2);
        Char.gI().arrItemBag[3].isLock = true;
        SettingsTab.autoFillStones = false;
        PriviRio_StoneMergeTab stones = (PriviRio_StoneMergeTab) open(d -> d.writeByte(2));
        // Level 2 and unlocked: stones 0 and 1 at slots 0 and 1 (not 3, 2 or the locked one).
        stones.itemList.setSelectedIndex(1);
        stones.onAction(new PriviRio_Action(2002, 0, 0, 0, 0, null, stones), 0, 0);
        assertEquals(0, stones.inputItems[0].index);
        assertEquals(1, stones.inputItems[1].index);
        assertNull(stones.inputItems[2]);
        assertNull(Char.gI().arrItemBag[1]);
        // No confirmation dialog is tapped for this panel.
        press(stones, stones.width - 65, false);
        // After a false flag and a byte 2 come the two bag indices that the fill chose, 0 and 1.
        DataInputStream out = sent((byte) 108);
        assertEquals(false, out.readBoolean());
        assertEquals(2, out.readByte());
        assertEquals(0, out.readShort());
        assertEquals(1, out.readShort());
        // The reply's item becomes the panel's selected item and the inputs are emptied.
        assertTrue(SmithPanels.read(message((byte) 108, d -> { d.writeBoolean(true); d.writeUTF("ok"); writeItem(d, 2, 0); })));
        assertEquals(2, stones.selectedItem.id);
        assertNull(stones.inputItems[0]);
    }

    @Test
    public void stoneMergePicksAndPutsBack() throws IOException {
        Char.gI().arrItemBag = bag(0, 1);
        PriviRio_StoneMergeTab stones = (PriviRio_StoneMergeTab) open(d -> d.writeByte(2));
        pick(stones, 1);
        // The first input now holds the stone from bag cell 1, and that cell is empty.
        assertEquals(1, stones.inputItems[0].index);
        assertNull(Char.gI().arrItemBag[1]);
        // The stone's cell on the first tab, then "Bỏ ra".
        stones.selectTab(0);
        // The centre of the first input cell: 14 in plus half a 32-unit cell, and 20 below the
        // content top plus half a cell.
        tap(stones, stones.cx + 14 + 16, stones.cy + stones.contentTop() + 20 + 16);
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) stones.popup;
        tap(stones, stones.cx + menu.cx + menu.width / 2, stones.cy + menu.cy + menu.height - 4 - PriviRio_PopupMenu.ROW / 2);
        assertNull(stones.inputItems[0]);
        // The stone goes back to its own bag cell, 1, by its index.
        assertEquals(1, Char.gI().arrItemBag[1].id);
    }

    @Test
    public void exchangeCombineSendsModeItemsAndChosenKind() throws IOException {
        Char.gI().arrItemBag = bag(4, 5);
        PriviRio_ItemExchangePanel exchange = (PriviRio_ItemExchangePanel) open(d -> {
            d.writeByte(5); d.writeByte(69); d.writeByte(1); d.writeUTF("Ghép đồ");
        });
        pick(exchange, 0);
        pick(exchange, 1);
        // The kind box: its list, then the third row (armour).
        exchange.selectTab(0);
        PriviRio_ComboBox kinds = null;
        for (Object c : exchange.components) if (c instanceof PriviRio_ComboBox) kinds = (PriviRio_ComboBox) c;
        tap(exchange, exchange.cx + kinds.cx + 5, exchange.cy + kinds.cy + 5);
        PriviRio_PopupMenu list = (PriviRio_PopupMenu) exchange.popup;
        // Rows start 4 below the list's top, so 2 * ROW + 5 falls inside the third row, index 2.
        tap(exchange, exchange.cx + list.cx + 10, exchange.cy + list.cy + 4 + 2 * PriviRio_PopupMenu.ROW + 5);
        assertEquals(2, kinds.options.selected);
        press(exchange, exchange.width / 2 - 30, false);
        // The request repeats the 69 from the panel message, then a count of 2, each item as a
        // byte and its bag index (0, then 1), and last the chosen kind 2.
        DataInputStream out = sent((byte) -39);
        assertEquals(69, out.readByte());
        assertEquals(2, out.readByte());
        out.readByte();
        assertEquals(0, out.readShort());
        out.readByte();
        assertEquals(1, out.readShort());
        assertEquals(2, out.readByte());
        assertTrue(SmithPanels.read(message((byte) -39, d -> { d.writeBoolean(true); d.writeUTF("ok"); })));
        // After a successful reply all 16 item cells of the panel are empty.
        assertArrayEquals(new Item[16], exchange.items);
    }

    @Test
    public void splitAndAccessorySplit() throws IOException {
        Item[] items = bag(6, 9);
        items[0].level = 2;
        items[0].strOptions = "0,0,0";
        items[1].level = 1;
        items[1].accessoryRank = 1;
        Char.gI().arrItemBag = items;
        PriviRio_SplitItemPanel split = (PriviRio_SplitItemPanel) open(d -> d.writeByte(3));
        pick(split, 0);
        split.selectTab(0);
        split.refresh();
        // The preview: the costume itself and the costume its option names.
        assertEquals(6, split.arrItemCanReceive[0].id);
        assertEquals(7, split.arrItemCanReceive[1].id);
        // The split asks for confirmation; the request sends a zero byte and the costume's bag
        // index 0.
        press(split, split.width - 65, true);
        DataInputStream out = sent((byte) -51);
        assertEquals(0, out.readByte());
        assertEquals(0, out.readShort());
        assertTrue(SmithPanels.read(message((byte) -51, d -> {
            d.writeBoolean(true); d.writeUTF("ok"); d.writeByte(2); writeItem(d, 6, 0); writeItem(d, 7, 0);
        })));
        assertEquals(7, split.savedReceive[1].id);
        // After the successful split, giving items back leaves bag cell 0 empty.
        split.returnItems();
        assertNull("the split costume is gone", Char.gI().arrItemBag[0]);

        // Bag cell 0 is empty by now, so the packed grid's first cell is the necklace and the
        // request carries its bag index 1.
        PriviRio_SplitItemPanel accessory = (PriviRio_SplitItemPanel) open(d -> d.writeByte(4));
        pick(accessory, 0);
        press(accessory, accessory.width - 65, true);
        out = sent((byte) -52);
        assertEquals(0, out.readByte());
        assertEquals(1, out.readShort());
    }
}
