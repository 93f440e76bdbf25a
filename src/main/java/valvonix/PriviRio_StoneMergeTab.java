/*
 * Runs the stone merge tab: up to 16 stones move from the bag into inputItems, either one by one
 * or by the auto-fill in autoFill. Each stone leaves arrItemBag when it takes a slot, and
 * clearInputs puts it back at its own index. On every frame, update() sums each stone's points
 * from pointGhepDa and finds the reachable tier, which paint turns into a result level, success
 * rate and cost. performUpgrade checks the count and the tier, asks for confirmation only when
 * some stone's lock state differs from the chosen radio button, and sends message 108 with the
 * lock flag and the stones' bag indices.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stone merge tab.
 *
 * <p>The player places up to 16 stones in {@code inputItems}, chooses locked
 * or unlocked stones via {@code lockGroup}, and confirms to send message 108.</p>
 */
public class PriviRio_StoneMergeTab extends PriviRio_ItemPickerPanel {

    /**
     * Shown in the single slot of slots[0]; when it is deselected its index is passed to
     * setSelectedSlot.
     */
    public Item selectedItem;
    public Item[] inputItems = new Item[16];
    private PriviRio_GridList[] slots = new PriviRio_GridList[2];
    private PriviRio_Button mergeButton;
    private PriviRio_Button autoFillButton;
    /**
     * totalPoints, tierIndex and inputCount are recomputed from inputItems on every update, never
     * accumulated across frames.
     */
    private long totalPoints = 0L;
    private int tierIndex = 0;
    private int inputCount = 0;
    private PriviRio_RadioButton[] radioButtons = new PriviRio_RadioButton[2];
    private PriviRio_RadioGroup lockGroup;
    /**
     * Set to 50 when merging at the top tier is attempted, decremented once per update, and makes
     * the max-level text blink while it is positive.
     */
    private int warningTimer = 0;
    public PriviRio_Effect effect;
    /**
     * The selected index is the highest template id that auto-fill accepts, and it is saved in
     * config byte 7.
     */
    public PriviRio_ComboBox itemList;

    public PriviRio_StoneMergeTab(MainScreen screen) {
        super(screen, new String[]{Caption.tabTitles[0]});

        slots[0] = new PriviRio_GridList((byte) 1, 193, contentTop() + 20, 30, 30, 30, 1, 1);
        slots[1] = new PriviRio_GridList((byte) 1, 14, contentTop() + 20, 128, 128, 32, 4, 4);

        mergeButton = createButton(width - 70, height - 33, Caption.combineLabel, this, 0, -8);
        addComponent(mergeButton, 0);

        // This button fires 2002, which runs autoFill to auto-fill the slots.
        autoFillButton = createButton(109, height - 33, Caption.autoFillLabel, this, 2002, -8);
        addComponent(autoFillButton, 0);

        PriviRio_MenuData menu;
        int length = (menu = new PriviRio_MenuData(2000, Caption.stoneLevelOptions)).captions.length;
        // The row count passed to createComboBox is cut by 3 when heightScreen is 240 or less.
        if (DataCenter.gI().heightScreen <= 240) {
            length -= 3;
        }
        itemList = createComboBox(14, height - 32, 90, length, menu, this, 1);
        // Restores the level saved by onCommand 2000.
        itemList.setSelectedIndex(mConfig.gI().readByte(7));
        addComponent(itemList, 0);

        lockGroup = new PriviRio_RadioGroup(0, 1);
        radioButtons[0] = createRadioButton(149, contentTop() + 58, Caption.unlockedStones, this, lockGroup);
        // The first radio button (index 0) means unlocked stones and the second means locked;
        // performUpgrade and autoFill both read lockGroup.selectedIndex this way.
        radioButtons[1] = createRadioButton(149, contentTop() + 78, Caption.lockedStones, this, lockGroup);

        addComponent(radioButtons[0], 0);
        addComponent(radioButtons[1], 0);

        // The flag is consumed here, so the automatic fill happens only once per time it is set.
        if (SettingsTab.autoFillStones) {
            SettingsTab.autoFillStones = false;
            autoFill();
        }
    }

