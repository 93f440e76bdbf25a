/*
 * A bag window whose first tabs hold slots that bag items are picked into: the smith's item merge,
 * stone merge, split and exchange panels. The captions given are its tabs; a trailing bag caption
 * is dropped, as the bag panel always adds the bag as the last tab. On the bag tab a tap on an item
 * offers "Chọn", which moves it out of the bag into the panel's first free slot (PUT); a slot's
 * menu offers "Bỏ ra", which puts it back into its bag slot (TAKE_OUT). returnItems hands back
 * everything when the window closes. It also answers to two member names the panels use for the
 * window's own.
 */
package valvonix;

import com.weltarex.model.Caption;

public class PriviRio_ItemPickerPanel extends PriviRio_BagPanel {
    public static final int PUT = 20100, TAKE_OUT = 20101;

    public PriviRio_ItemPickerPanel(MainScreen screen, String[] tabs) {
        super(screen, withoutBag(tabs));
    }

    /** The bag window, 90 units taller: the slot tabs hold 160-unit grids under the tab strip. */
    @Override
    public void initSize(int w, int h) {
        super.initSize(w, h + 90);
    }

    private static String[] withoutBag(String[] tabs) {
        if (tabs == null || tabs.length == 0) return null;
        String last = tabs[tabs.length - 1];
        if (tabs.length > 1 && (last.equals(Caption.bagTitle) || last.equals(Caption.bagTabTitle)))
            return java.util.Arrays.copyOf(tabs, tabs.length - 1);
        return tabs;
    }

    /*
     * The panels name these members of the window: contentTop and currentTab
     * (getContentY, getTabIndex), and the split refills its bag list in reloadBagItems (refreshBag).
     */
    @Override
    public void refreshBag() {
        reloadBagItems();
    }

    public void reloadBagItems() {
        super.refreshBag();
    }

    public int contentTop() {
        return getContentY();
    }

    public int currentTab() {
        return getTabIndex();
    }

    /**
     * A tab change goes through onTabChanged, which panels extend (a split waiting for a choice
     * drops its item); an index past the last tab shows the last (the bag).
     */
    @Override
    public void selectTab(int index) {
        if (index != getTabIndex()) onTabChanged(index);
        else super.selectTab(index);
    }

    public void onTabChanged(int index) {
        super.selectTab(Math.min(index, getLastTabIndex()));
    }

    /** Closes the open menu and clears the bag's selection; panels also clear the slot group. */
    public void resetSelection(int group) {
        this.popup = null;
        setSelectedSlot(-1);
    }

    /** Hands back what the panel holds; panels put their slotted items back into the bag. */
    public void returnItems() {
        this.popup = null;
    }

    /**
     * The window and, on the bag tab, the bag; then the origin moves to the window's corner, where
     * the panels draw their own tabs.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        translateTo(g, this.cx, this.cy);
    }

    /** A 32-unit cell with a caption under it (none when empty). */
    public void paintItemSlot(Graphics g, int x, int y, Item item, boolean selected, String caption) {
        paintItemSlot(g, x, y, item, selected);
        if (caption != null && caption.length() > 0)
            mFont.drawString(mFont.smallFont, g, caption, x + 16, y + 33, 2, -1, -16777216);
    }

    /** On the bag tab a bag item's details come with "Chọn", which picks it into the panel. */
    @Override
    public PriviRio_Popup showItemInfo(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        if (getLastTabIndex() <= 0) return super.showItemInfo(e, listener, item);
        return itemMenu(e, item, PUT, "Chọn");
    }

    /** The menu of an item in one of the panel's slots: its details, and "Bỏ ra" when it came from the bag. */
    public PriviRio_Popup createItemMenu(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        return itemMenu(e, item, TAKE_OUT, "Bỏ ra");
    }

    public PriviRio_Popup createGridItemMenu(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        return createItemMenu(e, listener, item);
    }

    public PriviRio_Popup createItemDetail(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        return createItemMenu(e, listener, item);
    }

