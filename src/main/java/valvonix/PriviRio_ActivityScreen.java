/*
 * Builds a weekly activity panel. The constructor reads a server info text and the activity data
 * from the incoming message, merges the data into a shared static schedule, and lays out scroll
 * regions for the info text, a per-day grid of entries, and two expandable lists of entries and
 * guides. The static schedule starts as a built-in week, which is kept as a copy, and
 * syncActivitySchedule replaces it with server rows whenever ActivityContent.rows() hands back a
 * different list. Commands from the grid, the day buttons and the menus go through onCommand,
 * which takes the selected entry of currentDay and sends the player to its map or NPC, or opens a
 * destination menu whose choices reach onCommand and tryJoinEvent. Each update advances every
 * scroll region and enables or disables the check-update button, while paint draws the info text.
 */
package valvonix;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.weltarex.model.Caption;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PriviRio_ActivityScreen extends PriviRio_TabPanel {
    /**
     * Shared by every instance and by the static helpers. The static block fills it, and
     * syncActivitySchedule later swaps in a rebuilt, sorted Vector of PriviRio_ActivityEntry values,
     * which entriesForDay filters by day.
     */
    private static Vector schedule = new Vector();
    /**
     * A sorted copy of the built-in week, taken at the end of the static block, so later swaps of
     * schedule never change it. It is restored whenever ActivityContent.rows() is null.
     */
    private static Vector legacySchedule;
    /**
     * The exact list object that was last turned into schedule. The check compares identity, so a
     * list changed in place without being replaced does not trigger a rebuild.
     */
    private static List<ActivityContent.Entry> loadedSchedule;
    /**
     * Reassigned on every pass of the static loop, so it ends up holding the last day's instance.
     * Only its start and end are read, and those are the same on every day.
     */
    private static PriviRio_ActivityEntry primaryEvent;
    /**
     * These three are the timed sessions with the same title on map 57. Their windows are checked
     * only while there are no server rows.
     */
    private static PriviRio_ActivityEntry morningEvent;
    private static PriviRio_ActivityEntry afternoonEvent;
    private static PriviRio_ActivityEntry eveningEvent;
    /**
     * Per-tab scroll regions, indexed by currentTab(). Slot 0 is the main list. Tabs 2 and 3 also
     * use slot 1 for the detail text and slot 2 for the single header row shown when a row is
     * expanded.
     */
    private PriviRio_ScrollList[][] regions;
    /**
     * Grid of the entries for currentDay, laid out in seven columns and rebuilt by rebuildScroll.
     */
    private PriviRio_GridList listScroll;
    /**
     * Day index from 0 to 6, matched against PriviRio_ActivityEntry.day.
     */
    private int currentDay;
    private int cellWidth;
    private int listHeight;
    private int headerHeight;
    private int marginX;
    private int topY;
    private int reservedOffset;
    private Vector infoLines = new Vector();
    private Vector detailLines = new Vector();
    private Vector guideLines = new Vector();
    /**
     * Row 0 holds the titles shown in the list, and row 1 holds the matching detail text, read
     * with the same index when an entry is expanded.
     */
    private String[][] entryNames;
    /**
     * Same two-row layout as entryNames: guide titles in row 0 and their text in row 1.
     */
    private String[][] guideTexts;
    /**
     * When true, the panel shows the chosen row's header and details instead of the list. Commands
     * 9980/9981 and 8980/8981 set and clear these flags.
     */
    private boolean entryExpanded;
    private boolean guideExpanded;
    private int selectedEntry;
    private int selectedGuide;
    private PriviRio_Button checkUpdateButton;
    /**
     * Reward items per entry row, drawn by paintEntryPanel. A null row draws no icons.
     */
    private Item[][] entryItems;
    private PriviRio_ScrollList[][] itemSlots;
    /**
     * The item picked through command 3000. It is highlighted in the expanded reward row when
     * equals() matches.
     */
    private Item selectedItem;

    public PriviRio_ActivityScreen(MainScreen screen, Message message) {
        super(screen);

        try {
            // The info string is read before ActivityContent.read, because both come from the same
            // message stream in that order.
            String serverInfo = message.readUTF();
            ActivityContent.read(message.reader.dis);
            // Runs after the read, so schedule reflects any rows just received.
            syncActivitySchedule();
            PriviRio_MenuData tabs;
            (tabs = new PriviRio_MenuData(5000)).captions = new String[]{"Cập nhật mới"};
            setTabs(tabs, 170, 74, 4);
            this.frameActive = false;
            // The size is set first because the widths below are derived from it.
            this.setSize(348, 216);
            this.currentDay = ActivityContent.day();
            // With a width of 348, (348 - 10) / 7 gives 48 pixels per day column, and the integer
            // division drops the remainder.
            this.cellWidth = (width - 10) / 7;
            // The same inner width is split six ways: 338 / 6 = 56, so titles are cut to 56 - 12 =
            // 44 pixels below.
            int titleWidth = (width - 10) / 6;
            this.listHeight = this.getContentHeight() - 30;
            this.headerHeight = 35;
            this.marginX = 6;
            this.topY = this.getContentY() + 2;
            this.regions = new PriviRio_ScrollList[4][];
            this.regions[0] = new PriviRio_ScrollList[1];
            // Day strip: seven cells of cellWidth in a single row 18 pixels high.
            this.regions[0][0] = new PriviRio_ScrollList((byte)0, this.marginX, this.topY, this.cellWidth * 7, 18, this.cellWidth, 7);

            int index;
            // All seven days are truncated, not only the one shown, so switching days needs no new
            // measuring.
            for (index = 0; index < 7; ++index) {
                Iterator iterator = entriesForDay(index).iterator();

                while (iterator.hasNext()) {
                    PriviRio_ActivityEntry entry;
                    (entry = (PriviRio_ActivityEntry) iterator.next()).shortTitle = mFont.splitLines(mFont.smallFont, entry.title, titleWidth - 12);
                }
            }

            // Sorts the shared schedule again before the grid is built from it.
            java.util.Collections.sort(schedule, PriviRio_ActivityEntry.COMPARATOR);
            this.rebuildScroll();

            // A failure in this block is swallowed, which leaves regions[0][0] as the day strip
            // built above.
            try {
                String[] lines = Utils.split(serverInfo, "\\n");
                this.infoLines.clear();
                // The wrap width is the panel width minus 54 pixels. A heading goes first, and
                // each source line below may turn into several rows.
                this.infoLines.addAll(mFont.wrap(mFont.defaultFont, "Thông tin hoạt động từ máy chủ", this.width - 8 - 46));

                for (index = 0; index < lines.length; ++index) {
                    this.infoLines.addAll(mFont.wrap(mFont.defaultFont, lines[index], this.width - 8 - 46));
                }

                // Replaces the day strip in tab 0 with a list whose row count equals the number of
                // wrapped lines, at 14 pixels per row. paintInfoText reads those lines back by row
                // index.
                this.regions[0] = new PriviRio_ScrollList[1];
                this.regions[0][0] = new PriviRio_ScrollList((byte)1, 14, this.getContentY() + 14, this.width - 8 - 20, 154, 14, this.infoLines.size());
            } catch (Exception ignored) {
            }

            // Two empty rows, so the entry list in tab 2 starts with zero rows.
            this.entryNames = new String[2][0];
            this.regions[2] = new PriviRio_ScrollList[3];
            // Tab 2 has three regions: the entry list, the detail text (0 rows until an entry is
            // chosen), and a one-row header for the expanded entry.
            this.regions[2][0] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 11, this.width - 8 - 18, 162, 27, this.entryNames[0].length);
            this.regions[2][1] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 45, this.width - 8 - 18, 105, 15, 0);
            this.regions[2][2] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 11, this.width - 8 - 18, 27, 27, 1);
            // The guide list in tab 3 gets one row per title in guideTexts[0].
            this.guideTexts = ActivityContent.guides(com.weltarex.model.GuideData.DATA);
            this.regions[3] = new PriviRio_ScrollList[3];
            this.regions[3][0] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 11, this.width - 8 - 18, 162, 27, this.guideTexts[0].length);
            this.regions[3][1] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 45, this.width - 8 - 18, 120, 15, 0);
            this.regions[3][2] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 11, this.width - 8 - 18, 27, 27, 1);
            // The flag is true only when none of today's entries reports isRunning().
            GameSrc.gI().noActivityRunning = null == findActiveEntry();
            // The button sends command 1011, which runs the version check again in onCommand.
            this.checkUpdateButton = this.addButton(this.width - 75, this.height - 37, "Check Update", this, 1011, -8);
            this.addToTab(this.checkUpdateButton, 0);
            // Sends command 2907, which opens the download page for the current platform.
            this.addToTab(this.addButton(this.width - 75 - 65, this.height - 37, "Tải bản mới", this, 2907, -8), 0);
            this.selectTab(0);
            // Compares the published mod version with the running one
            String latestVersion = Binary.loadText(System.getProperty("privirio.updates.checkmod", "http://updates.example/checkmod.txt"), 2);
            // Any difference after trimming whitespace shows the notice. A thrown exception skips
            // it and is caught below.
            if (latestVersion != null && !latestVersion.trim().equals(AutoPro.VER)) {
            DataCenter.gI().currentScreen.showMessage("Đã có phiên bản Mod mới " + latestVersion + " hãy cập nhật bản mới nha.", -2560);
            }
        } catch (Exception e) {
            // Any failure during the setup above ends up here and is logged. One that happens before
            // the check-update button is set is rethrown, as the panel cannot be used without it.
            // Fields meant to be set after the failing step keep their default values.
            Utils.println(e);
            if (this.checkUpdateButton == null) {
                throw new RuntimeException(e);
            }
        }

    }


    private void initEntryItems() {
        int[][] itemIds;
        (itemIds = new int[this.entryNames[0].length][])[3] = new int[]{164, 174, 5};
        itemIds[4] = new int[]{164, 175, 4};
        itemIds[5] = new int[]{164, 248, 6};
        itemIds[6] = new int[]{564, 428, 218};
        itemIds[7] = new int[]{164, 562, 5};
        itemIds[8] = new int[]{163, 5};
        itemIds[9] = new int[]{7, 163};
        itemIds[10] = new int[]{164, 310, 6};
        itemIds[11] = new int[]{216, 4, 163};
        itemIds[12] = new int[]{191, 599, 218};
        itemIds[13] = new int[]{163, 192};
        itemIds[14] = new int[]{163, 476};
        itemIds[15] = new int[]{6, 163};
        itemIds[16] = new int[]{8, 163, 354};
        itemIds[17] = new int[]{6, 163};
        this.entryItems = new Item[itemIds.length][];
        this.itemSlots = new PriviRio_ScrollList[itemIds.length][];

        for (int row = 0; row < itemIds.length; ++row) {
            if (itemIds[row] != null) {
                this.entryItems[row] = new Item[itemIds[row].length];
                this.itemSlots[row] = new PriviRio_ScrollList[itemIds[row].length];

                for (int slot = 0; slot < itemIds[row].length; ++slot) {
                    this.entryItems[row][slot] = new Item(itemIds[row][slot], true);
            if ((row == 3 || row == 6) && slot < 4 || row == 8 || this.entryItems[row][slot].id == 685 || this.entryItems[row][slot].id == 164 || this.entryItems[row][slot].id == 698) {
                        this.entryItems[row][slot].isLock = false;
                    }

                    this.itemSlots[row][slot] = new PriviRio_ScrollList((byte)1, 75 + slot * 35, this.getContentY() + this.height - 63, 28, 28, 1, 1);
                }
            }
        }

    }

    /**
     * Syncs first so the answer uses the current server rows. It then returns the first of today's
     * entries, in schedule order, whose isRunning() is true, or null if there is none.
     */
    public static PriviRio_ActivityEntry findActiveEntry() {
        syncActivitySchedule();
        int day = ActivityContent.day();
        Vector entries = entriesForDay(day);

        for(int index = 0; index < entries.size(); ++index) {
            PriviRio_ActivityEntry entry;
            if ((entry = (PriviRio_ActivityEntry)entries.get(index)).isRunning() ) {
                return entry;
            }
        }

        return null;
    }

    /**
     * A linear scan that keeps schedule order. It returns a new Vector, so later syncs do not
     * change a list a caller already holds. A day with no entries gives an empty Vector.
     */
    private static Vector entriesForDay(int day) {
        Vector entries = new Vector();

        for(int index = 0; index < schedule.size(); ++index) {
            if (((PriviRio_ActivityEntry)schedule.get(index)).day == day) {
                entries.add(schedule.get(index));
            }
        }

        return entries;
    }

    @Override
    public Vector getActions() {
        // Adds one touch action with command 1030 for each region of the current tab, on top of
        // the base buttons.
        Vector buttons = super.getActions();

        for(int index = 0; index < this.regions[this.getTabIndex()].length; ++index) {
            buttons.addElement(this.regions[this.getTabIndex()][index].createAction(1030, this));
        }

        return buttons;
    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        translateTo(graphics, cx, cy);
        // The info text is drawn on every tab, on top of the base panel.
        this.paintInfoText(graphics);
    }

    private void paintInfoText(Graphics graphics) {
        drawFrame(graphics, 9, this.getContentY() + 5, this.width - 8 - 10, this.getContentHeight() - 10, 4, 55, 56, 1, 1);
        // Clipping to the region keeps partly scrolled rows inside its bounds.
        beginGrid(graphics, this.regions[this.getTabIndex()][0]);

        for(int row = 0; row < this.regions[this.getTabIndex()][0].rowCount; ++row) {
            // Only rows scrolled into view are drawn. Each is placed at row times rowHeight plus 6
            // inside the clip.
            if (this.regions[this.getTabIndex()][0].isRowVisible(row)) {
                int rowHeight = this.regions[this.getTabIndex()][0].rowHeight;
                mFont.drawString(graphics, (String)this.infoLines.get(row), 5, row * rowHeight + 6, 0, -1);
            }
        }

        endList(graphics);
    }

    /**
     * Draws tab 2 in two modes. Collapsed, it shows a list of entryNames[0] rows with any reward
     * icons aligned to the right. Expanded, it shows the chosen title as a header, its wrapped
     * detail lines and a row of reward slots.
     */
    private void paintEntryPanel(Graphics graphics) {
        drawFrame(graphics, 7, this.getContentY() + 5, this.width - 8 - 6, this.getContentHeight() - 10, 4, 55, 56, 1, 1);
        if (!this.entryExpanded) {
            beginGrid(graphics, this.regions[this.getTabIndex()][0]);

            for(int row = 0; row < this.regions[this.getTabIndex()][0].rowCount; ++row) {
                if (this.regions[this.getTabIndex()][0].isRowVisible(row)) {
                    int rowHeight = this.regions[this.getTabIndex()][0].rowHeight;
                    drawFrame(graphics, 0, row * rowHeight, this.regions[this.getTabIndex()][0].width, 26, -17, 84, 5, 1, 1);
                    PriviRio_Sprites.draw(graphics, 395, 0, 6, row * rowHeight + 8, 20);
                    // A pressed row moves its text down one pixel as press feedback.
                    if (this.regions[this.getTabIndex()][0].pressedRow == row) {
                        mFont.drawString(graphics, this.entryNames[0][row], 22, 13 + row * rowHeight, 0, -1);
                    } else {
                        mFont.drawString(graphics, this.entryNames[0][row], 22, 12 + row * rowHeight, 0, -1);
                    }

                    if (this.entryItems != null && this.entryItems[row] != null) {
                        for(int slot = 0; slot < this.entryItems[row].length; ++slot) {
                            if (this.entryItems[row][slot] != null) {
                                // Icons line up from the right edge. With three items and a width
                                // of 300, x runs 225, 250, 275, at a 25 pixel step.
                                UiArtPanels.drawImage(graphics, 53, 0, this.regions[this.getTabIndex()][0].width - this.entryItems[row].length * 25 + slot * 25, 2 + row * rowHeight, 22, 22);
                                PriviRio_Sprites.drawIcon(graphics, this.entryItems[row][slot].getItemTemplate().idIcon, 0,
                                        this.regions[this.getTabIndex()][0].width - this.entryItems[row].length * 25 + slot * 25 + 12, 1 + row * rowHeight + 12, 3);
                                // Locked items get an overlay image on top of the icon.
                                if (this.entryItems[row][slot].isLock) {
                                    PriviRio_Sprites.drawImage(graphics, 44, 0, this.regions[this.getTabIndex()][0].width - this.entryItems[row].length * 25 + slot * 25 + 2,
                                            2 + row * rowHeight + 2, 80);
                                }
                            }
                        }
                    }
                }
            }

            endList(graphics);
            this.regions[this.getTabIndex()][0].paintScrollBar(graphics, -4, -10);
        } else {
            beginGrid(graphics, this.regions[this.getTabIndex()][2]);
            drawFrame(graphics, 0, 0 * this.regions[this.getTabIndex()][2].rowHeight, this.regions[this.getTabIndex()][2].width, 26, -17, 84, 5, 1, 1);
            // While the header row is pressed, its text drops a pixel and the arrow is drawn faded
            // at opacity 30, then the opacity is reset so later drawing is not affected.
            if (this.regions[this.getTabIndex()][2].pressedRow == 0) {
                mFont.drawString(graphics, this.entryNames[0][this.selectedEntry], 22, 13, 0, -1);
                graphics.setOpacity(30);
                PriviRio_Sprites.draw(graphics, 398, 0, this.regions[this.getTabIndex()][2].width - 21, 5, 20);
                graphics.resetOpacity();
            } else {
                mFont.drawString(graphics, this.entryNames[0][this.selectedEntry], 22, 12, 0, -1);
                PriviRio_Sprites.draw(graphics, 398, 0, this.regions[this.getTabIndex()][2].width - 22, 4, 20);
            }

            PriviRio_Sprites.draw(graphics, 396, 0, 6, 0 * this.regions[this.getTabIndex()][2].rowHeight + 8, 20);
            endList(graphics);
            beginGrid(graphics, this.regions[this.getTabIndex()][1]);

            // Every detail line is drawn, and the clip hides those outside the region.
            for(int line = 0; line < this.regions[this.getTabIndex()][1].rowCount; ++line) {
                mFont.drawString(mFont.defaultFont, graphics, (String)this.detailLines.get(line), 2, 6 + line * this.regions[this.getTabIndex()][1].rowHeight, 0, -1, 0);
            }

            endList(graphics);
            this.regions[this.getTabIndex()][1].paintScrollBar(graphics, -12, -10);
            // Reward slots start at x 75 and sit 35 pixels apart. The slot holding selectedItem is
            // drawn highlighted.
            if (this.entryItems != null && this.entryItems.length > 0 && this.entryItems[this.selectedEntry] != null) {
                mFont.drawString(graphics, Caption.rewardsLabel, 16, this.getContentY() + this.height - 52, 0, -1);

                for(int slot = 0; slot < this.entryItems[this.selectedEntry].length; ++slot) {
                    if (this.entryItems[this.selectedEntry][slot] != null) {
                        this.paintItemSlot(graphics, 75 + slot * 35, this.getContentY() + this.height - 72, this.entryItems[this.selectedEntry][slot],
                                this.selectedItem != null && this.selectedItem.equals(this.entryItems[this.selectedEntry][slot]));
                    }
                }
            }

        }
    }

    /**
     * Draws tab 3 the same way as the entry panel, using guideTexts and guideLines, with no reward
     * icons.
     */
    private void paintGuidePanel(Graphics graphics) {
        drawFrame(graphics, 7, this.getContentY() + 5, this.width - 8 - 6, this.getContentHeight() - 10, 4, 55, 56, 1, 1);
        if (!this.guideExpanded) {
            beginGrid(graphics, this.regions[this.getTabIndex()][0]);

            for(int row = 0; row < this.regions[this.getTabIndex()][0].rowCount; ++row) {
                if (this.regions[this.getTabIndex()][0].isRowVisible(row)) {
                    int rowHeight = this.regions[this.getTabIndex()][0].rowHeight;
                    drawFrame(graphics, 0, row * rowHeight, this.regions[this.getTabIndex()][0].width, 26, -17, 84, 5, 1, 1);
                    PriviRio_Sprites.draw(graphics, 395, 0, 6, row * rowHeight + 8, 20);
                    if (this.regions[this.getTabIndex()][0].pressedRow == row) {
                        mFont.drawString(graphics, this.guideTexts[0][row], 22, 13 + row * rowHeight, 0, -1);
                    } else {
                        mFont.drawString(graphics, this.guideTexts[0][row], 22, 12 + row * rowHeight, 0, -1);
                    }
                }
            }

            endList(graphics);
        } else {
            beginGrid(graphics, this.regions[this.getTabIndex()][2]);
            drawFrame(graphics, 0, 0 * this.regions[this.getTabIndex()][2].rowHeight, this.regions[this.getTabIndex()][2].width, 26, -17, 84, 5, 1, 1);
            if (this.regions[this.getTabIndex()][2].pressedRow == 0) {
                mFont.drawString(graphics, this.guideTexts[0][this.selectedGuide], 22, 13, 0, -1);
                graphics.setOpacity(30);
                PriviRio_Sprites.draw(graphics, 398, 0, this.regions[this.getTabIndex()][2].width - 21, 5, 20);
                graphics.resetOpacity();
            } else {
                mFont.drawString(graphics, this.guideTexts[0][this.selectedGuide], 22, 12, 0, -1);
                PriviRio_Sprites.draw(graphics, 398, 0, this.regions[this.getTabIndex()][2].width - 22, 4, 20);
            }

            PriviRio_Sprites.draw(graphics, 396, 0, 6, 0 * this.regions[this.getTabIndex()][2].rowHeight + 8, 20);
            endList(graphics);
            beginGrid(graphics, this.regions[this.getTabIndex()][1]);

            for(int line = 0; line < this.regions[this.getTabIndex()][1].rowCount; ++line) {
                mFont.drawString(mFont.defaultFont, graphics, (String)this.guideLines.get(line), 2, 6 + line * this.regions[this.getTabIndex()][1].rowHeight, 0, -1, 0);
            }

            endList(graphics);
            this.regions[this.getTabIndex()][1].paintScrollBar(graphics, -12, -10);
        }

    }

    @Override
    public void update() {
        // Updates every region of every tab, not only the one shown, and skips null rows and slots.
        for(int tab = 0; tab < this.regions.length; ++tab) {
            for(int index = 0; this.regions[tab] != null && index < this.regions[tab].length; ++index) {
                if (this.regions[tab][index] != null) {
                    this.regions[tab][index].update();
                }
            }
        }

        if (this.listScroll != null) {
            this.listScroll.update();
        }
        // The check-update button is disabled while an entry with index 2 to 11 is expanded, and
        // enabled in every other state.
        if (this.entryExpanded && selectedEntry > 1 && selectedEntry < 12) {
            this.checkUpdateButton.setEnabled(false);
        } else {
            this.checkUpdateButton.setEnabled(true);
        }
    }

    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        super.onAction(action, x, y);
        // Commands 1020 to 1029 pick a day from the source's selected index. A negative index
        // means nothing was chosen and is ignored.
        if (action.commandId >= 1020 && action.commandId < 1030 && action.list.selectedIndex >= 0) {
            this.currentDay = action.list.selectedIndex;
            this.rebuildScroll();
        }

        // Recomputed on every command, so the indices below match the grid built for currentDay.
        Vector dayEntries = entriesForDay(this.currentDay);
        switch(action.commandId) {
        case 1010:
            // This bounds check stops a stale grid selection, for example index 11 on a day with
            // only 10 entries.
            if (this.listScroll.selectedIndex >= 0 && this.listScroll.selectedIndex < dayEntries.size()) {
                // A character whose idClass is 0 or below is refused before any entry is looked
                // at.
                if (Char.gI().idClass <= 0) {
                    this.popup = showLabel(Caption.noClassNotice, this, x, y, 180);
                    return;
                }

                PriviRio_ActivityEntry entry;
                // An npcId of -2 marks an entry that cannot be joined, such as the titles[5] rows
                // in the built-in week.
                if ((entry = (PriviRio_ActivityEntry)dayEntries.get(this.listScroll.selectedIndex)).npcId == -2) {
                    this.popup = showLabel(Caption.unavailableNotice, this, x, y, 180);
                } else {
                    // Entries on map 57 open a menu of five destinations. The option ids 2001 to
                    // 2005 pair with Caption.destinationNames in order.
                    if (entry.mapId == 57) {
                        Vector options;
                        (options = new Vector()).addElement(new PriviRio_MenuItem(2001, Caption.destinationNames[0]));
                        options.addElement(new PriviRio_MenuItem(2002, Caption.destinationNames[1]));
                        options.addElement(new PriviRio_MenuItem(2003, Caption.destinationNames[2]));
                        options.addElement(new PriviRio_MenuItem(2004, Caption.destinationNames[3]));
                        options.addElement(new PriviRio_MenuItem(2005, Caption.destinationNames[4]));
                        if (options.size() > 0) {
                            // Parallel arrays: captions[i] and ids[i] describe the same option.
                            String[] captions = new String[options.size()];
                            short[] ids = new short[options.size()];

                            for(int index = 0; index < options.size(); ++index) {
                                PriviRio_MenuItem option = (PriviRio_MenuItem)options.elementAt(index);
                                captions[index] = option.caption;
                                ids[index] = (short)option.id;
                            }

                            this.popup = createPopupMenu(this, x, y, new PriviRio_MenuData(3000, ids, captions));
                        }
                    } else {
                        // Other entries ask for confirmation, with the entry title substituted
                        // into the prompt and 2001 as the command.
                        DataCenter.gI().currentScreen.showConfirm(Utils.replaceAll(Caption.joinConfirm, entry.title), 2001, this);
                    }
                }
            }
            break;
        case 1011:
            // The same version check as in the constructor, but this one also reports when nothing
            // newer exists.
            String latestVersion = Binary.loadText(System.getProperty("privirio.updates.checkmod", "http://updates.example/checkmod.txt"), 2);
            if (latestVersion == null) DataCenter.gI().currentScreen.showMessage("Không kiểm tra được bản mới.", -2560); else if (!latestVersion.trim().equals(AutoPro.VER)) {
                DataCenter.gI().currentScreen.showMessage("Đã có phiên bản Mod mới " + latestVersion + " hãy cập nhật bản mới nha.", -2560);
            } else {
                DataCenter.gI().currentScreen.showMessage("Hông có gì mới :D", -2560);
            }
            break;
        case 2001:
            PriviRio_ActivityEntry entry;
            // Reuses the grid selection from command 1010 without a new bounds check, so the grid
            // must not change between the confirm and this command. A mapId of 0 or above travels
            // to the entry's NPC on that map.
            if ((entry = (PriviRio_ActivityEntry)dayEntries.get(this.listScroll.selectedIndex)).mapId >= 0) {
                GameSrc.gI().travelTarget = new PriviRio_TravelTarget(entry.npcId, -1, -1, entry.mapId, 0, 0);
            } else if (entry.npcId >= 0) {
                if (entry.npcId == 30) {
                    // With no server rows, the built-in 18:00 to 18:45 window (64800 to 67500
                    // seconds) decides. With rows, activeKind(0) decides.
                    boolean open = ActivityContent.rows() == null
                            ? ActivityContent.active(ActivityContent.day(), primaryEvent.start, primaryEvent.end)
                            : ActivityContent.activeKind(0);
                    // Returns before close(), so the panel stays open when the event is closed.
                    if (!open) {
                        GameSrc.gI().showMessage(Caption.eventClosedNotice, -1);
                        return;
                    }

                    // A player already on map 86 only gets a notice, and no travel target is set.
                    if (GameSrc.gI().mapID == 86) {
                        GameSrc.gI().showMessage(Caption.alreadyThereNotice, -2560);
                    } else {
                        GameSrc.gI().travelTarget = new PriviRio_TravelTarget(86, 0, 0);
                    }
                } else {
                    GameSrc.moveToNpc(entry.npcId);
                }
            }

            // Closes after travel is set up, and also when neither mapId nor npcId is 0 or above.
            this.close();
            break;
        case 2907:
            // Only Android and Desktop open a download page. Other platforms get only the message
            // below.
            if ((Gdx.app.getType() == Application.ApplicationType.Android)) {
                Gdx.net.openURI(System.getProperty("privirio.updates.download", "https://updates.example/taigameallserver/") + "PriviRioClient.apk");
            } else if ((Gdx.app.getType() == Application.ApplicationType.Desktop)) {
                Gdx.net.openURI(System.getProperty("privirio.updates.download", "https://updates.example/taigameallserver/") + "PriviRioClient.zip");
            }

            DataCenter.gI().currentScreen.showMessage("Hãy truy cập đường dẫn và tải phiên bản mới.", -2560);
            break;
        case 3000:
            // The action carries the tapped Item, which the popup shows and the expanded panel
            // highlights.
            this.selectedItem = (Item)action.data;
            this.popup = PriviRio_ItemSlot.createItemInfo(this, action.x + 2, action.y, 32, this.selectedItem);
            SoundManager.getInstance().playTapSound();
            break;
        case 8980:
            // A negative index means no guide row was hit, so the panel stays collapsed.
            if (action.list.selectedIndex >= 0) {
                this.selectedGuide = action.list.selectedIndex;
                String[] lines = Utils.split(this.guideTexts[1][this.selectedGuide], "\\n");
                this.guideLines.clear();

                for(int index = 0; index < lines.length; ++index) {
                    this.guideLines.addAll(mFont.wrap(mFont.defaultFont, lines[index], this.width - 8 - 40));
                }

                // The detail region is rebuilt so its row count matches the new wrapped lines,
                // with rows 15 pixels high in a 120 pixel window.
                this.regions[3][1] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 45, this.width - 8 - 18, 120, 15, this.guideLines.size());
                this.guideExpanded = true;
            }
            break;
        case 8981:
            this.guideExpanded = false;
            break;
        case 9980:
            if (action.list.selectedIndex >= 0) {
                this.selectedEntry = action.list.selectedIndex;
                String[] lines = Utils.split(this.entryNames[1][this.selectedEntry], "\\n");
                this.detailLines.clear();

                for(int index = 0; index < lines.length; ++index) {
                    this.detailLines.addAll(mFont.wrap(mFont.defaultFont, lines[index], this.width - 8 - 40));
                }

                // Same rebuild as for guides, but with a 105 pixel window, leaving room below for
                // the reward slots.
                this.regions[2][1] = new PriviRio_ScrollList((byte)1, 13, this.getContentY() + 45, this.width - 8 - 18, 105, 15, this.detailLines.size());
                this.entryExpanded = true;
            }
            break;
        case 9981:
            // Collapsing keeps selectedEntry, so the check-update button logic in update only
            // looks at it again once a row is expanded.
            this.entryExpanded = false;
        }

    }

    private void rebuildScroll() {
        // Seven columns of cellWidth, a visible height of three cells, and ceilDiv(count, 7) rows.
        // A day with 12 entries gives 2 rows, and so does one with 11.
        this.listScroll = new PriviRio_GridList((byte)1, 6, this.getContentY() + 25, this.cellWidth * 7, this.cellWidth * 3, this.cellWidth, Utils.ceilDiv(entriesForDay(this.currentDay).size(), 7), 7);
    }

    @Override
    public void onCommand(int commandId, Object data, PriviRio_ActionSource dialog) {
        // Each of 2001 to 2005 maps to one destination map and spawn point. The panel closes
        // whether or not tryJoinEvent lets the player travel.
        switch(commandId) {
            case 2001:
                tryJoinEvent(57, 958, 443);
                this.close();
                break;
            case 2002:
                tryJoinEvent(65, 906, 137);
                this.close();
                break;
            case 2003:
                tryJoinEvent(87, 969, 150);
                this.close();
                break;
            case 2004:
                tryJoinEvent(79, 1036, 141);
                this.close();
                break;
            case 2005:
                tryJoinEvent(73, 751, 178);
                this.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallback(int commandId, Object data) {
    }

    // Rebuilds the schedule whenever the server-provided rows change; falls back to the built-in one
    private static void syncActivitySchedule() {
        List rows;
        // Compares identity. On the first call both values are null and schedule already holds the
        // built-in week, so nothing is rebuilt.
        if ((rows = ActivityContent.rows()) != loadedSchedule || schedule == null) {
            Vector entries = new Vector();
            if (rows == null) {
                // Copies legacySchedule, so the sort and swap below never touch it.
                entries.addAll(legacySchedule);
            } else {
                Iterator iterator = rows.iterator();

                while(iterator.hasNext()) {
                    ActivityContent.Entry row = (ActivityContent.Entry)iterator.next();

                    // Each server row becomes an entry built from its map() and npc(), and its
                    // kind is copied onto activityKind.
                    PriviRio_ActivityEntry entry = new PriviRio_ActivityEntry(row.day, row.title, row.start, row.end, row.map(), row.npc());
                    entry.activityKind = row.kind;
                    entries.add(entry);
                }
            }

            // Sorted here so that entriesForDay and the grid keep the comparator's order.
            java.util.Collections.sort(entries, PriviRio_ActivityEntry.COMPARATOR);
            // Both are assigned together, so the next call sees the same list and skips the
            // rebuild.
            schedule = entries;
            loadedSchedule = rows;
        }
    }

    private static void tryJoinEvent(int mapId, int x, int y) {
        // With no server rows, any of the three built-in windows opens the session: 09:00 to 10:00
        // (32400 to 36000), 14:00 to 15:00 or 19:00 to 20:00. With rows, activeKind(1) decides.
        boolean open = ActivityContent.rows() == null
                ? ActivityContent.active(ActivityContent.day(), morningEvent.start, morningEvent.end)
                || ActivityContent.active(ActivityContent.day(), afternoonEvent.start, afternoonEvent.end)
                || ActivityContent.active(ActivityContent.day(), eveningEvent.start, eveningEvent.end)
                : ActivityContent.activeKind(1);
        if (!open) {
            GameSrc.gI().showMessage(Caption.sessionClosedNotice, -1);
        } else if (GameSrc.gI().mapID == mapId) {
            GameSrc.gI().showMessage(Caption.alreadyInSessionMapNotice, -2560);
        } else {
            GameSrc.gI().travelTarget = new PriviRio_TravelTarget(mapId, x, y);
        }

    }

    // Built-in weekly schedule; times are seconds since midnight
    static {
        // Every day gets the same ten base entries. The free entry runs from 0 to 86400 seconds,
        // the whole day.
        for(int day = 0; day < 7; ++day) {
            schedule.add(primaryEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[0], 18 * 3600, 18 * 3600 + 45 * 60, -1, 30));
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[7] + " (mở tự do)", 0, 86400, -1, 105));
            schedule.add(morningEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 9 * 3600, 10 * 3600, 57, -1));
            schedule.add(afternoonEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 14 * 3600, 15 * 3600, 57, -1));
            schedule.add(eveningEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 19 * 3600, 20 * 3600, 57, -1));
            // 6:50 to 7:00 is 24600 to 25200 seconds. The four entries below each end on the hour
            // and start ten minutes earlier.
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], 6 * 3600 + 50 * 60, 7 * 3600, -1, 99));
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], 10 * 3600 - 10 * 60, 10 * 3600, -1, 99));
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], 13 * 3600 - 10 * 60, 13 * 3600, -1, 99));
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], 16 * 3600 - 10 * 60, 16 * 3600, -1, 99));
            schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], 19 * 3600 - 10 * 60, 19 * 3600, -1, 99));
            // Days 0 to 5 alternate. Even days get titles[3] from 20:20 to 20:30 (73200 to 73800),
            // and odd days get titles[4] and titles[8].
            if (day < 6) {
                if (day % 2 == 0) {
                    schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[3], 20 * 3600 + 20 * 60, 20 * 3600 + 30 * 60, -1, 32));
                    if (day == 2) {
                        // Day 2 also lists titles[5] with npcId -2, so choosing it shows the
                        // unavailable notice.
                        schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[5], 17 * 3600, 17 * 3600 + 30 * 60, -1, -2));
                    }
                } else {
                    schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[4], 20 * 3600, 20 * 3600 + 10 * 60, -1, 32));
                    schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[8], 21 * 3600, 21 * 3600 + 10 * 60, -1, 93));
                }
            }

            // Day 6 adds titles[6] on map 85 at 11:00 to 11:30 and the titles[5] entry with npcId
            // -2.
            if (day == 6) {
                schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[6], 11 * 3600, 11 * 3600 + 30 * 60,85, 57));
                schedule.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[5], 17 * 3600, 17 * 3600 + 30 * 60, -1, -2));
            }
        }

        // Sorted once before the copy, so both schedule and legacySchedule start out in comparator
        // order.
        java.util.Collections.sort(schedule, PriviRio_ActivityEntry.COMPARATOR);
        legacySchedule = new Vector(schedule);
    }
}