    @Override
    public void refreshBag() {
        bagItems = new Item[Char.gI().arrItemBag.length];
        int count = 0;
        for (int idx = 0; idx < Char.gI().arrItemBag.length; idx++) {
            // Like the merge tab, matching stones are packed to the front of a bag-sized array,
            // with null entries after them.
            if (Char.gI().arrItemBag[idx] != null && Char.gI().arrItemBag[idx].isMergeStone()) {
                bagItems[count] = Char.gI().arrItemBag[idx];
                count++;
            }
        }
    }

    /**
     * Moves up to 16 bag stones matching the lock filter and the selected
     * level into the input slots.
     */
    private void autoFill() {
        // Any stone in the single slot is handed back through setSelectedSlot before the fill.
        if (selectedItem != null) {
            setSelectedSlot(selectedItem.index);
        }

        selectedItem = null;

        int maxId = itemList.options.selected;
        int count = 0;
        boolean lock = lockGroup.selectedIndex != 0;

        // The scan stops after 16 matches, but addInput skips a stone when no slot is free, so
        // with slots already used the extra matches stay in the bag.
        for (int idx = 0; idx < Char.gI().arrItemBag.length && count < 16; idx++) {
            if (Char.gI().arrItemBag[idx] != null
                    && Char.gI().arrItemBag[idx].isLock == lock
                    && Char.gI().arrItemBag[idx].isMergeStone()
                    && Char.gI().arrItemBag[idx].getItemTemplate().id <= maxId) {
                addInput(Char.gI().arrItemBag[idx]);
                count++;
            }
        }

        // Recomputes the totals straight away, so paint shows the new result without waiting for
        // the next frame.
        update();
    }

    private void addInput(Item item) {
        try {
            // Uses the first empty slot; the bag entry is cleared at item.index, which clearInputs
            // later reads to return the stone.
            for (int idx = 0; idx < inputItems.length; idx++) {
                if (inputItems[idx] == null) {
                    inputItems[idx] = item;
                    // leave the bag only once the stone has a slot
                    Char.gI().arrItemBag[item.index] = null;
                    break;
                }
            }
        } catch (Exception e) {
            Utils.println(e);
        }
    }

    @Override
    public void resetSelection(int i) {
        super.resetSelection(i);
        // Only group 1 (the single slot) hands its stone back.
        if (i == 1) {
            if (selectedItem != null) {
                setSelectedSlot(selectedItem.index);
            }
            selectedItem = null;
        }
    }

    @Override
    public void update() {
        try {
            super.update();
            if (currentTab() == 0) {
                inputCount = 0;
                this.tierIndex = 0;
                totalPoints = 0L;

                for (int idx = 0; idx < inputItems.length; idx++) {
                    if (inputItems[idx] != null) {
                        inputCount++;
                        Item item = inputItems[idx];
                        // Ids above 11 map past the base entries: id 1005 reads pointGhepDa[12]
                        // and 1006 reads [13]; lower ids index the table directly.
                        if (item != null && item.id > 11) {
                            totalPoints += DataCenter.gI().pointGhepDa[item.id - 1005 + 12];
                        } else {
                            totalPoints += DataCenter.gI().pointGhepDa[item.id];
                        }
                    }
                }

                // highest tier whose threshold is below the total
                if (totalPoints > 0L) {
                    // Scans from the top down while the total does not exceed the threshold; with
                    // thresholds 10, 30, 90 and a total of 40 it stops at 1, and with a total of
                    // 10 or less it ends at -1.
                    this.tierIndex = DataCenter.gI().pointGhepDa.length - 1;
                    while (this.tierIndex >= 0 && totalPoints <= DataCenter.gI().pointGhepDa[this.tierIndex]) {
                        this.tierIndex--;
                    }
                }

                for (int idx = 0; idx < this.slots.length; idx++) {
                    this.slots[idx].update();
                }
            } else {
                refreshBag();
            }

            if (effect != null) {
                effect.advanceFrame();
                if (effect.isFinished()) {
                    effect = null;
                }
            }

            if (warningTimer > 0) {
                warningTimer--;
            }
        } catch (Exception e) {
            Utils.println(e);
        }
    }

