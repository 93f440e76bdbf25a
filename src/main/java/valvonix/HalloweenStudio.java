/*
 * The Halloween panel's look and touch zones, and the look of its prompts. The panel's five tabs
 * (ids 2400 + tab): the candy recipe with its craft button (2000); the exchange rows of the rewards
 * JSON (2500 + row, opening HalloweenExchangePrompt); the milestones, the server menu's choices
 * (2200 + choice) and the chests (2300 + chest, opening HalloweenChestInfo); the guide text; and
 * the ranking's server menu choices. The rewards JSON is
 * {"exchange":[row...], "chests":[{"name","info"}], "guide":"text", "menu":["title,choice,..."]}.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Vector;

/**
 * Holds the selected tab (0 to 4) and the scroll offset of its rows; draw and hits lay out the
 * same tabs, rows and craft button from the same arithmetic, so a layout change in one must be
 * made in the other or taps will land on the wrong zone.
 */
final class HalloweenStudio {
    static final String[] TABS = { "Làm Kẹo", "Đổi quà", "Mốc Thưởng", "Hướng dẫn", "Bảng Xếp Hạng" };
    /**
     * ROW is the pitch of a list row in pixels and TOP the y of the first row, shared by draw,
     * hits and visibleRows.
     */
    private static final int ROW = 26, TOP = 64;
    private final HalloweenPanel panel;
    private int tab;
    private int scroll;
    private JsonValue exchange, chests;
    private String guide = "";

    HalloweenStudio(HalloweenPanel panel) {
        this.panel = panel;
    }

    /** An amount with dots between thousands: 12500 gives "12.500". */
    static String rewardAmount(long amount) {
        return String.format("%,d", amount).replace(',', '.');
    }

    /**
     * A parse error throws before any field changes; otherwise each field is replaced, so a
     * missing "exchange" or "chests" key leaves it null, which rows, rowText and rewardAction
     * check before use, and a missing "menu" leaves the panel's choices as they were.
     */
    void setRewards(String json) {
        JsonValue root = new JsonReader().parse(json);
        exchange = root.get("exchange");
        chests = root.get("chests");
        guide = root.getString("guide", "");
        JsonValue menu = root.get("menu");
        if (menu != null) panel.setMenu(menu.asStringArray());
    }

    /** Text centred on x, its top at y; sizes of 10 and more are titles. */
    void promptText(Graphics g, String s, int x, int y, float size) {
        // Sizes of 10 and above get the bold font and the title colour, smaller ones the default
        // font in white; alignment 2 centres on x.
        mFont.drawString(size >= 10F ? mFont.bold : mFont.defaultFont, g, s, x, y, 2, size >= 10F ? -10275328 : -1, -16777216);
    }

    /** One of the prompts' regions: panel, title_banner, close, tab_active, tab_idle. */
    void promptRegion(Graphics g, String name, float x, float y, float w, float h) {
        // Rounded once here so the prompts can lay out in floats while the sprites draw on whole
        // pixels.
        int ix = Math.round(x), iy = Math.round(y), iw = Math.round(w), ih = Math.round(h);
        // "close" gets box style 0 and "tab_idle" style -2; every other name, such as "tab_active"
        // or "title_banner", falls to style 7.
        if (name.equals("panel")) PriviRio_Sprites.drawWindow(g, ix, iy, iw, ih, true);
        else if (name.equals("close")) PriviRio_Sprites.drawBox(g, ix, iy, iw, ih, 0);
        else PriviRio_Sprites.drawBox(g, ix, iy, iw, ih, name.equals("tab_idle") ? -2 : 7);
    }

    /**
     * Row counts per tab; the menu's first entry is its title, so choices start at index 1: with
     * choices of length 4 and 2 chests, tab 2 has 3 choice rows (0 to 2) then 2 chest rows (3 and
     * 4). The recipe tab has no rows.
     */
    private int rows() {
        if (tab == 1) return exchange == null ? 0 : exchange.size;
        if (tab == 2) return Math.max(0, panel.choices().length - 1) + (chests == null ? 0 : chests.size);
        // Wrapped at the same width as rowText, so a row index here always names the same line
        // there.
        if (tab == 3) return guideLines(panel.width - 24).length;
        if (tab == 4) return Math.max(0, panel.choices().length - 1);
        return 0;
    }

    private String[] guideLines(int w) {
        return mFont.defaultFont == null ? new String[] { guide } : mFont.splitLines(mFont.defaultFont, guide, w);
    }

