/*
 * Runs the item merge tab: the player moves bag items into a material grid, and a predicted result
 * appears in the result slot. On every frame, update() keeps primarySlot pointing at one of the
 * materials, and setPrimaryItem rebuilds the preview from all materials each time the primary
 * changes. Command 0 opens a confirm dialog that answers with command 2001, and only 2001 actually
 * sends the merge, either through AccessoryMerge or as message -50. Once the server's merged item
 * is passed to acceptMerged, the slots are emptied and previewReady holds the result on screen
 * until resetSelection clears the flag.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Arrays;
import java.util.Vector;

/**
 * Item merge tab.
 *
 * <p>A primary item and its materials are picked from the bag. The result is
 * predicted locally and the merge is sent to the server as message -50, or
 * through {@link AccessoryMerge} in accessory mode.</p>
 */
public class PriviRio_ItemMergeTab extends PriviRio_ItemPickerPanel {

    /** The primary item slot. */
    public Item[] primarySlot = new Item[1];

    /** Material slots; the primary item must also be among them. */
    public Item[] materials = new Item[28];

    /** {@code [result slot, primary slot, material grid]}. */
    private PriviRio_GridList[] slots = new PriviRio_GridList[3];

    /**
     * Shows Caption.combineLabel and fires command 0, which starts the merge confirmation in
     * onAction.
     */
    private PriviRio_Button mergeButton;

    /** 1 while the result slot is focused, otherwise 0. */
    public int mode;

    /**
     * Advanced once per update and drawn centred on the result slot; it is dropped as soon as it
     * reports finished.
     */
    public PriviRio_Effect effect;

    /** Locally predicted result, or the merged item passed to acceptMerged(). */
    public Item preview;

    /** Set by acceptMerged(); cleared by resetSelection(). */
    public boolean previewReady;

    /**
     * When set, AccessoryMerge handles filtering, preview, validation and sending, the grid grows
     * to 28 cells, and the texts come from mergeUi instead of Caption.
     */
    public boolean accessoryMode;

    /**
     * Supplies the title, progress, gain, limit, invalid and confirm texts, plus the accepts()
     * filter, all used in accessory mode.
     */
    public MergeUiContent mergeUi = MergeUiContent.fallback();

    /**
     * Both shorter constructors delegate to the full one with MergeUiContent.fallback(), so
     * mergeUi is never left unset by construction.
     */
    public PriviRio_ItemMergeTab(MainScreen screen) {
        this(screen, false, MergeUiContent.fallback());
    }

    public PriviRio_ItemMergeTab(MainScreen screen, boolean accessoryMode) {
        this(screen, accessoryMode, MergeUiContent.fallback());
    }

    public PriviRio_ItemMergeTab(MainScreen screen, boolean accessoryMode, MergeUiContent mergeUi) {
        // Tab 0 is the merge view and the second title is the bag; the accessory title replaces
        // the first tab's caption.
        super(screen, new String[]{
            accessoryMode ? mergeUi.title : Caption.tabTitles[7],
            Caption.bagTabTitle
        });
        this.accessoryMode = accessoryMode;
        this.mergeUi = mergeUi;

        // result slot, primary slot, material grid
        slots[0] = new PriviRio_GridList((byte) 1,   202, contentTop() + 20,  30,  30,  30, 1, 1);
        slots[1] = new PriviRio_GridList((byte) 1,   242, contentTop() + 20,  30,  30,  30, 1, 1);
        // The material grid has 7 rows of 4 cells of 32 pixels (4 fit the 128-pixel width), 28 in
        // all, one cell per materials entry, scrolling by rows; paint maps cell (row, col) to
        // materials[row * columnCount + col].
        slots[2] = new PriviRio_GridList((byte) 1,    14, contentTop() + 20, 128,  160, 32, 7, 4);

        mergeButton = createButton(width - 70, height - 33, Caption.combineLabel, this, 0, -8);
        addComponent(mergeButton, 0);
        // Accessory mode builds the same 28-entry array and 7 by 4 grid, keeping the cell count
        // equal to the array length so grid indices stay in bounds.
        if (accessoryMode) {
            materials = new Item[28];
            slots[2] = new PriviRio_GridList((byte) 1, 14, contentTop() + 20, 128, 160, 32, 7, 4);
        }
    }