    @Override
    public void paint(Graphics graphics) {
        try {
            if (getLastTabIndex() <= 0) {
                paintFrame(graphics, cx, cy, width, height, Caption.screenTitle, (byte) 2, frameActive);
            } else {
                super.paint(graphics);
            }

            if (currentTab() == 0) {
                mFont.drawString(mFont.defaultFont, graphics, Caption.stoneMergeHint, 14, contentTop() + 9, 0, -10831436, -16777216);
                paintItemSlot(graphics,
                        this.slots[0].cx,
                        this.slots[0].cy,
                        selectedItem,
                        this.slots[0].selectedIndex >= 0,
                        Caption.slotLabel);

                // The third numeric argument cycles through 158, 157 and 156, stepping once every
                // three ticks.
                PriviRio_Sprites.drawImage(graphics, 95, 0,
                        158 - DataCenter.gI().gameTick / 3 % 3,
                        contentTop() + 25, 20);

                // Results are shown only for two or more stones, the same minimum that
                // performUpgrade enforces.
                if (totalPoints > 0L && inputCount > 1) {
                    if (this.tierIndex + 1 >= DataCenter.gI().pointGhepDa.length) {
                        // Without a pending warning the text stays lit; while warningTimer runs it
                        // shows when the remainder mod 10 is above 5.
                        if (warningTimer == 0 || warningTimer % 10 > 5) {
                            mFont.drawString(mFont.defaultFont, graphics, Caption.stoneMaxLevel, 149, contentTop() + 108, 0, -30976, -16777216);
                        }
                    } else {
                        // The next level is tierIndex + 2. The rate is totalPoints * 100 / the
                        // next threshold, so 40 against 90 shows 44%, and the cost comes from
                        // bacKhoaGhepDa at that same next index.
                        mFont.drawString(mFont.defaultFont, graphics,
                                Caption.stoneResultLevel + " " + (this.tierIndex + 2),
                                149, contentTop() + 108, 0, -30976, -16777216);
                        mFont.drawString(mFont.defaultFont, graphics,
                                Caption.stoneSuccessRate + " " + totalPoints * 100L / DataCenter.gI().pointGhepDa[this.tierIndex + 1] + "%",
                                149, contentTop() + 124, 0, -30976, -16777216);
                        mFont.drawString(mFont.defaultFont, graphics,
                                (lockGroup.selectedIndex == 0 ? Caption.costUnlocked : Caption.costLocked)
                                + " " + Utils.numberFormat(DataCenter.gI().bacKhoaGhepDa[this.tierIndex + 1]),
                                149, contentTop() + 140, 0, -30976, -16777216);
                    }
                }

                beginGrid(graphics, this.slots[1]);
                for (int row = 0; row < this.slots[1].rowCount; row++) {
                    for (int col = 0; col < this.slots[1].columnCount; col++) {
                        // The focus test multiplies by rowCount, which equals columnCount only
                        // because this grid is 4 by 4.
                        if (col % 2 == 0) {
                            paintItemSlot(graphics,
                                    col * this.slots[1].cellSize,
                                    row * this.slots[1].cellSize,
                                    inputItems[row * this.slots[1].columnCount + col],
                                    row * this.slots[1].rowCount + col == this.slots[1].selectedIndex,
                                    "");
                        } else if (col % 2 == 1) {
                            paintItemSlot(graphics,
                                    col * this.slots[1].cellSize,
                                    row * this.slots[1].cellSize,
                                    inputItems[row * this.slots[1].columnCount + col],
                                    row * this.slots[1].rowCount + col == this.slots[1].selectedIndex,
                                    "");
                        } else {
                            paintItemSlot(graphics,
                                    col * this.slots[1].cellSize,
                                    row * this.slots[1].cellSize,
                                    inputItems[row * this.slots[1].columnCount + col],
                                    row * this.slots[1].rowCount + col == this.slots[1].selectedIndex);
                        }
                    }
                }

                endGrid(graphics);
                if (effect != null) {
                    effect.drawAt(graphics,
                            this.slots[0].cx + this.slots[0].cellSize / 2,
                            this.slots[0].cy + this.slots[0].cellSize / 2);
                }
            }
        } catch (Exception e) {
            Utils.println(e);
        }
    }

    @Override
    public Vector getActions() {
        Vector vector = super.getActions();
        if (currentTab() == 0) {
            for (int i = 0; i < slots.length; i++) {
                // Ids come out as 1001 for the single slot and 1002 for the input grid.
                vector.addElement(slots[i].createAction(1001 + i, this));
            }
        }
        return vector;
    }