    private int visibleRows(int h) {
        // For h = 200, (200 - 64 - 8) / 26 gives 4 rows; never fewer than 1, so scrolling and the
        // counter work on a short panel.
        return Math.max(1, (h - TOP - 8) / ROW);
    }

    /** The panel in dialog coordinates, w by h. */
    void draw(Graphics g, int w, int h) {
        PriviRio_Sprites.drawWindow(g, 0, 0, w, h, true);
        promptText(g, "Sự Kiện Halloween 2026", w / 2, 5, 11F);
        mFont.drawString(mFont.bold, g, "x", w - 11, 5, 2, -1, -16777216);
        // With w = 300 each tab is 56 wide, starting at 8 + 56t and drawn 2 narrower to leave a
        // gap; hits uses the same tw for its tab zones.
        int tw = (w - 16) / TABS.length;
        for (int t = 0; t < TABS.length; t++) {
            PriviRio_Sprites.drawBox(g, 8 + t * tw, 28, tw - 2, 30, t == tab ? 7 : -2);
            String[] l = mFont.splitLines(mFont.defaultFont, TABS[t], tw - 4);
            // Tab names longer than two wrapped lines are cut off.
            for (int i = 0; i < l.length && i < 2; i++)
                mFont.drawString(mFont.defaultFont, g, l[i], 8 + t * tw + tw / 2, 30 + i * 12, 2, t == tab ? -188 : -1, -16777216);
        }
        // The recipe tab has no list, so the rows and the counter below are skipped.
        if (tab == 0) {
            drawRecipe(g, w, h);
            return;
        }
        int n = visibleRows(h);
        for (int i = 0; i < n && scroll + i < rows(); i++) drawRow(g, scroll + i, 12, TOP + i * ROW, w - 24);
        if (rows() == 0) promptText(g, "Server chưa cung cấp mục này.", w / 2, TOP + 20, 9F);
        // The counter shows only when rows overflow the view: scroll 3 with 4 visible of 10 reads
        // "4-7/10".
        if (rows() > n) mFont.drawString(mFont.defaultFont, g, (scroll + 1) + "-" + Math.min(rows(), scroll + n) + "/" + rows(), w - 12, h - 16, 1, -1, -16777216);
    }

    private void drawRecipe(Graphics g, int w, int h) {
        // Six equal columns: four ingredients, the silver price, and the random candy; with w =
        // 300, sw is 46 and column i centres at 35 + 46i.
        int sw = (w - 24) / 6;
        for (int i = 0; i < 4; i++) {
            int x = 12 + sw / 2 + i * sw;
            int id = panel.studioItem(i);
            ItemTemplate t = new Item(id).getItemTemplate();
            PriviRio_Sprites.drawSlot(g, x - 15, 68, 30, false);
            PriviRio_Sprites.drawItemIcon(g, t == null ? 0 : t.idIcon, t == null ? "#" + id : t.name, x, 83);
            mFont.drawString(mFont.defaultFont, g, "x" + panel.studioAmount(i), x, 100, 2, -1, -16777216);
            long have = panel.count(id);
            // The owned count turns green once it covers the amount the recipe needs, red
            // otherwise; the silver column below does the same against the character's silver.
            mFont.drawString(mFont.defaultFont, g, "(" + have + ")", x, 113, 2, have >= panel.studioAmount(i) ? 0xff80ff70 : 0xffff6666, -16777216);
        }
        int x = 12 + sw / 2 + 4 * sw;
        PriviRio_Sprites.drawCurrency(g, 0, x - 7, 76);
        mFont.drawString(mFont.defaultFont, g, rewardAmount(panel.studioSilver()), x, 100, 2, -1, -16777216);
        mFont.drawString(mFont.defaultFont, g, "(" + rewardAmount(Char.gI().bac) + ")", x, 113, 2,
                Char.gI().bac >= panel.studioSilver() ? 0xff80ff70 : 0xffff6666, -16777216);
        x = 12 + sw / 2 + 5 * sw;
        PriviRio_Sprites.drawSlot(g, x - 15, 68, 30, true);
        mFont.drawString(mFont.bold, g, "?", x, 76, 2, -188, -16777216);
        mFont.drawString(mFont.defaultFont, g, "Kẹo ngẫu nhiên", x, 100, 2, -1, -16777216);
        // The button's look and label follow studioReady, but its zone (2000) in hits is added
        // either way.
        promptRegion(g, panel.studioReady() ? "tab_active" : "tab_idle", w / 2 - 40, 132, 80, 22);
        promptText(g, panel.studioReady() ? "Làm kẹo" : "Không đủ", w / 2, 137, 9F);
    }