    /** A preview item (not in the bag): its details only. */
    public PriviRio_Popup createPreviewMenu(PriviRio_Action e, PriviRio_Listener listener, Item item) {
        return item == null ? null : PriviRio_ItemSlot.createItemInfo(this, e.x, e.y, 28, item);
    }

    private PriviRio_Popup itemMenu(PriviRio_Action e, Item item, int command, String caption) {
        if (item == null) return null;
        if (command == TAKE_OUT && slotOf(item) < 0) return PriviRio_ItemSlot.createItemInfo(this, e.x, e.y, 28, item);
        PriviRio_MenuData menu = new PriviRio_MenuData(item.index, new short[] { (short) command }, new String[] { caption });
        menu.param = item.TYPE_TEMP;
        PriviRio_PopupMenu m = new PriviRio_PopupMenu(this, this, e.x + 12, e.y - 10, menu, PriviRio_ItemSlot.describe(item));
        m.headerColors = new int[] { -2560 };
        m.fitInto(this.width, this.height);
        return m;
    }

    /** The picks come here before onCommand, which the panels override for their own commands. */
    @Override
    public void perform(int cmd, Object arg, PriviRio_ActionSource e) {
        if (cmd == PUT || cmd == TAKE_OUT) {
            PriviRio_MenuData menu = (PriviRio_MenuData) arg;
            if (cmd == PUT) {
                Item[] bag = Char.gI().getItemsByType(menu.param);
                if (menu.id >= 0 && menu.id < bag.length && bag[menu.id] != null) put(bag[menu.id]);
            } else {
                takeOut(menu.id, menu.param);
            }
            return;
        }
        super.perform(cmd, arg, e);
    }

    /** The slots that bag items are picked into, in the panel's own order. */
    private Item[] slots() {
        if (this instanceof PriviRio_ItemMergeTab) return ((PriviRio_ItemMergeTab) this).materials;
        if (this instanceof PriviRio_StoneMergeTab) return ((PriviRio_StoneMergeTab) this).inputItems;
        if (this instanceof PriviRio_ItemExchangePanel) return ((PriviRio_ItemExchangePanel) this).items;
        if (this instanceof PriviRio_SplitItemPanel) return ((PriviRio_SplitItemPanel) this).arrItemSplit;
        return new Item[0];
    }

    private int slotOf(Item item) {
        Item[] slots = slots();
        for (int i = 0; i < slots.length; i++) if (slots[i] == item) return i;
        return -1;
    }

    /**
     * Moves a bag item into the first free slot (a split's one slot: the item held before goes
     * back), and the merge's preview follows.
     */
    public boolean put(Item item) {
        Item[] slots = slots();
        if (slots.length == 1 && slots[0] != null) takeOut(slots[0].index, slots[0].TYPE_TEMP);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                Item[] bag = Char.gI().getItemsByType(item.TYPE_TEMP);
                if (item.index >= 0 && item.index < bag.length && bag[item.index] == item) bag[item.index] = null;
                changed();
                return true;
            }
        }
        mainScreen.showMessage("Đã đầy ô", -1);
        return false;
    }

    /** Puts the slotted item that came from this bag slot back there. */
    public void takeOut(int index, int type) {
        Item[] slots = slots();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].index == index && slots[i].TYPE_TEMP == type) {
                Item[] bag = Char.gI().getItemsByType(type);
                if (index >= 0 && index < bag.length && bag[index] == null) bag[index] = slots[i];
                slots[i] = null;
            }
        }
        changed();
    }

    private void changed() {
        this.popup = null;
        if (this instanceof PriviRio_ItemMergeTab) {
            PriviRio_ItemMergeTab merge = (PriviRio_ItemMergeTab) this;
            merge.previewReady = false;
            Item primary = merge.primarySlot[0];
            merge.setPrimaryItem(primary != null && slotOf(primary) < 0 ? null : primary);
        } else if (this instanceof PriviRio_SplitItemPanel) {
            ((PriviRio_SplitItemPanel) this).savedReceive = null;
            ((PriviRio_SplitItemPanel) this).awaitingChoice = false;
        }
    }
}
