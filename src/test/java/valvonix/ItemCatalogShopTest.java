/*
 * Checks how the binary item catalog feeds item-slot descriptions, that a catalog with extra bytes
 * is refused, and how a shop message with per-good offers sets each good's price and balance and
 * decides which buys send a request. Setup borrows SmithPanelsTest's start, stop and tables. It
 * empties the catalog, installs a single option template and clears the outgoing queue. Teardown
 * closes every layer above the base one, so no shop panel leaks into the next test.
 */
package valvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The item catalog's rates and option growth in item details; shop prices and balances in another currency. */
public class ItemCatalogShopTest {
    @BeforeClass
    public static void start() throws IOException {
        // The shared start and stop from SmithPanelsTest are reused, so both test classes run
        // against the same setup.
        SmithPanelsTest.start();
    }

    @AfterClass
    public static void stop() {
        SmithPanelsTest.stop();
    }

    @Before
    public void setUp() throws IOException {
        // An empty stream is read first so each test starts without catalog tables, and
        // descriptions fall back to the option template alone.
        ItemContentCatalog.read(DataCenter.gI(), new DataInputStream(new ByteArrayInputStream(new byte[0])));
        SmithPanelsTest.tables();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 360;
        DataCenter.gI().currentScreen = GameSrc.gI();
        ItemOptionTemplate attack = new ItemOptionTemplate(0);
        attack.name = "Tấn công +#";
        // These per-level values give the growth shown before any catalog: a level 1 sword's "+2"
        // preview takes the second entry, 20.
        attack.strOption = "10;20;30";
        DataCenter.gI().ItemOptionTemplate = new ItemOptionTemplate[] {attack};
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        // Clearing after the handshake send leaves only this test's own messages for the later
        // checks.
        PendingRequests.outgoing.clear();
    }

    @After
    public void tearDown() throws IOException {
        // Closing from the top index down keeps the remaining indices valid, and stopping at 1
        // keeps layer 0, the game screen.
        for (int i = GameSrc.gI().layers.size() - 1; i > 0; i--) GameSrc.gI().closePopup((PriviRio_Layer) GameSrc.gI().layers.elementAt(i));
    }

