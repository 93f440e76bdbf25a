/*
 * Panel for exchanging or combining up to 16 items, shown on tab 0 as a grid backed by the items
 * array. mode picks the request sent by the execute button (command 5002): opcode 53 for 79, -20
 * for 78, -34 for 60 to 63, and -39 for 68 to 71, the last group also writing the value of an
 * option box. paint shows a hint for the mode and previews the rewards summed from the slotted
 * items. returnItems returns each item to the player's inventory slot it came from. The grid's
 * command 5001 comes from getActions and opens item details in onAction.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

public class PriviRio_ItemExchangePanel extends PriviRio_ItemPickerPanel {
    private PriviRio_GridList grid;
    /**
     * Slotted items by grid cell; gaps are allowed, because sending and release both skip null
     * cells.
     */
    public Item[] items = new Item[16];
    /**
     * Exchange kind; fixed at construction and used to pick the opcode, the hint text and whether
     * an option box exists.
     */
    public byte mode;
    private PriviRio_Button submitButton;
    private PriviRio_ComboBox optionCombo;


    public PriviRio_ItemExchangePanel(MainScreen screen, String[] tabs, byte type) {
        super(screen, tabs);
        mode = type;
        submitButton = createButton(width / 2 - 35, height
                - 33, Caption.executeLabel, this, 5002,
                -8);
        addComponent(submitButton, 0);
        // Utils.ceilDiv(items.length, 4) sizes the grid from the 16 slots, 4 to a row.
        grid = new PriviRio_GridList((byte) 1, 7,
                getContentY() + 3, 128, 128, 32, Utils.ceilDiv(items.length, 4), 4);

        // Only modes 68 to 71 get an option box, and its value is written to the request only when
        // it exists.
        if (mode == 68 || mode == 69
                || mode == 70 || mode == 71) {
            optionCombo = createComboBox(142, 72, 100,
                    5, new PriviRio_MenuData(5003,
                            Caption.optionLabel),
                    this, 0);
            addComponent(optionCombo, 0);
        }
    }

    @Override
    public void onCallback(int id,Object obj) {

    }

    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        // Command 0 on the last tab first hands every slotted item back to the inventory, before
        // the base class handles the same click.
        if (getTabIndex() == getLastTabIndex()
                && action.id == 0) {
            returnItems();
        }
        super.onAction(action, x, y);
        if (getTabIndex() == 0) {
            switch (action.id) {
                case 5001:
                    // Opens details for the item under the grid's selected cell, which may be null
                    // for an empty slot.
                    popup = createItemDetail(action, this, items[action.view.selectedIndex]);
                    break;
                case 5002:
                    try {
                        Message message = null;
                        // Mode 79 uses opcode 53 with a fixed short and two zero bytes ahead of
                        // the item list; the other modes start the item list straight after the
                        // opcode, or after the mode byte.
                        if (mode == 79) {
                            message = new Message(
                                    MessageDispatcher.EVENT);
                            message.writeShort(30011);
                            message.writeByte(0);
                            message.writeByte(0);
                        } else {
                            if (mode == 78) {
                                message = new Message(
                                        (byte) -20);
                            } else {
                                if (mode == 61
                                        || mode == 60
                                        || mode == 62
                                        || mode == 63) {
                                    message = new Message(
                                            (byte) -34);
                                    message.writeByte(mode);
                                } else {
                                    if (mode == 68
                                            || mode == 69
                                            || mode == 70
                                            || mode == 71) {
                                        message = new Message(
                                                (byte) -39);
                                        message.writeByte(mode);
                                    }
                                }
                            }
                        }
                        // Non-null slots are counted first, so the request carries a packed list
                        // of count, then TYPE_TEMP byte and index short per item.
                        int count = 0;
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] != null) {
                                count++;
                            }
                        }
                        message.writeByte(count);
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] != null) {
                                message.writeByte(items[i].TYPE_TEMP);
                                message.writeShort(items[i].index);
                            }
                        }
                        if (optionCombo != null) {
                            message.writeByte(optionCombo.options.selected);
                        }
                        // Mode 79 returns the items to the inventory locally before sending.
                        if (mode == 79) {
                            returnItems();
                        }
                        message.send();
                    } catch (Exception e) {
                        Utils.println(e);
                    }
                    break;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (getTabIndex() == 0) {
            beginGrid(g, grid);
            // Cell (i, j) shows items[i * columns + j] and is highlighted when that flat index is
            // the grid selection; rows the grid reports as hidden are skipped.
            for (int i = 0; i < grid.rows; i++) {
                for (int j = 0; j < grid.columns; j++) {
                    if (grid.isRowVisible(i)) {
                        paintItemSlot(g, j * grid.cellSize,
                                i * grid.cellSize, items[i * grid.columns + j], i
                                        * grid.columns + j == grid.selectedIndex);
                    }
                }
            }
            endGrid(g);
            translateTo(g, cx + 4, cy + getContentY());
            int total = 0;
            int amount353 = 0;
            int amount565 = 0;
            int amount563 = 0;
            int amount567 = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    // Mode 79 counts costume fragments per item; every other mode adds each item's
                    // exchange value.
                    total += mode == 79 ? costumeFragments(items[i]) : items[i].getExchangeValue();
                    if (items[i].isEquipment() || items[i].isPremiumEquipment()) {
                        // Equipment adds (levelNeed / 10) * 100 - 100 to each reward it yields,
                        // using integer division, so level 45 gives 300 and level 30 gives 200.
                        // Any level in the 60s gives 600 instead of 500, and premium equipment
                        // doubles it, e.g. 45 gives 600. Levels below 10 give -100 and lower the
                        // sums.
                        int bonus = items[i].getItemTemplate().levelNeed
                                / 10 * 100 - 100;
                        if (items[i].getItemTemplate().levelNeed
                                / 10 == 6) {
                            bonus = 600;
                        }
                        if (items[i].isPremiumEquipment()) {
                            bonus *= 2;
                        }
                        if (items[i].yieldsItem353()) {
                            amount353 += bonus;
                        }
                        if (items[i].yieldsItem565()) {
                            amount565 += bonus;
                        }
                        if (items[i].yieldsItem563()) {
                            amount563 += bonus;
                        }
                        if (items[i].yieldsItem567()) {
                            amount567 += bonus;
                        }
                    }
                }
            }
            // Mode 79 shows only the fixed rule and its fragment total, then stops, so none of the
            // reward lines below appear.
            if (mode == 79) {
                mFont.drawString(mFont.defaultFont, g,
                        "1 dòng chỉ số = 1 mảnh Lục Đạo",
                        grid.width + 10, 10, 0, -1, -16777216);
                mFont.drawString(mFont.defaultFont, g, "Sẽ nhận: " + total
                        + " mảnh (khóa)", grid.width + 10,
                        40, 0, -1, -16777216);
                return;
            }
            if (mode == 78) {
                mFont.drawString(mFont.defaultFont, g, Caption.hintType78,
                        grid.width + 10, 10, 0, -1,
                        -16777216);
            } else {
                if (mode == 61) {
                    mFont.drawString(mFont.defaultFont, g, Caption.hintType61,
                            grid.width + 10, 10, 0, -1,
                            -16777216);
                } else {
                    if (mode == 60) {
                        mFont.drawString(mFont.defaultFont, g, Caption.hintType60,
                                grid.width + 10, 10, 0, -1,
                                -16777216);
                    } else {
                        if (mode == 62) {
                            mFont.drawString(mFont.defaultFont, g, Caption.hintType62,
                                    grid.width + 10, 10, 0, -1,
                                    -16777216);
                        } else {
                            if (mode == 63) {
                                mFont.drawString(mFont.defaultFont, g, Caption.hintType63,
                                        grid.width + 10, 10, 0, -1,
                                        -16777216);
                            } else {
                                // Modes 68 to 71 add the amount line (350 for 68, 200 for the
                                // others) and a shared footer line below the hint.
                                if (mode == 68
                                        || mode == 69
                                        || mode == 70
                                        || mode == 71) {
                                    if (mode == 69) {
                                        mFont.drawString(mFont.defaultFont, g, Caption.hintType69,
                                                grid.width + 10, 10, 0, -1,
                                                -16777216);
                                        mFont.drawString(mFont.defaultFont, g,
                                                Utils.replaceAll(Caption.amountTemplate, "200"), grid.width
                                                        + 10, 22, 0, -1, -16777216);
                                    } else {
                                        if (mode == 71) {
                                            mFont.drawString(mFont.defaultFont, g, Caption.hintType71,
                                                    grid.width + 10, 10, 0, -1,
                                                    -16777216);
                                            mFont.drawString(mFont.defaultFont, g,
                                                    Utils.replaceAll(Caption.amountTemplate, "200"), grid.width
                                                            + 10, 22, 0, -1, -16777216);
                                        } else {
                                            if (mode == 70) {
                                                mFont.drawString(mFont.defaultFont,
                                                        g, Caption.hintType70,
                                                        grid.width + 10, 10, 0, -1,
                                                        -16777216);
                                                mFont.drawString(mFont.defaultFont, g,
                                                        Utils.replaceAll(Caption.amountTemplate, "200"),
                                                        grid.width + 10, 22, 0, -1,
                                                        -16777216);
                                            } else {
                                                if (mode == 68) {
                                                    mFont.drawString(mFont.defaultFont, g, Caption.hintType68,
                                                            grid.width + 10, 10, 0, -1,
                                                            -16777216);
                                                    mFont.drawString(mFont.defaultFont, g,
                                                            Utils.replaceAll(
                                                                    Caption.amountTemplate, "350"),
                                                            grid.width + 10, 22, 0, -1,
                                                            -16777216);
                                                }
                                            }
                                        }
                                    }
                                    mFont.drawString(mFont.defaultFont, g, Caption.combineFooterHint,
                                            grid.width + 10, 34, 0, -1, -16777216);
                                }
                            }
                        }
                    }
                }
            }
            // Rewards are listed only when the summed total is positive, starting with the total
            // and the currency icon of type 5, followed by a line for each reward item whose bonus
            // sum is positive.
            if (total > 0) {
                // dòng tiếp theo chỉ xuống khi dòng trước được vẽ
                int lineY = 25;
                mFont.drawString(mFont.defaultFont, g,
                        Caption.receiveHeader, grid.width + 10, 25, 0, -1,
                        -16777216);
                lineY += 15;
                mFont.drawString(mFont.defaultFont, g, "- " + Utils.numberFormat(total) + " ",
                        grid.width + 10, 40, 0, -1,
                        -16777216);
                paintCurrencyIcon(g, grid.width + 10, 40, "- "
                        + Utils.numberFormat(total) + " ", (byte) 5);
                if (amount353 > 0) {
                    lineY += 15;
                    mFont.drawString(mFont.defaultFont, g, "- "
                            + Utils.numberFormat(amount353)
                            + " "
                            + (DataCenter.gI().ItemTemplate[353]).name + " " + Caption.rewardSuffix, grid.width
                            + 10, 55, 0, -1, -16777216);
                }
                if (amount565 > 0) {
                    lineY += 15;
                    mFont.drawString(mFont.defaultFont, g, "- "
                            + Utils.numberFormat(amount565)
                            + " "
                            + (DataCenter.gI().ItemTemplate[565]).name + " " + Caption.rewardSuffix, grid.width
                            + 10, lineY, 0, -1, -16777216);
                }
                if (amount563 > 0) {
                    lineY += 15;
                    mFont.drawString(mFont.defaultFont, g, "- "
                            + Utils.numberFormat(amount563)
                            + " "
                            + (DataCenter.gI().ItemTemplate[563]).name + " " + Caption.rewardSuffix, grid.width
                            + 10, lineY, 0, -1, -16777216);
                }
                if (amount567 > 0) {
                    lineY += 15;
                    mFont.drawString(mFont.defaultFont, g, "- "
                            + Utils.numberFormat(amount567)
                            + " "
                            + (DataCenter.gI().ItemTemplate[567]).name + " " + Caption.rewardSuffix, grid.width
                            + 10, lineY, 0, -1, -16777216);
                }
            }
        }
    }

    @Override
    public void update() {
        super.update();
        if (getTabIndex() == 0) {
            grid.update();
        }
    }

    @Override
    public Vector getActions() {
        Vector vector = super.getActions();
        if (getTabIndex() == 0) {
            vector.addElement(grid.createAction(5001, this));
        }
        return vector;
    }

    /**
     * Counts the fragments for mode 79: one per option, but only for a type-14 template item with
     * level at most 0 that has no expiry (-1) or expires later than now. Options whose template
     * type is 14, or whose id is 340, 341, 283, 305 or 337, do not count, so five options
     * including id 340 give 4. Any exception while reading the options makes the result 0.
     */
    public static int costumeFragments(Item item) {
        if (item != null && item.getItemTemplate().type == 14 && item.level <= 0
                && (item.expiry == -1 || item.expiry > System.currentTimeMillis())) {
            int count = 0;
            try {
                for (ItemOption option : item.getOptions()){
                    int optionId = option.values[0];
                    if (option.getItemOptionTemplate().type != 14 && optionId != 340 && optionId != 341 && optionId != 283 && optionId != 305 && optionId != 337) {
                        count += 1;
                    }
                }
            } catch (Exception e) {
                count = 0;
            }
            return count;
        }
        return 0;
    }


    @Override
    public void returnItems() {
        super.returnItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // The item is written back into the inventory array for its TYPE_TEMP at its own
                // index, then the slot is cleared so it is never returned twice.
                Char.gI().getItemsByType(items[i].TYPE_TEMP)[items[i].index] = items[i];
                items[i] = null;
            }
        }
    }

}