    private void drawRow(Graphics g, int row, int x, int y, int w) {
        // Each row box is ROW - 3 high, leaving a 3-pixel gap that hits keeps as well.
        PriviRio_Sprites.drawBox(g, x, y, w, ROW - 3, -2);
        mFont.drawString(mFont.defaultFont, g, rowText(row), x + 6, y + 5, 0, -1, -16777216);
    }

    private String rowText(int row) {
        if (tab == 1) {
            JsonValue r = exchange.get(row);
            return r.getString("name", "#" + r.getInt("id")) + " - " + rewardAmount(r.getLong("silverCost", 0L)) + " bạc";
        }
        if (tab == 3) return guideLines(panel.width - 24)[row];
        // Tabs 2 and 4 both list the menu choices after its title; only tab 2 counts chests in
        // rows, so the chest branch is reached only there.
        String[] c = panel.choices();
        if (row < c.length - 1) return c[row + 1];
        return "Rương: " + chests.get(row - Math.max(0, c.length - 1)).getString("name", "") + "  (xem)";
    }

    /** The zones of the panel: close, the tabs, then the craft button or the rows on view. */
    Vector hits() {
        Vector v = new Vector();
        int w = panel.width, h = panel.height;
        // The close zone covers the top-right 22 by 24 pixels where draw puts the "x".
        v.addElement(new PriviRio_Action(2499, w - 22, 0, w, 24, null, panel));
        int tw = (w - 16) / TABS.length;
        for (int t = 0; t < TABS.length; t++) v.addElement(new PriviRio_Action(2400 + t, 8 + t * tw, 28, 8 + (t + 1) * tw, 58, null, panel));
        if (tab == 0) {
            v.addElement(new PriviRio_Action(2000, w / 2 - 40, 132, w / 2 + 40, 154, null, panel));
            return v;
        }
        int choices = Math.max(0, panel.choices().length - 1);
        // Same bounds as the row loop in draw, so only rows on view get zones; guide lines in tab
        // 3 get none.
        for (int i = 0; i < visibleRows(h) && scroll + i < rows(); i++) {
            int row = scroll + i, id;
            if (tab == 1) id = 2500 + row;
            else if (tab == 3) continue;
            else id = row < choices ? 2200 + row : 2300 + row - choices;
            v.addElement(new PriviRio_Action(id, 12, TOP + i * ROW, w - 12, TOP + i * ROW + ROW - 3, null, panel));
        }
        return v;
    }

    /** A tab zone selects its tab. */
    boolean select(int id) {
        if (id < 2400 || id >= 2400 + TABS.length) return false;
        tab = id - 2400;
        // Reset so a new tab never opens scrolled past its own last row.
        scroll = 0;
        return true;
    }

    /** An exchange row opens its prompt, a chest row its information. */
    boolean rewardAction(int id) {
        MainScreen screen = DataCenter.gI().currentScreen;
        // Ids come from hits: 2500 + row for exchange rows and 2300 + chest index for chests; the
        // bounds checks drop ids whose list is absent or has shrunk since a new setRewards.
        if (id >= 2500 && exchange != null && id < 2500 + exchange.size) {
            screen.showDialog(new HalloweenExchangePrompt(panel, exchange.get(id - 2500)));
            return true;
        }
        if (id >= 2300 && chests != null && id < 2300 + chests.size) {
            screen.showDialog(new HalloweenChestInfo(panel, chests.get(id - 2300).getString("info", "")));
            return true;
        }
        return false;
    }

    /** Scrolls the rows of the tab by delta; false when they do not move. */
    boolean scrollRewards(int delta) {
        // Clamped to 0 through rows minus visible rows: 10 rows with 4 visible allow 0 to 6, so
        // scroll 5 plus 3 gives 6; when every row fits, the upper bound is negative and the result
        // is 0.
        int next = Math.max(0, Math.min(rows() - visibleRows(panel.height), scroll + delta));
        // Returning false when nothing moved tells the caller the list is at its edge.
        if (next == scroll || next < 0) return false;
        scroll = next;
        return true;
    }
}