    /** ITC1: every (kind, level) rate 2.5 %, stone 1 worth 40, option 0 growing 5, 15, 45, active from level 2. */
    static byte[] catalog(boolean trailing) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        // The header int, version byte 2 and revision 7; the trailing-bytes test checks that this
        // revision survives a rejected read.
        d.writeInt(0x49544331); d.writeByte(2); d.writeLong(7);
        // There are 75 rows, 3 kinds times 25 levels, matching the loops below.
        d.writeShort(75);
        for (int kind = 0; kind < 3; kind++)
            for (int level = 1; level <= 25; level++) { d.writeByte(kind); d.writeByte(level); d.writeInt(level * 100); d.writeLong(level * 10L); d.writeInt(25000); }
        // One stone entry: stone 1 worth 40, read into pointGhepDa[1].
        d.writeShort(1); d.writeShort(1); d.writeLong(40);
        // One growth list for option 0 with three values, 5, 15 and 45, indexed like strOption.
        d.writeShort(1); d.writeShort(0); d.writeShort(3); d.writeInt(5); d.writeInt(15); d.writeInt(45);
        // Option 0 activates from level 2, so a level 1 item's line is tagged as not active yet.
        d.writeShort(1); d.writeShort(0); d.writeByte(2);
        if (trailing) d.writeByte(0);
        return raw.toByteArray();
    }

    @Test
    public void catalogRatesAndGrowthInItemDetails() throws IOException {
        Item sword = new Item(4);
        sword.level = 1;
        sword.strOptions = "0,15";
        assertEquals("Tấn công +15 (+2: 20)", PriviRio_ItemSlot.describe(sword)[1]);
        ItemContentCatalog.read(DataCenter.gI(), new DataInputStream(new ByteArrayInputStream(catalog(false))));
        assertEquals(40, DataCenter.gI().pointGhepDa[1]);
        assertEquals(200, DataCenter.gI().bacKhoaUpgradeVuKhi[2]);
        String[] lines = PriviRio_ItemSlot.describe(sword);
        // With the catalog loaded, level 1 previews +2 from growth index 1, which is 15, and the
        // tag appears because level 1 is below 2.
        assertEquals("Tấn công +15 (+2: 15) (chưa kích hoạt)", lines[1]);
        assertEquals("Nâng cấp +2: 2.50%", lines[2]);
        sword.level = 2;
        // At level 2 the preview moves to +3, index 2, which is 45, and the option is active, so
        // there is no tag.
        assertEquals("Tấn công +15 (+3: 45)", PriviRio_ItemSlot.describe(sword)[1]);
    }

    @Test
    public void aCatalogWithTrailingBytesKeepsTheOldOne() throws IOException {
        ItemContentCatalog.read(DataCenter.gI(), new DataInputStream(new ByteArrayInputStream(catalog(false))));
        long[] points = DataCenter.gI().pointGhepDa;
        try {
            ItemContentCatalog.read(DataCenter.gI(), new DataInputStream(new ByteArrayInputStream(catalog(true))));
            fail();
        } catch (IOException expected) {
            assertEquals("Trailing item catalog", expected.getMessage());
        }
        // The same array reference shows the rejected read replaced none of the tables loaded
        // before it.
        assertTrue(points == DataCenter.gI().pointGhepDa);
        assertEquals(7, ItemContentCatalog.revision);
    }

    /**
     * Writes text the way the shop reader takes it: a zero byte, then the UTF string.
     */
    static void text(DataOutputStream d, String s) throws IOException {
        d.writeByte(0);
        d.writeUTF(s);
    }

    @Test
    public void shopPricesInAnotherCurrencyAndTheBuyCheck() throws IOException {
        Item[] bag = SmithPanelsTest.bag(9);
        bag[0].setAmount(5);
        Char.gI().arrItemBag = bag;
        // The 100 gold is below the gold good's 120, so that buy must fail.
        Char.gI().vang = 100;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        d.writeUTF("");
        // Three goods, ids 0, 1 and 2; only good 2 carries its own price, 6 of the shop currency.
        d.writeShort(3);
        d.writeShort(0); d.writeInt(0); SmithPanelsTest.writeItem(d, 6, 0);
        d.writeShort(1); d.writeInt(0); SmithPanelsTest.writeItem(d, 7, 0);
        d.writeShort(2); d.writeInt(6); SmithPanelsTest.writeItem(d, 8, 0);
        // Shop currency: item 9, and the offers: good 0 for 3 of item 9, good 1 for 120 gold;
        // good 2 has none, its price (6 of item 9) coming with the good.
        d.writeByte(2); d.writeShort(9); d.writeShort(9); text(d, "Dây chuyền");
        // Two offers follow, for goods 0 and 1. Good 2 has none, so it keeps the shop currency.
        d.writeShort(2);
        d.writeShort(0); text(d, "item"); d.writeShort(9); text(d, "Dây chuyền"); d.writeInt(3);
        d.writeShort(1); text(d, "vang"); d.writeShort(-1); text(d, "Vàng"); d.writeInt(120);
        assertTrue(SmithPanels.read(new Message(PriviRio_ShopPanel.SHOP, raw.toByteArray())));
        PriviRio_ShopPanel shop = (PriviRio_ShopPanel) GameSrc.gI().focusedLayer;
        PendingRequests.outgoing.clear();
        // The good 0 offer costs 3 of item 9, and the balance 5 is the amount set in bag slot 0
        // above.
        assertEquals(3, ShopCurrency.price(shop.goods[0]));
        assertEquals(5, ShopCurrency.balance(shop.goods[0]));
        assertEquals(100, ShopCurrency.balance(shop.goods[1]));
        assertFalse(shop.buy(shop.goods[1], 1));
        assertEquals(6, ShopCurrency.price(shop.goods[2]));
        // A price of 6 is above the balance of 5, so this buy is refused too.
        assertFalse(shop.buy(shop.goods[2], 1));
        // Other tests' background sends may be queued too; only a shop request would be wrong.
        assertTrue(PendingRequests.outgoing.stream().noneMatch(m -> m.cmd == PriviRio_ShopPanel.SHOP));
        // 3 is within 5, so the buy goes through. The request starts with 0 and 1, matching good 0
        // bought once.
        assertTrue(shop.buy(shop.goods[0], 1));
        DataInputStream out = SmithPanelsTest.sent(PriviRio_ShopPanel.SHOP);
        assertArrayEquals(new short[] {0, 1}, new short[] {out.readShort(), out.readShort()});

        // Tapping the gold good, then the good without an offer: that one keeps the shop's currency.
        for (int good = 1; good <= 2; good++) {
            // Clearing the popup left by the previous tap lets the next tap reach the goods grid.
            shop.popup = null;
            // The grid is 288 px wide and centred in the panel, with cells 32 px wide. Adding 16
            // hits the middle of column good, just below the content top.
            int x = shop.cx + (shop.width - 288) / 2 + good * 32 + 16, y = shop.cy + shop.getContentY() + 3 + 16;
            shop.pointerPressed(x, y);
            shop.pointerReleased(x, y);
        }
        assertEquals("Dây chuyền", ShopCurrency.name(shop.goods[2]));
        assertEquals(5, ShopCurrency.balance(shop.goods[2]));
    }
}