    /**
     * Lists the bag items that may be added to the merge.
     */
    @Override
    public void refreshBag() {
        // bagItems is sized to the whole bag, and matching items are packed to the front, leaving
        // null entries at the tail.
        bagItems = new Item[Char.gI().arrItemBag.length];
        int count = 0;
        for (int idx = 0; idx < Char.gI().arrItemBag.length; idx++) {
            // In accessory mode an item must pass all three AccessoryMerge/mergeUi tests, and
            // canSelect also checks against the current materials, so the list changes as
            // materials are picked.
            if (Char.gI().arrItemBag[idx] != null
                    && (accessoryMode
                    ? AccessoryMerge.mergeable(Char.gI().arrItemBag[idx])
                        && mergeUi.accepts(Char.gI().arrItemBag[idx])
                        && AccessoryMerge.canSelect(Char.gI().arrItemBag[idx], materials)
                    : Char.gI().arrItemBag[idx].canMerge())) {
                bagItems[count] = Char.gI().arrItemBag[idx];
                count++;
            }
        }
    }

    @Override
    public void resetSelection(int i) {
        // Clearing previewReady lets update() resume syncing the primary slot after a finished
        // merge has been displayed.
        super.resetSelection(i);
        previewReady = false;
    }

    /**
     * Keeps the primary slot in sync with the materials:
     *   - the first material becomes primary when none is set,
     *   - the primary is cleared when it is no longer among the materials.
     */
    @Override
    public void update() {
        super.update();

        if (currentTab() == 0) {
            // While previewReady is set the syncing is skipped, so the result passed to
            // acceptMerged stays in preview.
            if (!previewReady) {
                if (primarySlot[0] == null) {
                    // The lowest-indexed non-null material becomes primary, and setPrimaryItem
                    // then computes the preview from all materials.
                    for (int idx = 0; idx < materials.length; idx++) {
                        if (materials[idx] != null) {
                            setPrimaryItem(materials[idx]);
                            break;
                        }
                    }
                } else {
                    boolean found = false;
                    // Matching uses equals(); if the primary is no longer among the materials,
                    // setPrimaryItem(null) also clears preview.
                    for (int idx = 0; idx < materials.length; idx++) {
                        if (materials[idx] != null && materials[idx].equals(primarySlot[0])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        setPrimaryItem(null);
                    } else {
                        boolean hasItems = false;
                        for (int idx = 0; idx < materials.length; idx++) {
                            if (materials[idx] != null) {
                                hasItems = true;
                            }
                        }
                        if (!hasItems) {
                            setPrimaryItem(null);
                        }
                    }
                }
            }
            // All three grids, including the primary slot that gets no menu command, are refreshed
            // every frame on the merge tab.
            for (int idx = 0; idx < slots.length; idx++) {
                slots[idx].update();
            }
        } else {
            // On the bag tab the candidate list is rebuilt each frame, so accessory filters always
            // see the current materials.
            refreshBag();
        }

        if (effect != null) {
            effect.advanceFrame();
            if (effect.isFinished()) {
                effect = null;
            }
        }
    }

    @Override
    public void paint(Graphics graphics) {
        // A bag tab index of 0 or less draws a plain frame with the tab's title; otherwise the
        // base class paints.
        if (getLastTabIndex() <= 0) {
            paintFrame(graphics, cx, cy, width, height, accessoryMode ? mergeUi.title : Caption.screenTitle, (byte) 2, frameActive);
        } else {
            super.paint(graphics);
        }

        if (currentTab() == 0) {
            // Hint label above the material grid
            if (!accessoryMode) {
                mFont.drawString(mFont.defaultFont, graphics, Caption.itemMergeHint, 14, contentTop() + 9, 0, -10831436, -16777216);
            }

            // Result info block
            if (previewReady) {
                // Blinks the done text: it is drawn on 7 of every 20 ticks (remainders 13 to 19).
                if (DataCenter.gI().gameTick % 20 > 12) {
                    mFont.drawString(mFont.defaultFont, graphics, Caption.itemMergeDone, 149, contentTop() + 108, 0, -2560, -16777216);
                }
            } else if (preview != null) {
                // Outside accessory mode the rate text is Caption.itemMergeRate passed to
                // Utils.replaceAll with preview.level * 6, so three extra materials give level 3
                // and the value 18.
                mFont.drawString(mFont.defaultFont, graphics, accessoryMode ? mergeUi.progress(preview.accessoryRank)
                    : Utils.replaceAll(Caption.itemMergeRate, "" + preview.level * 6), 149, contentTop() + 108, 0, -30976, -16777216);
                mFont.drawString(mFont.defaultFont, graphics, accessoryMode ? mergeUi.gain : Caption.itemMergeGain, 149, contentTop() + 124, 0, -10831436, -16777216);
                mFont.drawString(mFont.defaultFont, graphics, accessoryMode ? mergeUi.limit : Caption.itemMergeLimit, 149, contentTop() + 140, 0, -10831436, -16777216);
            }

            // Result slot
            paintItemSlot(graphics, slots[0].cx, slots[0].cy,
                    preview, slots[0].selectedIndex >= 0, Caption.slotLabel);

            // Material grid
            beginGrid(graphics, slots[2]);
            // The cell index row * columnCount + col also decides the highlight; for example, in
            // the 4-column grid row 2, col 3 is materials[11].
            for (int row = 0; row < slots[2].rowCount; row++) {
                for (int col = 0; col < slots[2].columnCount; col++) {
                    paintItemSlot(graphics,
                            col * slots[2].cellSize,
                            row * slots[2].cellSize,
                            materials[row * slots[2].columnCount + col],
                            row * slots[2].columnCount + col == slots[2].selectedIndex,
                            "");
                }
            }

            endGrid(graphics);
            if (effect != null) {
                // The effect is centred on the result slot, offset by half of its 30-pixel cell,
                // that is 15 pixels each way.
                effect.drawAt(graphics,
                        slots[0].cx + slots[0].cellSize / 2,
                        slots[0].cy + slots[0].cellSize / 2);
            }
        }
    }

    @Override
    public Vector getActions() {
        Vector vector = super.getActions();
        // Command ids are 1001 plus the grid index, giving 1001 for the result slot and 1003 for
        // the material grid.
        if (currentTab() == 0) {
            for (int i = 0; i < slots.length; i++) {
                if (i != 1) { // the primary slot gets no command
                    vector.addElement(slots[i].createAction(1001 + i, this));
                }
            }
        }
        return vector;
    }

    /**
     * Routes commands:
     *   - 0    → ask to confirm the merge,
     *   - 1001 → result slot,
     *   - 1002 → primary slot,
     *   - 1003 → material slot,
     *   - 2001 → send the merge.
     */
    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        // On the bag tab, command 0 first returns every slotted item to its inventory, before the
        // base handler runs.
        if (currentTab() == getLastTabIndex() && action.commandId == 0) {
            returnItems();
        }

        super.onAction(action, x, y);

        if (currentTab() == 0) {
            switch (action.commandId) {
                case 0:
                    // Only opens the confirm dialog; its confirm action re-enters here as 2001.
                    performMerge(true);
                    break;

                case 1001: // result slot
                    // The result slot needs a primary item; without one, the focus is reset
                    // through resetSelection(2) and a hint is shown instead of a menu.
                    if (primarySlot[0] == null) {
                        resetSelection(2);
                        DataCenter.gI().currentScreen.showMessage(Caption.selectPrimaryFirst, -1);
                        break;
                    }
                    // mode 1 records that the result slot, not a material, holds the focus.
                    mode = 1;
                    selectSlot(action.view, action.view.selectedIndex);
                    popup = createItemMenu(action, this, preview);
                    break;

                case 1002: // primary slot
                    mode = 0;
                    selectSlot(action.view, action.view.selectedIndex);
                    popup = createItemMenu(action, this, primarySlot[0]);
                    break;

                case 1003: { // material slot
                    mode = 0;
                    selectSlot(action.view, action.view.selectedIndex);
                    // The grid focus index is used directly as the materials index, which holds
                    // because the cell count equals materials.length.
                    int idx = action.view.selectedIndex;
                    popup = createGridItemMenu(action, this, materials[idx]);
                    break;
                }

                case 2001:
                    performMerge(false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Clears the focus on all three grids first, so only one cell across the tab is ever
     * highlighted.
     */
    private void selectSlot(PriviRio_ScrollList button, int index) {
        for (int i = 0; i < slots.length; i++) {
            slots[i].selectedIndex = -1;
        }
        button.selectedIndex = index;
    }

    /**
     * Empties the slots and shows the merged item in the result slot.
     */
    public void acceptMerged(Item e) {
        // Slots are emptied without returning their items to the inventory, and bagItems is
        // emptied so nothing is offered until the next refresh.
        Arrays.fill(materials, null);
        Arrays.fill(primarySlot, null);
        bagItems = new Item[0];
        this.preview = e;
        // Makes paint blink itemMergeDone and makes update() skip syncing until resetSelection
        // runs.
        previewReady = true;
    }

    /**
     * Returns all items still in the slots to their inventory.
     */
    @Override
    public void returnItems() {
        super.returnItems();
        for (int idx = 0; idx < materials.length; idx++) {
            if (materials[idx] != null) {
                // Each material goes back to the array that getItemsByType returns for its
                // TYPE_TEMP, at its own index, replacing whatever that entry holds.
                Char.gI().getItemsByType(materials[idx].TYPE_TEMP)[materials[idx].index] = materials[idx];
                materials[idx] = null;
            }
        }
    }

    /**
     * With confirm true only a dialog appears; with false the merge is sent. Any exception is
     * printed, and nothing further happens.
     */
    private void performMerge(boolean confirm) {
        try {
            if (accessoryMode) {
                // Accessory merges are checked by AccessoryMerge.valid before confirming and again
                // before sending, since both calls pass through here.
                if (!AccessoryMerge.valid(primarySlot[0], materials)) {
                    DataCenter.gI().currentScreen.showMessage(mergeUi.invalid, -1);
                    return;
                }
                if (confirm) {
                    DataCenter.gI().currentScreen.showConfirm(mergeUi.confirm, 2001, this);
                } else {
                    AccessoryMerge.send(primarySlot[0], materials);
                }
                return;
            }
            // A preview level above 0 means at least one material besides the primary; otherwise
            // only the hint message is shown.
            if (this.preview != null && this.preview.level > 0) {
                if (confirm) {
                    DataCenter.gI().currentScreen.showConfirm(Caption.itemMergeConfirm, 2001, this);
                } else {
                    Message message = new Message((byte) -50);
                    Vector vector = new Vector();

                    // Items with the result's id go first, then the remaining materials
                    for (int idx = 0; idx < materials.length; idx++) {
                        if (materials[idx] != null) {
                            if (materials[idx].id == this.preview.id) {
                                vector.insertElementAt(materials[idx], 0);
                            } else {
                                vector.add(materials[idx]);
                            }
                        }
                    }

                    // The payload is a count byte followed by a type byte and a short bag index
                    // per item; with at most 28 materials the count fits a byte.
                    message.writeByte(vector.size());
                    for (int idx = 0; idx < vector.size(); idx++) {
                        message.writeByte(((Item) vector.get(idx)).TYPE_TEMP);
                        message.writeShort(((Item) vector.get(idx)).index);
                    }
                    message.send();
                }
            } else {
                DataCenter.gI().currentScreen.showMessage(Caption.itemMergeHint, -65536);
            }
        } catch (Exception e) {
            Utils.println(e);
        }
    }

    /**
     * Sets {@code primarySlot[0]} and, if non-null, rebuilds the predicted
     * result from all current materials.
     *
     * <p>Options of the same type are summed; each material other than the
     * primary item also adds a zero-value option whose template name matches
     * the item's name. The result level is the number of other materials.</p>
     */
    public void setPrimaryItem(Item item) {
        // Every call rebuilds preview from scratch, so callers must call it again after the
        // materials change for the prediction to follow.
        primarySlot[0] = item;

        if (primarySlot[0] == null) {
            preview = null;
        } else {
            if (accessoryMode) {
                // Accessory previews come entirely from AccessoryMerge, and the lock flag and
                // level below are not applied.
                preview = AccessoryMerge.preview(primarySlot[0], materials);
                return;
            }

            // Determine preview level  (level = filledSlots − 1, floored at 0)
            preview = primarySlot[0].copy();
            preview.level = -1;
            for (int idx = 0; idx < materials.length; idx++) {
                if (materials[idx] != null) {
                    preview.level++;
                }
            }
            if (preview.level < 0) {
                preview.level = 0;
            }

            // Build aggregated option vector
            Vector mergedOptions  = new Vector(); // summed options
            Vector templateOptions = new Vector(); // zero-value options named after the materials

            for (int idx = 0; idx < materials.length; idx++) {
                ItemOption[] options;
                if (materials[idx] == null) continue;
                options = materials[idx].getOptions();
                if (options == null) continue;

                // A material other than the primary adds the option template named like it
                if (!materials[idx].equals(primarySlot[0])) {
                    for (int j = 0; j < DataCenter.gI().ItemOptionTemplate.length; j++) {
                        if (DataCenter.gI().ItemOptionTemplate[j].name.trim().toLowerCase()
                                .equals(materials[idx].getItemTemplate().name.trim().toLowerCase())) {
                            templateOptions.add(new ItemOption(
                                    DataCenter.gI().ItemOptionTemplate[j].id + ",0,0"));
                            break;
                        }
                    }
                }

                // Accumulate option params into mergedOptions
                for (int j = 0; j < options.length; j++) {
                    boolean add = true;
                    for (int k = 0; k < mergedOptions.size(); k++) {
                        // if same option type (params[0]) as an existing entry, sum params
                        if (((ItemOption) mergedOptions.get(k)).params[0] == options[j].params[0]) {
                            ((ItemOption) mergedOptions.get(k)).setValue(
                                    ((ItemOption) mergedOptions.get(k)).params[1] + options[j].params[1]);
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        mergedOptions.add(options[j]);
                    }
                }
            }

            // Template options are appended after the summed ones and are never merged with each
            // other, so duplicates stay separate.
            mergedOptions.addAll(templateOptions);
            preview.strOptions = Item.optionsToString(mergedOptions);

            // level  = (count of additional materials)
            int count = 0;
            for (int idx = 0; idx < materials.length; idx++) {
                if (materials[idx] != null && !materials[idx].equals(primarySlot[0])) {
                    count++;
                }
            }
            // The level is the count of non-null materials not equal to the primary; a primary
            // plus three others gives 3, stored as a byte.
            preview.level = (byte) count;

            preview.isLock = true;
        }
    }
}
