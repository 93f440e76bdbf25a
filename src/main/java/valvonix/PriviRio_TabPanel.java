/*
 * A window with a title frame or, with two or more captions, a strip of tabs along its top
 * (PriviRio_TabPanelHori), each tab owning the buttons added to it. Content starts at
 * getContentY. Its touch areas are the buttons, then the tab strip (with one tab, the title bar),
 * so a button on the strip's row, such as a close X, takes its taps. A tap on a tab selects it; action 0 on the last tab closes the window. It also
 * gives its subclasses the bag's drawing and popups: clipped grids, item slots, currency icons, an
 * item's details with its action rows (use, sort, drop: commands 30000 + row, whose menu carries
 * the item's slot as id and its array type as param), labels and popup menus.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_TabPanel extends PriviRio_Screen {
    public static final String[] ITEM_ACTIONS = { "Sử dụng", "Sắp xếp", "Vứt bỏ" };
    public boolean frameActive = true;
    public int tabLayout;
    public PriviRio_MenuData tabMenu = new PriviRio_MenuData(-1000, new String[] { "" });
    public PriviRio_TabPanelHori tabStrip;
    private int contentY = 26;
    /** The tab gap while the tabs wait for the window's size, else -1. */
    private int pendingTabGap = -1;

    public PriviRio_TabPanel(MainScreen screen) {
        super(screen);
    }

    public void initSize(int w, int h) {
        setSize(w, h);
    }

    /**
     * Sets the captions; with two or more a tab strip of tabWidth-wide tabs is built and the
     * content moves below it.
     */
    public void setTabs(PriviRio_MenuData menu, int contentHeight, int tabWidth, int gap) {
        this.tabMenu = menu;
        if (this.width == 0) {
            // Set before the window's size: setSize lays the tabs out.
            this.pendingTabGap = gap;
            return;
        }
        if (menu.captions.length > 1) {
            // The strip draws and takes taps in its 40-unit row from y 10; its content box starts
            // under that row (top + 2) and ends 4 units above the window's bottom.
            int top = 46;
            this.tabStrip = new PriviRio_TabPanelHori(menu, this.width, 0, top / 2, gap, this.height - top + 24, 0, this);
            this.contentY = top + 4;
        } else {
            this.tabStrip = null;
            this.contentY = 26;
        }
    }

    /**
     * Sizes and centres the window. A size given after the tabs is the box under their row (the
     * window grows by the row), and the window gets a close X in its top-right corner.
     */
    @Override
    public void setSize(int w, int h) {
        if (this.pendingTabGap < 0) {
            super.setSize(w, h);
            return;
        }
        int gap = this.pendingTabGap;
        this.pendingTabGap = -1;
        super.setSize(w, h + (this.tabMenu.captions.length > 1 ? 50 : 26));
        setTabs(this.tabMenu, 0, 0, gap);
        addButton(w - 18, 4, "", this, -7, 52);
    }

    public int getContentY() {
        return this.contentY;
    }

    public int getTabIndex() {
        return this.tabMenu.selected;
    }

    public int getLastTabIndex() {
        return this.tabMenu.captions.length - 1;
    }

    public void selectTab(int index) {
        if (index < 0 || index > getLastTabIndex()) return;
        this.popup = null;
        if (this.tabStrip != null) this.tabStrip.selectTab(index);
        else this.tabMenu.selected = index;
    }

    public PriviRio_Button addButton(int x, int y, String text, PriviRio_Layer listener, int id, int style) {
        PriviRio_Button b = new PriviRio_Button(x, y, 0, 0, text, listener, id, style);
        addComponent(b);
        return b;
    }

    public PriviRio_Button createButton(int x, int y, String text, PriviRio_Layer listener, int id, int style) {
        return new PriviRio_Button(x, y, 0, 0, text, listener, id, style);
    }

    /**
     * A combo box of menu's captions showing at most rows of them when open.
     */
    public PriviRio_ComboBox createComboBox(int x, int y, int w, int rows, PriviRio_MenuData menu, PriviRio_Listener listener, int style) {
        return new PriviRio_ComboBox(x, y, w, rows, menu, listener);
    }

    public PriviRio_RadioButton createRadioButton(int x, int y, String text, PriviRio_Listener listener, PriviRio_RadioGroup group) {
        return new PriviRio_RadioButton(x, y, text, listener, group);
    }

    /**
     * A number from 0 to max labelled with option's caption.
     */
    public PriviRio_OptionBox createOptionBox(int x, int y, int w, int max, PriviRio_MenuItem option, PriviRio_Listener listener, int style) {
        return new PriviRio_OptionBox(x, y, w, max, option, listener);
    }

    public void addComponent(PriviRio_Control c, int tab) {
        addToTab(c, tab);
    }

    /**
     * The control shows only while that tab is selected.
     */
    public void addToTab(PriviRio_Control c, int tab) {
        if (this.tabStrip != null) {
            this.tabStrip.addItem(c, tab);
            this.tabStrip.selectTab(getTabIndex());
        } else {
            addComponent(c);
        }
    }

    @Override
    public Vector getActions() {
        Vector v = super.getActions();
        if (this.tabStrip != null) v.addElement(this.tabStrip.buildCommand());
        else v.addElement(new PriviRio_Action(this.tabMenu.id, 0, 0, this.width, this.contentY, null, this));
        return v;
    }

    @Override
    public void onAction(PriviRio_Action e, int x, int y) {
        if (e.id == this.tabMenu.id && this.tabStrip != null && e.sourceList != null) {
            if (e.sourceList.selectedIndex >= 0) selectTab(e.sourceList.selectedIndex);
            return;
        }
        if (barTapped(e)) {
            return;
        }
        if (e.id == -7 || e.id == 0 && getTabIndex() == getLastTabIndex()) {
            close();
            return;
        }
        super.onAction(e, x, y);
    }

    @Override
    public void update() {
        super.update();
        beastDetailsArrived();
        if (this.tabStrip != null) this.tabStrip.update();
    }

    /**
     * The frame of the window at x, y (screen units) with its caption in the title bar (align 0
     * left, 2 centred); an active frame has a lighter title bar.
     */
    public void paintFrame(Graphics g, int x, int y, int w, int h, String caption, byte capAlign, boolean active) {
        PriviRio_Sprites.drawWindow(g, x, y, w, h, active);
        if (caption != null)
            mFont.drawString(mFont.bold, g, caption, capAlign == 2 ? x + w / 2 : x + 10, y + 4, capAlign == 2 ? 2 : 0, -1, -16777216);
    }

    /**
     * A row or section background at x, y (in the current origin): style and the sprite ids of
     * its corner and edge, then the border and inset widths.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int style, int corner, int edge, int border, int inset) {
        PriviRio_Sprites.drawBox(g, x, y, w, h, style);
    }

    @Override
    public void paint(Graphics g) {
        if (this.tabStrip != null) {
            PriviRio_Sprites.drawWindow(g, this.cx, this.cy, this.width, this.height, this.frameActive);
            this.tabStrip.paint(g, -11);
        } else {
            paintFrame(g, this.cx, this.cy, this.width, this.height, this.tabMenu.captions[0], (byte) 2, this.frameActive);
        }
    }

    public void translateTo(Graphics g, int x, int y) {
        g.translateX = x;
        g.translateY = y;
    }

    /**
     * Clips to the grid's viewport and moves the origin to its first cell, scrolled.
     */
    public void beginGrid(Graphics g, PriviRio_ScrollList grid) {
        grid.beginScrolled(g, this.cx, this.cy, grid.width, grid.height);
    }

    public void endGrid(Graphics g) {
        resetClip(g);
    }

    /**
     * One 32-unit bag cell at x, y (see PriviRio_ItemSlot).
     */
    public void paintItemSlot(Graphics g, int x, int y, Item item, boolean selected) {
        PriviRio_ItemSlot.paintItem(g, x, y, item, selected);
    }

    /**
     * Currency icon of the given type (0 silver, 1 locked silver, 2 gold, 3 locked gold) at x,
     * vertically centred on y, with text after it.
     */
    public void paintCurrencyIcon(Graphics g, int x, int y, String text, byte type) {
        PriviRio_Sprites.drawCurrency(g, type, x + 4, y - 7);
        if (text != null && text.length() > 0)
            mFont.drawString(mFont.defaultFont, g, text, x + 22, y - 8, 0, -1, -16777216);
    }

    /**
     * The item's details beside the tapped cell, with its action rows; a bag item's rows send
     * 30000 + row to this window.
     */
    public PriviRio_Popup showItemInfo(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        if (item == null) return this.popup;
        String[] header = PriviRio_ItemSlot.describe(item);
        boolean beast = ViThuSalvage.isBeast(item);
        if (beast) header = beastHeader(e, listener, item, header);
        String[] names = beast ? BEAST_ACTIONS : ITEM_ACTIONS;
        short[] ids = new short[names.length];
        for (int i = 0; i < ids.length; i++) ids[i] = (short) (30000 + i);
        PriviRio_MenuData menu = new PriviRio_MenuData(item.index, ids, names);
        menu.param = item.TYPE_TEMP;
        int x = e.x + 12, y = e.y - 10;
        PriviRio_PopupMenu m = new PriviRio_PopupMenu(this, listener, x, y, menu, header);
        m.headerColors = new int[] { -2560 };
        m.fitInto(this.width, this.height);
        return m;
    }

    public PriviRio_Popup showLabel(String text, PriviRio_Listener listener, int x, int y, int height) {
        PriviRio_Popup p = new PriviRio_Popup(this, text, x, y, Math.max(60, PriviRio_Widget.textWidth(text) + 12));
        p.height = Math.max(p.height, Math.min(height, 30));
        return p;
    }

    public PriviRio_PopupMenu createPopupMenu(PriviRio_Listener listener, int x, int y, PriviRio_MenuData menu) {
        PriviRio_PopupMenu m = new PriviRio_PopupMenu(this, listener, x, y, menu, null);
        m.fitInto(this.width, this.height);
        return m;
    }

    // ---- beast items in the bag ----

    /** A beast item's rows: the usual ones and salvage (30003, "Phân giải"). */
    public static final String[] BEAST_ACTIONS = { "Sử dụng", "Sắp xếp", "Vứt bỏ", "Phân giải" };
    public static final int SALVAGE = 30003;
    private PriviRio_Action beastAction;
    private PriviRio_Listener beastListener;
    private Item beastItem;
    private int beastNonce;
    private boolean beastShown;

    /**
     * The details of a beast item under its usual lines once the server sent them (-118 type 8
     * for this slot and request); otherwise they are asked for (-118 103) and the popup is shown
     * again when they come.
     */
    private String[] beastHeader(PriviRio_Action e, PriviRio_Listener listener, Item item, String[] header) {
        ViThuBagDetails d = Char.gI().bagBeastDetails;
        int type = item.id - ViThuBagDetails.FIRST_ITEM;
        if (item == beastItem && d != null && d.matches(Char.gI().idEntity, type, item.index, beastNonce)) {
            beastShown = true;
            String[] lines = d.lines();
            String[] out = java.util.Arrays.copyOf(header, header.length + lines.length + 1);
            out[header.length] = "Sao: " + d.displayStars();
            System.arraycopy(lines, 0, out, header.length + 1, lines.length);
            return out;
        }
        beastAction = e;
        beastListener = listener;
        beastItem = item;
        beastShown = false;
        beastNonce = ViThuBagDetails.newNonce();
        ViThuBagDetails.request(type, item.index, beastNonce);
        return header;
    }

    private void beastDetailsArrived() {
        ViThuBagDetails d = Char.gI().bagBeastDetails;
        if (beastItem != null && !beastShown && this.popup instanceof PriviRio_PopupMenu && d != null
                && d.matches(Char.gI().idEntity, beastItem.id - ViThuBagDetails.FIRST_ITEM, beastItem.index, beastNonce)) {
            this.popup = showItemInfo(beastAction, beastListener, beastItem);
        }
    }

    /** The salvage row of a bag item's popup asks the server for a quote (-118 107); true when it was that row. */
    public boolean beastCommand(int cmd, Object arg) {
        if (cmd != SALVAGE || !(arg instanceof PriviRio_MenuData)) return false;
        int slot = ((PriviRio_MenuData) arg).id;
        Item[] bag = Char.gI().arrItemBag;
        if (slot >= 0 && slot < bag.length) ViThuSalvage.begin(bag[slot]);
        this.popup = null;
        return true;
    }

    // ---- list windows: content height, list painting, bottom bar ----

    /** Height of the content below the tabs or title. */
    public int getContentHeight() {
        return this.height - this.contentY - 4;
    }

    /** Ends a clipped list paint: the clip is the screen again and the origin the window's corner. */
    public void endList(Graphics g) {
        resetClip(g);
        translateTo(g, this.cx, this.cy);
    }

    /**
     * A switch on the window's bottom row, offset units right of x and w wide, showing the
     * selected caption of menu; a tap selects the next caption and sends menu.id to listener.
     */
    public PriviRio_Button addBottomBar(int x, int offset, int w, int style, PriviRio_MenuData menu, PriviRio_Listener listener, int selected) {
        menu.selected = selected;
        PriviRio_Button bar = addButton(x + offset, this.height - 26, menu.captions[selected], this, menu.id, style);
        bar.setSize(w, 20);
        bar.command = menu;
        bar.barListener = listener;
        return bar;
    }

    private boolean barTapped(PriviRio_Action e) {
        if (!(e.tag instanceof PriviRio_Button) || ((PriviRio_Button) e.tag).command == null) {
            return false;
        }
        PriviRio_Button bar = (PriviRio_Button) e.tag;
        bar.command.selected = (bar.command.selected + 1) % bar.command.captions.length;
        bar.text = bar.command.captions[bar.command.selected];
        bar.barListener.perform(bar.command.id, bar.command, this);
        return true;
    }
}
