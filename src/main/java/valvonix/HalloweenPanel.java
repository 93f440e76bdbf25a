/*
 * Builds a Halloween event dialog from a binary server record and turns clicks into outgoing
 * messages of type 53 with sub-command 30001. read validates the stream and constructs the panel.
 * Whenever a HalloweenStudio exists, the panel hands it drawing, hit zones and part of the click
 * handling. Otherwise it draws its own tab strip, ingredient recipe and server menu choices. Bag
 * counts and silver are re-read from Char.gI() on every call, and the sent flag allows one request
 * per panel.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class HalloweenPanel extends PriviRio_Dialog {
    /**
     * Tab captions. Their count sets both the tab width and the hit-zone ids 2100..2104, and index
     * 0 is the crafting tab.
     */
    private static final String[] TABS = HalloweenStudio.TABS;
    /**
     * Parallel four-entry arrays from the stream: ids[i] needs amounts[i] units for one craft.
     */
    private final int[] ids;
    private final int[] amounts;
    private final int[] candies;
    /**
     * Silver cost of one craft, compared against Char.gI().bac; read guarantees it is not
     * negative.
     */
    private final long silver;
    /**
     * Selected tab: 0..4 from the tab strip, or zone.id - 2400 when the studio accepts a selection.
     */
    private int tab;
    private HalloweenStudio studio;
    /**
     * Set only after a message went out without an IOException; it then blocks further choice
     * sends, crafts and submits.
     */
    private boolean sent;
    /**
     * Comma-separated rows supplied by setMenu. group() picks a row, and that row's first field is
     * never shown as a choice.
     */
    private String[] serverMenu = new String[0];
    private mImage randomCandy;
    private final PriviRio_Button craft;

    public void setMenu(String[] menu) {
        serverMenu = menu;
    }

    /**
     * Stream layout: an int and a byte that must match, then four (unsigned short id, int
     * quantity) pairs, a long silver cost, four unsigned shorts, an optional UTF rewards text and
     * an optional tab byte. A trailing byte of 3 opens tab 3 and asks the studio to select 2403.
     */
    public static HalloweenPanel read(MainScreen screen, DataInputStream data) throws IOException {
        // format magic followed by format version
        if (data.readInt() != 1213681713 || data.readUnsignedByte() != 1) {
            throw new IOException("Invalid Halloween panel");
        }
        int[] items = new int[4];
        int[] qty = new int[4];
        int[] candies = new int[4];
        // readUnsignedShort yields 0..65535, so the Short.MAX_VALUE test rejects ids above 32767;
        // each quantity must be at least 1.
        for (int i = 0; i < 4; i++) {
            items[i] = data.readUnsignedShort();
            qty[i] = data.readInt();
            if (qty[i] < 1 || items[i] > Short.MAX_VALUE)
                throw new IOException("Invalid ingredient");
        }
        long silver = data.readLong();
        if (silver < 0)
            throw new IOException("Invalid cost");
        for (int i = 0; i < 4; i++) {
            candies[i] = data.readUnsignedShort();
            if (candies[i] > Short.MAX_VALUE)
                throw new IOException("Invalid candy");
        }
        HalloweenPanel panel = new HalloweenPanel(screen, items, qty, candies, silver);
        // The rewards text and tab byte are optional and are read only while available() reports
        // more bytes.
        if (data.available() > 0)
            panel.studio.setRewards(new Reader(data).readUTF());
        if (data.available() > 0 && data.readUnsignedByte() == 3) {
            panel.tab = 3;
            panel.studio.select(2403);
        }
        return panel;
    }

    private HalloweenPanel(MainScreen screen, int[] items, int[] qty, int[] candies, long silver) {
        this.screen = screen;
        ids = items;
        amounts = qty;
        this.candies = candies;
        this.silver = silver;
        // Fits a 640x360 design into the screen minus margins of 20 and 24, with the scale capped
        // at .726. For a 900x400 screen, min(.726, 1.375, 1.044) = .726, giving a 465x261 dialog.
        float scale = Math.min(.726F,
                Math.min((DataCenter.gI().widthScreen - 20) / 640F, (DataCenter.gI().heightScreen - 24) / 360F));
        setSize(Math.round(640 * scale), Math.round(360 * scale));
        center();
        studio = new HalloweenStudio(this);
        byte[] b = Gdx.files.internal("ui/halloween_random_candy.png").readBytes();
        randomCandy = mImage.createImage(b, 0, b.length);
        // Button id 2000 is the one onTouch treats as the craft request on tab 0.
        craft = addButton(width / 2 - 37, 135, "Làm kẹo", this, 2000, 7);
    }

    /**
     * Maps the tab to a serverMenu row index, which onTouch also sends as the group byte. Tab 1
     * searches for the row with the gift-exchange prefix and returns -1 if there is none. Tabs 2,
     * 3 and 4 use rows 2, 3 and 5, and tab 0 uses row 0.
     */
    private int group() {
        if (tab == 1) {
            for (int i = 0; i < serverMenu.length; i++) {
                if (serverMenu[i].startsWith("Đổi quà,"))
                    return i;
            }
            return -1;
        }
        return tab == 2 ? 2 : tab == 3 ? 3 : tab == 4 ? 5 : 0;
    }

    /**
     * Returns an empty array when the row index is -1 or past the menu, so draw and touchZones
     * then add no choices.
     */
    String[] choices() {
        int g = group();
        return g >= 0 && g < serverMenu.length ? Utils.split(serverMenu[g], ",") : new String[0];
    }

    /**
     * Sums the stack amounts of every bag item with this id into a long, and returns 0 when the
     * bag array is null.
     */
    long count(int id) {
        long c = 0;
        if (Char.gI().arrItemBag != null)
            for (Item x : Char.gI().arrItemBag)
                if (x != null && x.id == id)
                    c += x.getAmount();
        return c;
    }

    /**
     * Checks resources for a single craft only; submit does its own check scaled by the batch
     * size.
     */
    private boolean enough() {
        if (Char.gI().bac < silver)
            return false;
        for (int i = 0; i < 4; i++)
            if (count(ids[i]) < amounts[i])
                return false;
        return true;
    }

    private void text(Graphics g, String s, int x, int y, int mode, int color) {
        mFont.drawString(mFont.defaultFont, g, s, x, y, mode, 0xff000000 | color);
    }

    private String name(int id) {
        ItemTemplate t = new Item(id).getItemTemplate();
        return t == null ? "#" + id : t.name;
    }

    /**
     * Draws slot frame 53 offset 14 pixels up and left, then the item icon anchored at the point
     * itself. A missing template leaves only the frame.
     */
    private void icon(Graphics g, int id, int x, int y) {
        PriviRio_Sprites.drawIcon(g, 53, 0, x - 14, y - 14, 0);
        ItemTemplate t = new Item(id).getItemTemplate();
        if (t != null)
            PriviRio_Sprites.drawIcon(g, t.idIcon, 0, x, y, 3);
    }

    int studioItem(int i) {
        return ids[i];
    }

    int studioAmount(int i) {
        return amounts[i];
    }

    long studioSilver() {
        return silver;
    }

    boolean studioReady() {
        return enough();
    }

    @Override
    public void paint(Graphics g) {
        // While a studio exists, it draws the whole panel and the craft button stays hidden.
        if (studio != null) {
            craft.hidden = true;
            studio.draw(g, width, height);
            return;
        }
        drawFrame(g, cx, cy, width, height, "Sự Kiện Halloween 2026", (byte) 2, false);
        // Splits the inner width evenly, the same split touchZones uses for tab zones. For width
        // 465, (465 - 16) / 5 = 89 pixels per tab.
        int tw = (width - 16) / TABS.length;
        UiArtPanels.drawBox(g, 24, 0, 8 + tab * tw, 29, tw, 29, 20, 20);
        UiArtPanels.drawBox(g, 60, 0, 8, 29, width - 16, 29, 20, 20);
        for (int t = 0; t < TABS.length; t++) {
            int x = 8 + t * tw;
            String[] l = mFont.splitLines(mFont.defaultFont, TABS[t], tw - 3);
            // A caption shows at most two wrapped lines; the selected tab gets a different fill
            // colour.
            for (int i = 0; i < l.length && i < 2; i++)
                mFont.drawString(mFont.defaultFont, g, l[i], x + tw / 2, 34 + i * 12, 2, t == tab ? -188 : -1,
                        -11184811);
        }
        craft.hidden = tab != 0;
        if (tab != 0) {
            String[] c = choices();
            // Lays out choices from index 1, two per row, 30 pixels apart. Choice 3 lands in
            // column 0, row 1, at y 102.
            for (int i = 1; i < c.length; i++) {
                int col = (i - 1) % 2, row = (i - 1) / 2;
                int x = 16 + col * (width - 32) / 2;
                UiArtPanels.drawBox(g, 60, 0, x, 72 + row * 30, (width - 40) / 2, 26, 20, 20);
                text(g, c[i], x + (width - 40) / 4, 78 + row * 30, 2, 0xffffff);
            }
            if (c.length < 2)
                text(g, "Server chưa cung cấp mục này.", width / 2, 95, 2, 0xffffff);
            return;
        }
        // Six equal slots hold four ingredients, then silver, then the result. For width 465, sw
        // is 73 and the silver slot centre is 12 + 36 + 292 = 340.
        int sw = (width - 24) / 6;
        for (int i = 0; i < 4; i++) {
            int cx = 12 + sw / 2 + i * sw;
            icon(g, ids[i], cx, 85);
            text(g, "" + amounts[i], cx + 13, 89, 1, 0xffffff);
            // The owned count turns green once it covers one craft's amount and red otherwise.
            text(g, "(" + count(ids[i]) + ")", cx, 108, 2,
                    count(ids[i]) >= amounts[i] ? 0x80ff70 : 0xff6666);
            text(g, "+", cx + sw / 2, 82, 2, 0xffe0a0);
        }
        int silverX = 12 + sw / 2 + 4 * sw;
        icon(g, 163, silverX, 85);
        text(g, "" + silver, silverX + 13, 89, 1, 0xffffff);
        text(g, "(" + Char.gI().bac + ")", silverX, 108, 2, Char.gI().bac >= silver ? 0x80ff70 : 0xff6666);
        text(g, "=", silverX + sw / 2, 82, 2, 0xffdb65);
        int cx = 12 + sw / 2 + 5 * sw;
        PriviRio_Sprites.drawIcon(g, 53, 0, cx - 14, 71, 0);
        if (randomCandy != null)
            g.drawRegion(randomCandy, 0, 0, randomCandy.width, randomCandy.height, 0, cx, 85, 52, 52, 3);
        text(g, "(khóa)", cx, 108, 2, 0x80ff70);
        // Lists every ingredient and the silver cost. The wrapped lines are bottom-aligned so the
        // last one ends 12 pixels above the dialog's bottom edge.
        String text = "Lưu ý: Làm kẹo ngẫu nhiên: ";
        for (int i = 0; i < 4; i++)
            text += amounts[i] + " " + name(ids[i]) + " + ";
        text += silver + " bạc.";
        String[] nl = mFont.splitLines(mFont.defaultFont, text, width - 24);
        int ny = height - 12 - nl.length * 13;
        for (String x : nl) {
            text(g, x, 12, ny, 0, 0xffffff);
            ny += 13;
        }
    }

    @Override
    public void refresh() {
        // Once sent is set, it overrides the sufficiency caption.
        craft.text = sent ? "Đã gửi" : enough() ? "Làm kẹo" : "Không đủ";
    }

    @Override
    public Vector touchZones() {
        if (studio != null)
            return studio.hits();
        Vector v = super.touchZones();
        int w = (width - 16) / TABS.length;
        for (int i = 0; i < TABS.length; i++)
            v.addElement(new PriviRio_Action(2100 + i, 8 + i * w, 29, 8 + (i + 1) * w, 60, null,
                    this));
        if (tab != 0) {
            String[] c = choices();
            for (int i = 1; i < c.length; i++) {
                int x = 16 + (i - 1) % 2 * (width - 32) / 2, y = 72 + (i - 1) / 2 * 30;
                v.addElement(
                        new PriviRio_Action(2200 + i - 1, x, y, x + (width - 40) / 2, y + 26,
                                null, this));
            }
        }
        return v;
    }

    @Override
    public void onTouch(PriviRio_Action zone, int x, int y) {
        if (zone.id == 2499) {
            close();
            return;
        }
        if (studio != null && studio.rewardAction(zone.id))
            return;
        // Sends the group and a zero-based choice index: c[1] has zone 2200 and sends 0. The panel
        // closes only after a successful send.
        if (zone.id >= 2200 && zone.id < 2300 && !sent) {
            int g = group();
            if (g < 0)
                return;
            try {
                Message send = new Message(MessageDispatcher.EVENT);
                send.writeShort(MessageDispatcher.HALLOWEEN);
                send.writeByte(g);
                send.writeByte(zone.id - 2200);
                send.send();
                sent = true;
                close();
            } catch (IOException e) {
                Utils.println(e);
            }
            return;
        }
        if (studio != null && studio.select(zone.id)) {
            tab = zone.id - 2400;
            return;
        }
        if (zone.id >= 2100 && zone.id < 2100 + TABS.length) {
            tab = zone.id - 2100;
            craft.hidden = tab != 0;
            return;
        }
        if (zone.id == 2000 && tab == 0 && !sent) {
            screen.showDialog(new HalloweenCraftPrompt(screen, this));
            return;
        }
    }

    public boolean scrollRewards(int delta) {
        return studio != null && studio.scrollRewards(delta);
    }

    /**
     * Validates a batch of n crafts, 1..1000, then sends group 0, choice 0 and n, without closing
     * the panel. Returns true only when the message went out.
     */
    public boolean submit(int n) {
        if (sent)
            return false;
        if (n < 1 || n > 1000)
            return false;
        // Dividing bac by silver avoids multiplying n by silver: with silver 50 and bac 120, 120 /
        // 50 = 2, so n = 3 is refused. A silver cost of 0 skips the check and the division.
        if (silver > 0 && Char.gI().bac / silver < n) {
            GameSrc.gI().showMessage("Không đủ bạc không khóa.", -39322);
            return false;
        }
        for (int i = 0; i < 4; i++)
            if (count(ids[i]) < (long) amounts[i] * n) {
                GameSrc.gI().showMessage("Không đủ nguyên liệu.", -39322);
                return false;
            }
        try {
            Message send = new Message(MessageDispatcher.EVENT);
            send.writeShort(MessageDispatcher.HALLOWEEN);
            send.writeByte(0);
            send.writeByte(0);
            send.writeInt(n);
            send.send();
            sent = true;
            return true;
        } catch (IOException e) {
            Utils.println(e);
            return false;
        }
    }

    @Override
    public void onCommand(int id, Object data) {
    }

    @Override
    public void onCommandFrom(int id, Object data, PriviRio_ActionSource sender) {
    }
}
