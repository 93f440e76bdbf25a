/*
 * Drives a two-tab item-splitting panel. The first tab holds one item to split and a grid
 * previewing what it yields; the second lists the bag items that qualify. An accessory mode,
 * chosen at construction, swaps in its own bag filter, labels and confirm text, plus a larger
 * 13-by-4 preview grid backed by a 52-entry array. refresh rebuilds the preview each tick, either
 * from savedReceive or from the item's options, and paint draws it. The split button goes through
 * a confirm dialog before the request is sent with the item's type and bag index, and returnItems
 * writes the held item back into the bag.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

public class PriviRio_SplitItemPanel extends PriviRio_ItemPickerPanel {

    /**
     * Single split slot; the item keeps its TYPE_TEMP and bag index, which returnItems and the
     * outgoing messages rely on.
     */
    public Item[] arrItemSplit = new Item[1];
    /**
     * Sized 20 to match the default 5-by-4 grid; paint reads it row by row, so its length must
     * cover rows times columns.
     */
    public Item[] arrItemCanReceive = new Item[20];
    /**
     * When set, refresh shows these items, locked, in place of the computed preview; it is cleared
     * whenever the split slot is empty.
     */
    public Item[] savedReceive;
    private PriviRio_GridList[] slots = new PriviRio_GridList[3];
    private PriviRio_Button splitButton;
    /**
     * Set to 1 when the split slot is tapped and to 0 for the other slots.
     */
    public int selectTarget;
    public PriviRio_Effect effect;
    /**
     * While true, refresh leaves the preview grid empty, paint blinks the choose-result prompt,
     * and a tab change empties the split slot.
     */
    public boolean awaitingChoice;
    public boolean accessoryMode;
    public MergeUiContent mergeUi = MergeUiContent.fallback();

    public PriviRio_SplitItemPanel(MainScreen parent) {
        this(parent, false, MergeUiContent.fallback());
    }

    public PriviRio_SplitItemPanel(MainScreen parent, boolean accessoryMerge) {
        this(parent, accessoryMerge, MergeUiContent.fallback());
    }

    public PriviRio_SplitItemPanel(MainScreen parent, boolean accessoryMerge, MergeUiContent content) {
        super(parent, new String[]{accessoryMerge ? content.splitTitle : Caption.menuTitles[8], Caption.bagTitle});
        this.accessoryMode = accessoryMerge;
        this.mergeUi = content;
        this.slots[0] = new PriviRio_GridList((byte) 1, 202, this.contentTop() + 20, 30, 30, 30, 1, 1);
        this.slots[1] = new PriviRio_GridList((byte) 1, 242, this.contentTop() + 20, 30, 30, 30, 1, 1);
        this.slots[2] = new PriviRio_GridList((byte) 0, 14, this.contentTop() + 20, 128, 160, 32, 5, 4);
        this.splitButton = this.createButton(this.width - 70, this.height - 33, Caption.splitButton, this, 0, -8);
        this.addComponent(this.splitButton, 0);
        // Accessory mode replaces the grid with 13 rows of 4 so it can hold 52 preview items.
        if (accessoryMerge) {
            this.arrItemCanReceive = new Item[52];
            this.slots[2] = new PriviRio_GridList((byte) 1, 14, this.contentTop() + 20, 128, 160, 32, 13, 4);
        }
    }

    @Override
    public void reloadBagItems() {
        // bagItems is refilled front to back with matching items and the tail stays null; in
        // accessory mode an item must pass both the splittable check and the merge content's
        // accept rule.
        bagItems = new Item[Char.gI().arrItemBag.length];
        int count = 0;
        for (int i = 0; i < Char.gI().arrItemBag.length; i++) {
            if (Char.gI().arrItemBag[i] != null && (this.accessoryMode
                    ? AccessoryMerge.splittable(Char.gI().arrItemBag[i]) && this.mergeUi.accepts(Char.gI().arrItemBag[i])
                    : Char.gI().arrItemBag[i].canSplit())) {
                bagItems[count++] = Char.gI().arrItemBag[i];
            }
        }
    }

    @Override
    public void onTabChanged(int index) {
        super.onTabChanged(index);
        // Leaving the tab while a choice is pending empties the split slot.
        if (this.awaitingChoice) {
            this.arrItemSplit[0] = null;
        }
        this.awaitingChoice = false;
    }

    @Override
    public void refresh() {
        super.refresh();
        if (this.currentTab() == 0) {
            // The preview is rebuilt from scratch on every tick, so entries left from an earlier
            // split item never carry over.
            for (int j = 0; j < this.arrItemCanReceive.length; j++) {
                this.arrItemCanReceive[j] = null;
            }
            if (!this.awaitingChoice) {
                if (this.arrItemSplit[0] == null) {
                    this.savedReceive = null;
                } else if (this.savedReceive != null) {
                    for (int i = 0; i < this.savedReceive.length; i++) {
                        this.arrItemCanReceive[i] = this.savedReceive[i];
                        // Saved items are marked locked in place, which changes the saved objects
                        // themselves.
                        this.arrItemCanReceive[i].isLock = true;
                    }
                } else if (!this.accessoryMode) {
                    // Accessory mode has no computed preview, so nothing is built here for it.
                    // preview the base item plus one item per template-named option
                    this.arrItemCanReceive[0] = new Item(this.arrItemSplit[0].id);
                    ItemOption[] options;
                    if ((options = this.arrItemSplit[0].getOptions()) != null) {
                        for (int i = 0; i < options.length; ++i) {
                            // Only options of template type 14 add an item. Each such option takes
                            // the first free slot and fills it with the first item template whose
                            // trimmed, lower-cased name equals the option's name. When no name
                            // matches, the slot stays empty and the next such option tries the
                            // same slot.
                            if (options[i].getItemOptionTemplate().type == 14) {
                                for (int j = 0; j < this.arrItemCanReceive.length; j++) {
                                    if (this.arrItemCanReceive[j] == null) {
                                        for (int k = 0; k < DataCenter.gI().ItemTemplate.length; k++) {
                                            if (DataCenter.gI().ItemTemplate[k].name.trim().toLowerCase()
                                                    .equals(options[i].getItemOptionTemplate().name.trim().toLowerCase())) {
                                                this.arrItemCanReceive[j] = new Item(DataCenter.gI().ItemTemplate[k].id);
                                                this.arrItemCanReceive[j].isLock = true;
                                                break;
                                            }
                                        }
                                        // The search stops after the first free slot whether or
                                        // not a template was found, so one option adds at most one
                                        // item.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int j = 0; j < this.slots.length; j++) {
                this.slots[j].update();
            }
        } else {
            // On the bag tab the filtered list is rebuilt every tick instead.
            this.reloadBagItems();
        }
        if (this.effect != null) {
            // The effect advances one frame per refresh and is dropped once finished, which stops
            // paint from drawing it.
            this.effect.advanceFrame();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // With no tabs, the frame and title are drawn here directly instead of by the base class.
        if (this.getLastTabIndex() <= 0) {
            paintFrame(g, this.cx, this.cy, this.width, this.height,
                    this.accessoryMode ? this.mergeUi.splitTitle : Caption.splitTitle, (byte) 2, this.frameActive);
        } else {
            super.paint(g);
        }
        if (this.currentTab() == 0) {
            mFont.drawString(mFont.defaultFont, g, this.accessoryMode ? this.mergeUi.instruction : Caption.splitInstruction, 14, this.contentTop() + 9, 0, -10831436, -16777216);
            // tick / 3 % 3 shifts the arrow left by 0, 1 or 2 pixels, changing every three ticks.
            PriviRio_Sprites.draw(g, 95, -360, this.slots[0].cx - 40 - DataCenter.gI().gameTick / 3 % 3, this.contentTop() + 25, 20);
            if (this.awaitingChoice) {
                // The prompt shows on 7 of every 20 ticks (remainders 13 to 19), which makes it
                // blink.
                if (DataCenter.gI().gameTick % 20 > 12) {
                    mFont.drawString(mFont.defaultFont, g, Caption.chooseResult, 149, this.contentTop() + 108, 0, -2560, -16777216);
                }
            } else {
                mFont.drawString(mFont.defaultFont, g, this.accessoryMode
                        ? (this.arrItemSplit[0] == null ? "Chọn món đã ghép" : AccessoryMerge.label(this.arrItemSplit[0]))
                        : Caption.splitResultLabel, 149, this.contentTop() + 68, 0, -30976, -16777216);
            }
            paintItemSlot(g, this.slots[0].cx, this.slots[0].cy, this.arrItemSplit[0], this.slots[0].selectedIndex >= 0, Caption.slotLabels[0]);
            this.beginGrid(g, this.slots[2]);
            for (int i = 0; i < this.slots[2].rows; ++i) {
                for (int j = 0; j < this.slots[2].columns; ++j) {
                    // Cells are drawn at offsets relative to the grid, taking items in row-major
                    // order at i * columns + j.
                    paintItemSlot(g, j * this.slots[2].cellSize, i * this.slots[2].cellSize,
                            this.arrItemCanReceive[i * this.slots[2].columns + j],
                            i * this.slots[2].columns + j == this.slots[2].selectedIndex, "");
                }
            }
            this.endGrid(g);
            if (this.effect != null) {
                this.effect.drawAt(g, this.slots[0].cx + this.slots[0].cellSize / 2, this.slots[0].cy + this.slots[0].cellSize / 2);
            }
        }
    }

    @Override
    public Vector getActions() {
        Vector controls = super.getActions();
        if (this.currentTab() == 0) {
            for (int i = 0; i < this.slots.length; i++) {
                // Slot 1 gets no control, so only the split slot (id 1001) and the preview grid
                // (id 1003) respond to taps here.
                if (i != 1) {
                    controls.addElement(this.slots[i].createAction(1001 + i, this));
                }
            }
        }
        return controls;
    }

    @Override
    public void onAction(PriviRio_Action event, int x, int y) {
        // When the current tab equals tabCount and the event id is 0, the split item goes back to
        // the bag before the base class handles the event.
        if (this.currentTab() == this.getLastTabIndex() && event.id == 0) {
            this.returnItems();
        }
        super.onAction(event, x, y);
        if (this.currentTab() == 0) {
            switch (event.id) {
                case 1001:
                    if (this.arrItemSplit[0] == null) {
                        // With nothing to split, tapping the slot calls onTabChanged(2) and shows
                        // a hint.
                        this.onTabChanged(2);
                        DataCenter.gI().currentScreen.showMessage(Caption.noSplitItem, -1);
                    } else {
                        this.selectTarget = 1;
                        this.selectSlot(event.view, event.view.selectedIndex);
                        this.popup = this.createItemMenu(event, this, this.arrItemSplit[0]);
                    }
                    break;
                case 1002:
                    this.selectTarget = 0;
                    this.selectSlot(event.view, event.view.selectedIndex);
                    this.popup = this.createItemMenu(event, this, this.arrItemSplit[1]);
                    break;
                case 1003: {
                    this.selectTarget = 0;
                    this.selectSlot(event.view, event.view.selectedIndex);
                    int cell = event.view.selectedIndex;
                    this.popup = this.createPreviewMenu(event, this, cell >= 0 && cell < this.arrItemCanReceive.length ? this.arrItemCanReceive[cell] : null);
                    break;
                }
                // The split button only asks for confirmation: showConfirm is given action id 2001
                // and this panel, and case 2001 sends the request without asking again.
                case 0:
                    this.splitItem(true);
                    break;
                case 2001:
                    if (this.accessoryMode) this.sendMerge(); else this.splitItem(false);
                    break;
            }
        }
    }

    private void selectSlot(PriviRio_ScrollList clicked, int index) {
        // All three views are cleared first, so only the tapped view shows a selection.
        for (int j = 0; j < this.slots.length; ++j) {
            this.slots[j].selectedIndex = -1;
        }
        clicked.selectedIndex = index;
    }

    @Override
    public void returnItems() {
        super.returnItems();
        for (int i = 0; i < this.arrItemSplit.length; i++) {
            // Only items with a bag index are written back, into the array Char returns for their
            // TYPE_TEMP at that index, and the slot is then emptied.
            if (this.arrItemSplit[i] != null && this.arrItemSplit[i].index >= 0) {
                Char.gI().getItemsByType(this.arrItemSplit[i].TYPE_TEMP)[this.arrItemSplit[i].index] = this.arrItemSplit[i];
                this.arrItemSplit[i] = null;
            }
        }
    }

    private void splitItem(boolean confirm) {
        try {
            // The request is rejected when the slot is empty or the item can't be split: in normal
            // mode the item needs a level above 0, and in accessory mode it must pass the
            // splittable check.
            if (this.arrItemSplit[0] == null
                    || (this.accessoryMode ? !AccessoryMerge.splittable(this.arrItemSplit[0]) : this.arrItemSplit[0].level <= 0)) {
                DataCenter.gI().currentScreen.showMessage(Caption.splitInstruction, -65536);
                return;
            }
            if (confirm) {
                DataCenter.gI().currentScreen.showConfirm(this.accessoryMode
                        ? this.mergeUi.splitConfirm
                        : Caption.splitConfirm, 2001, this);
            } else {
                // Split request -51 carries the item's type as a byte and its bag index as a
                // short.
                Message msg = new Message((byte) -51);
                msg.writeByte(this.arrItemSplit[0].TYPE_TEMP);
                msg.writeShort(this.arrItemSplit[0].index);
                msg.send();
            }
        } catch (Exception ex) {
            Utils.println(ex);
        }
    }

    /**
     * Sends request -52 with the same type-and-index layout as the split request; with an empty
     * split slot, reading the item fails and the catch ends the call with nothing sent.
     */
    public void sendMerge() {
        try {
            Message msg = new Message((byte) -52);
            msg.writeByte(this.arrItemSplit[0].TYPE_TEMP);
            msg.writeShort(this.arrItemSplit[0].index);
            msg.send();
        } catch (Exception ex) {
        }
    }
}