    @Override
    public void onCommand(int commandId, Object payload, PriviRio_ActionSource sender) {
        // remember the chosen stone level
        if (commandId == 2000) {
            // Saves the new level choice so the next constructor restores it.
            mConfig.gI().writeByte(7, itemList.options.selected);
        }
    }

    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        // On the bag tab, command 0 first returns all input stones to the bag.
        if (currentTab() == getLastTabIndex() && action.commandId == 0) {
            returnItems();
        }

        super.onAction(action, x, y);
        if (currentTab() == 0) {
            switch (action.commandId) {
                case 0:
                    performUpgrade(true);
                    break;
                case 1001:
                    // The menu is built before the null check; with an empty slot the focus is
                    // then reset and a hint replaces it.
                    selectSlot(action.view, action.view.selectedIndex);
                    popup = createItemMenu(action, this, selectedItem);
                    if (selectedItem == null) {
                        resetSelection(1);
                        DataCenter.gI().currentScreen.showMessage(Caption.selectItemFirst, -1);
                        return;
                    }
                    break;
                case 1002:
                    selectSlot(action.view, action.view.selectedIndex);
                    // The focus index addresses inputItems directly, and the 16 cells match its 16
                    // entries.
                    popup = createItemMenu(action, this, inputItems[action.view.selectedIndex]);
                    break;
                case 2001:
                    performUpgrade(false);
                    break;
                case 2002:
                    autoFill();
                    break;
                default:
                    break;
            }
        }
    }

    private void selectSlot(PriviRio_ScrollList button, int index) {
        for (int i = 0; i < slots.length; i++) {
            slots[i].selectedIndex = -1;
        }
        button.selectedIndex = index;
    }

    /**
     * Drops the inputs without putting them back in the bag, unlike clearInputs.
     */
    void discardStoneInputs() {
        Arrays.fill(inputItems, null);
    }

    /**
     * Puts the input stones back into their free bag slots.
     */
    @Override
    public void returnItems() {
        super.returnItems();
        for (int idx = 0; idx < inputItems.length; idx++) {
            if (inputItems[idx] != null) {
                int index = inputItems[idx].index;
                Item[] arrItemBag = Char.gI().arrItemBag;
                // A stone goes back only if its index is in range and that bag cell is still
                // empty; otherwise it is just removed from inputItems.
                if (index >= 0 && index < arrItemBag.length
                        && arrItemBag[index] == null) {
                    arrItemBag[index] = inputItems[idx];
                }
                inputItems[idx] = null;
            }
        }
    }

    private void performUpgrade(boolean confirm) {
        try {
            if (inputCount < 2) {
                DataCenter.gI().currentScreen.showMessage(Caption.stoneNeedMore, -65536);
            } else if (this.tierIndex + 1 >= DataCenter.gI().pointGhepDa.length) {
                // Merging is refused at the top tier; the timer makes paint blink stoneMaxLevel
                // for 50 updates.
                warningTimer = 50;
            } else {
                // any stone whose lock state differs from the chosen mode
                int found = 0;
                // found becomes 1 if any stone's lock state differs from the chosen mode; only
                // then is confirmation asked, otherwise even a confirm request sends at once.
                if (lockGroup.selectedIndex == 0) {
                    for (int j = 0; j < inputItems.length; j++) {
                        if (inputItems[j] != null && inputItems[j].isLock) {
                            found = 1;
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < inputItems.length; j++) {
                        if (inputItems[j] != null && !inputItems[j].isLock) {
                            found = 1;
                            break;
                        }
                    }
                }

                if (confirm && found != 0) {
                    DataCenter.gI().currentScreen.showConfirm(Caption.stoneLockConfirm, 2001, this);
                } else {
                    Message message;
                    (message = new Message((byte) 108)).writeBoolean(lockGroup.selectedIndex != 0);

                    int count = 0;
                    for (int j = 0; j < inputItems.length; j++) {
                        if (inputItems[j] != null) {
                            count++;
                        }
                    }

                    message.writeByte(count);
                    for (int j = 0; j < inputItems.length; j++) {
                        if (inputItems[j] != null) {
                            message.writeShort(inputItems[j].index);
                        }
                    }
                    message.send();
                }
            }
        } catch (Exception e) {
            Utils.println(e);
        }
    }
}
