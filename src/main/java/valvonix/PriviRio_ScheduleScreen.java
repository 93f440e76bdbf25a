/*
 * Shows a weekly activity schedule window with three tabs, chosen by the index getTabIndex() returns: a
 * day-by-day grid of timed events, a scrolling note read from the server message, and a list of
 * guides that opens into a wrapped description. The schedule is a static table of PriviRio_ActivityEntry
 * entries shared by all instances. syncActivitySchedule rebuilds it from ActivityContent.rows()
 * when the server supplies rows, and falls back to a built-in weekly table when it does not.
 * Clicks arrive in onAction by component id. Depending on the event, they lead to
 * confirmations, a destination menu or teleports, and teleportTo refuses a move when the relevant
 * time window is closed or the player is already on the target map. getActions and paint both
 * switch on the same tab index and must use the same sections rows.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PriviRio_ScheduleScreen extends PriviRio_TabPanel {

    /**
     * Holds every event of the week, sorted with PriviRio_ActivityEntry.COMPARATOR. It is replaced wholesale by
     * syncActivitySchedule rather than edited, so other code holding the old Vector keeps the old
     * entries.
     */
    private static Vector scheduleEntries = new Vector();
    /**
     * Copy of the built-in table taken at the end of the static block. It is used to restore the
     * schedule when ActivityContent.rows() goes back to null.
     */
    private static Vector legacySchedule;
    /**
     * The rows list that scheduleEntries was last built from. syncActivitySchedule compares it by
     * reference, so a new list object triggers a rebuild even if its contents are equal.
     */
    private static List<ActivityContent.Entry> loadedSchedule;
    /**
     * The built-in table assigns these four in every pass of its day loop, so they end up pointing
     * at the day 6 entries. Only their start and end are read, and those are the same for
     * every day. For example, nightEvent spans 64800 to 67500, which is 18:00 to 18:45.
     */
    private static PriviRio_ActivityEntry nightEvent;
    private static PriviRio_ActivityEntry morningEvent;
    private static PriviRio_ActivityEntry noonEvent;
    private static PriviRio_ActivityEntry eveningEvent;
    /**
     * One row of list components per tab, indexed by tab. Tab 0 has the seven-cell day header. Tab
     * 1 has the note list. Tab 2 has the guide list at [0], the description list at [1] and the
     * single-row back header at [2].
     */
    private PriviRio_ScrollList[][] sections;
    /**
     * Grid of the selected day's events, seven per row. It is rebuilt by initScheduleList whenever
     * selectedDay changes.
     */
    private PriviRio_GridList timeList;
    /**
     * Day index from 0 to 6. It is used both as the header column and as the value compared
     * against PriviRio_ActivityEntry.day.
     */
    private int selectedDay;
    private int cellWidth;
    private int contentHeight;
    private int rowHeight;
    private int margin;
    private int contentY;
    private int columnX;
    private Vector textLines = new Vector();
    private Vector noticeLines = new Vector();
    private Vector descLines = new Vector();
    private String[][] titles;
    /**
     * Row 0 holds guide titles and row 1 holds the matching description text. Both are indexed by
     * guideIndex.
     */
    private String[][] guideTexts;
    private boolean showingDetail;
    /**
     * Switches tab 2 between the guide list and a single guide's description. getActions and
     * paintGuideTab both read it.
     */
    private boolean showingGuide;
    private int selectedIndex;
    private int guideIndex;
    private PriviRio_Button closeButton;
    private Item[][] rewardItems;
    private PriviRio_ScrollList[][] rewardSlots;
    private Item selectedItem;

    public PriviRio_ScheduleScreen(MainScreen parent, Message message) {
        super(parent);
        try {
            // The note string must be read before ActivityContent.read consumes the rest of the
            // stream. The schedule sync comes after that read, so it sees the fresh rows.
            String noteText = message.readUTF();
            ActivityContent.read(message.reader.dis);
            syncActivitySchedule();

            PriviRio_MenuData background = new PriviRio_MenuData(5000);
            background.captions = Caption.scheduleTabs;
            setTabs(background, 170, 74, 3);

            frameActive = false;
            initSize(348, 216);
            // Starts the grid on today's day as ActivityContent reports it.
            selectedDay = ActivityContent.day();

            // Header cells split the inner width seven ways, while event titles are wrapped to a
            // sixth of it minus 12. If width is 348, cellWidth is 338 / 7 = 48 and titles wrap at
            // 338 / 6 - 12 = 44.
            cellWidth = (width - 10) / 7;
            int characterColumnWidth = (width - 10) / 6;

            contentHeight = getContentHeight() - 30;
            rowHeight = 35;
            margin = 6;
            contentY = getContentY() + 2;

            sections = new PriviRio_ScrollList[3][];

            sections[0] = new PriviRio_ScrollList[1];
            sections[0][0] = new PriviRio_ScrollList((byte)0, margin, contentY, cellWidth * 7, 18, cellWidth, 7);

            // Pre-wraps each event title into the shortTitle line array that the grid paint draws. This
            // mutates the shared static entries.
            for (int day = 0; day < 7; day++) {
                Vector events = eventsForDay(day);
                for (int i = 0; i < events.size(); i++) {
                    PriviRio_ActivityEntry event = (PriviRio_ActivityEntry)events.elementAt(i);
                    event.shortTitle = mFont.splitLines(mFont.smallFont, event.title, characterColumnWidth - 12);
                }
            }

            Collections.sort(scheduleEntries, PriviRio_ActivityEntry.COMPARATOR);
            initScheduleList();

            // If splitting or wrapping the note fails, sections[1] is left unset for tab 1 (update skips it).
            try {
                // Each piece of the note is wrapped to width - 54 separately, so textLines holds
                // display lines. The list is then sized to that count with a row height of 14.
                String[] paragraphs = Utils.split(noteText, "\\n");
                textLines.clear();
                for (int i = 0; i < paragraphs.length; i++) {
                    textLines.addAll(mFont.wrap(mFont.defaultFont, paragraphs[i], width - 8 - 46));
                }
                sections[1] = new PriviRio_ScrollList[1];
                sections[1][0] = new PriviRio_ScrollList((byte)1, 14, getContentY() + 14, width - 8 - 20, 154, 14, textLines.size());
            } catch (Exception ex) {}

            guideTexts = ActivityContent.guides(com.weltarex.model.GuideData.DATA);
            sections[2] = new PriviRio_ScrollList[3];
            // The guide list gets a 27-pixel row per title. The description list starts with zero
            // rows and is replaced once a guide is opened.
            sections[2][0] = new PriviRio_ScrollList((byte)1, 13, getContentY() + 11, width - 8 - 18, 162, 27, guideTexts[0].length);
            sections[2][1] = new PriviRio_ScrollList((byte)1, 13, getContentY() + 45, width - 8 - 18, 120, 15, 0);
            sections[2][2] = new PriviRio_ScrollList((byte)1, 13, getContentY() + 11, width - 8 - 18, 27, 27, 1);

            // Sets the flag on GameSrc to true exactly when no event of today reports isRunning() as true.
            GameSrc.gI().noActivityRunning = currentEvent() == null;

            // The button sends action 1011 to onAction.
            closeButton = addButton(width - 75, height - 37, Caption.joinLabel, this, 1011, -8);
            addToTab(closeButton, 2);
            selectTab(0);
        } catch (Exception ex) {
            Utils.println(ex);
        }
    }

    /**
     * Not called.
     */
    private void initRewards() {
        int[][] rewardData = new int[titles[0].length][];
        rewardData[3] = new int[]{164, 174, 5};
        rewardData[4] = new int[]{164, 175, 4};
        rewardData[5] = new int[]{164, 248, 6};
        rewardData[6] = new int[]{564, 428, 218};
        rewardData[7] = new int[]{164, 562, 5};
        rewardData[8] = new int[]{163, 5};
        rewardData[9] = new int[]{7, 163};
        rewardData[10] = new int[]{164, 310, 6};
        rewardData[11] = new int[]{216, 4, 163};
        rewardData[12] = new int[]{191, 599, 218};
        rewardData[13] = new int[]{163, 192};
        rewardData[14] = new int[]{163, 476};
        rewardData[15] = new int[]{6, 163};
        rewardData[16] = new int[]{8, 163, 354};
        rewardData[17] = new int[]{6, 163};

        rewardItems = new Item[rewardData.length][];
        rewardSlots = new PriviRio_ScrollList[rewardData.length][];

        for (int i = 0; i < rewardData.length; i++) {
            if (rewardData[i] != null) {
                rewardItems[i] = new Item[rewardData[i].length];
                rewardSlots[i] = new PriviRio_ScrollList[rewardData[i].length];

                for (int j = 0; j < rewardData[i].length; j++) {
                    rewardItems[i][j] = new Item(rewardData[i][j], true);
                    if ((i == 3 || i == 6) && j < 4 || i == 8 || rewardItems[i][j].id == 685 || rewardItems[i][j].id == 164 || rewardItems[i][j].id == 698) {
                        rewardItems[i][j].isLock = false;
                    }
                    rewardSlots[i][j] = new PriviRio_ScrollList((byte)1, 75 + j * 35, getContentY() + height - 63, 28, 28, 1, 1);
                }
            }
        }
    }

    /**
     * Returns the first event of today, in comparator order, whose isRunning() is true, or null when none
     * is. It syncs first, so a change in server rows is picked up.
     */
    public static PriviRio_ActivityEntry currentEvent() {
        syncActivitySchedule();
        Vector dayEvents = eventsForDay(ActivityContent.day());
        for (int i = 0; i < dayEvents.size(); i++) {
            PriviRio_ActivityEntry event = (PriviRio_ActivityEntry)dayEvents.get(i);
            if (event.isRunning()) {
                return event;
            }
        }
        return null;
    }

    /**
     * Linear filter over the whole week by the field day. Each call builds a new Vector in the
     * sorted order of scheduleEntries.
     */
    private static Vector eventsForDay(int day) {
        Vector result = new Vector();
        for (int i = 0; i < scheduleEntries.size(); i++) {
            if (((PriviRio_ActivityEntry)scheduleEntries.get(i)).day == day) {
                result.add(scheduleEntries.get(i));
            }
        }
        return result;
    }

    @Override
    public Vector getActions() {
        Vector components = super.getActions();
        // Component ids are what onAction switches on. Tab 0 gives header cell i the id 1020 +
        // i and gives the grid the id 1010. Tab 1 uses 1030, which onAction ignores. Tab 2
        // uses 8980 for the guide list, or 8981 for the back header and 2030 for the description.
        switch (getTabIndex()) {
            case 0:
                for (int i = 0; i < sections[getTabIndex()].length; i++) {
                    components.addElement(sections[getTabIndex()][i].createAction(1020 + i, this));
                }
                if (timeList != null) {
                    components.addElement(timeList.createAction(1010, this));
                }
                break;
            case 1:
                for (int i = 0; i < sections[getTabIndex()].length; i++) {
                    components.addElement(sections[getTabIndex()][i].createAction(1030, this));
                }
                return components;
            case 2:
                // Only one view of tab 2 is registered at a time, so list clicks cannot fire while
                // a description is open.
                if (!showingGuide) {
                    components.addElement(sections[getTabIndex()][0].createAction(8980, this));
                } else {
                    components.addElement(sections[getTabIndex()][2].createAction(8981, this));
                    components.addElement(sections[getTabIndex()][1].createAction(2030, this));
                }
                break;
        }
        return components;
    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        translateTo(graphics, cx, cy);
        switch (getTabIndex()) {
            case 0:
                beginGrid(graphics, sections[getTabIndex()][0]);
                // Draws the seven day tabs. The selected day gets style -20 and text colour -1,
                // and the other days get style -19 and colour -6488.
                for (int column = 0; column < sections[getTabIndex()][0].itemCount; column++) {
                    final int textColor = (selectedDay == column) ? -1 : -6488;
                    columnX = column * cellWidth + 2;
                    drawFrame(graphics, columnX, 0, cellWidth - 4, 18, (column == selectedDay) ? -20 : -19, 84, 5, 1, 1);
                    mFont.drawString(mFont.defaultFont, graphics, Caption.weekdayLabels[column], columnX + cellWidth / 2 - 2, 2 + mFont.getHeight(mFont.defaultFont) / 2, 2, textColor, -10275328);
                }
                endList(graphics);
                final Vector eventsInDay = eventsForDay(selectedDay);
                // Cells are filled row by row, so event index = row * columns + column. With seven
                // columns, event 9 sits in row 1, column 2.
                int index = 0;
                if (eventsInDay.size() > 0) {
                    beginGrid(graphics, timeList);
                    for (int k = 0; k < timeList.itemCount; ++k) {
                        for (int n = 0; n < timeList.columns; ++n) {
                            if (index < eventsInDay.size()) {
                                final PriviRio_ActivityEntry entry = (PriviRio_ActivityEntry)eventsInDay.get(index);
                                // Only visible rows are drawn, but index still advances for hidden
                                // rows. That keeps it equal to the list's own selection value
                                // timeList.selectedIndex.
                                if (timeList.isRowVisible(k)) {
                                    try {
                                        int textColor = -6488;
                                        // An event that is running now is highlighted only if the
                                        // grid shows its own day, in colour -2560 with style -21.
                                        if (entry.isRunning() && entry.day == selectedDay) {
                                            textColor = -2560;
                                            drawFrame(graphics, 2 + n * timeList.itemHeight, 7 + k * timeList.itemHeight, cellWidth - 6, rowHeight + 5, -21, 84, 5, 1, 1);
                                        } else {
                                            drawFrame(graphics, 2 + n * timeList.itemHeight, 7 + k * timeList.itemHeight, cellWidth - 6, rowHeight + 5, -14, 84, 5, 1, 1);
                                        }
                                        final int length = entry.shortTitle.length;
                                        for (int j = 0; j < length; ++j) {
                                            mFont.drawString(mFont.smallFont, graphics, entry.shortTitle[j], n * timeList.itemHeight + cellWidth / 2 - 1, 15 + k * timeList.itemHeight + j * mFont.getHeight(mFont.smallFont), 2, textColor, -10275328);
                                        }
                                        // Below the wrapped title, one line shows the start and
                                        // end formatted by ActivityContent.time.
                                        mFont.drawString(mFont.smallFont, graphics, ActivityContent.time(entry.start) + " - " + ActivityContent.time(entry.end), n * timeList.itemHeight + cellWidth / 2 - 1, 15 + k * timeList.itemHeight + length * mFont.getHeight(mFont.smallFont), 2, textColor, -10275328);
                                        // Outlines the cell whose index matches the grid
                                        // selection, one pixel outside the cell box.
                                        if (index == timeList.selectedIndex) {
                                            graphics.setColor(-1);
                                            graphics.drawRect(2 + n * timeList.itemHeight - 1, 7 + k * timeList.itemHeight - 1, cellWidth - 6 + 1, rowHeight + 5 + 1);
                                        }
                                    }
                                    catch (Exception ex) {}
                                }
                            }
                            ++index;
                        }
                    }
                    endList(graphics);
                    break;
                }
                break;
            case 1:
                paintTextTab(graphics);
                break;
            case 2:
                paintGuideTab(graphics);
                break;
        }
    }

    /**
     * Draws the note lines for rows the list reports as visible, at 14-pixel spacing offset by 6.
     */
    private void paintTextTab(Graphics graphics) {
        drawFrame(graphics, 9, getContentY() + 5, width - 8 - 10, getContentHeight() - 10, 4, 55, 56, 1, 1);
        beginGrid(graphics, sections[getTabIndex()][0]);
        for (int i = 0; i < sections[getTabIndex()][0].itemCount; i++) {
            if (sections[getTabIndex()][0].isRowVisible(i)) {
                mFont.drawString(graphics, (String)textLines.get(i), 5, i * sections[getTabIndex()][0].itemHeight + 6, 0, -1);
            }
        }
        endList(graphics);
    }

    /**
     * Not called.
     */
    private void paintRewardTab(Graphics graphics) {
        drawFrame(graphics, 7, getContentY() + 5, width - 8 - 6, getContentHeight() - 10, 4, 55, 56, 1, 1);
        if (!showingDetail) {
            beginGrid(graphics, sections[getTabIndex()][0]);
            for (int i = 0; i < sections[getTabIndex()][0].itemCount; i++) {
                if (sections[getTabIndex()][0].isRowVisible(i)) {
                    drawFrame(graphics, 0, i * sections[getTabIndex()][0].itemHeight, sections[getTabIndex()][0].width, 26, -17, 84, 5, 1, 1);
                    PriviRio_Sprites.drawImage(graphics, 395, 0, 6, i * sections[getTabIndex()][0].itemHeight + 8, 20);
                    if (sections[getTabIndex()][0].pressedIndex == i) {
                        mFont.drawString(graphics, titles[0][i], 22, 13 + i * sections[getTabIndex()][0].itemHeight, 0, -1);
                    } else {
                        mFont.drawString(graphics, titles[0][i], 22, 12 + i * sections[getTabIndex()][0].itemHeight, 0, -1);
                    }
                    if (rewardItems != null && rewardItems[i] != null) {
                        for (int j = 0; j < rewardItems[i].length; j++) {
                            if (rewardItems[i][j] != null) {
                                UiArtPanels.drawImage(graphics, 53, 0, sections[getTabIndex()][0].width - rewardItems[i].length * 25 + j * 25, 2 + i * sections[getTabIndex()][0].itemHeight, 22, 22);
                                PriviRio_Sprites.drawIcon(graphics, rewardItems[i][j].getItemTemplate().idIcon, 0, sections[getTabIndex()][0].width - rewardItems[i].length * 25 + j * 25 + 12, 1 + i * sections[getTabIndex()][0].itemHeight + 12, 3);
                                if (rewardItems[i][j].isLock) {
                                    PriviRio_Sprites.drawImage(graphics, 44, 0, sections[getTabIndex()][0].width - rewardItems[i].length * 25 + j * 25 + 2, 2 + i * sections[getTabIndex()][0].itemHeight + 2, 80);
                                }
                            }
                        }
                    }
                }
            }
            endList(graphics);
            sections[getTabIndex()][0].paintScrollBar(graphics, -4, -10);
        } else {
            beginGrid(graphics, sections[getTabIndex()][2]);
            drawFrame(graphics, 0, 0 * sections[getTabIndex()][2].itemHeight, sections[getTabIndex()][2].width, 26, -17, 84, 5, 1, 1);
            if (sections[getTabIndex()][2].pressedIndex == 0) {
                mFont.drawString(graphics, titles[0][selectedIndex], 22, 13, 0, -1);
                graphics.setOpacity(30);
                PriviRio_Sprites.drawImage(graphics, 398, 0, sections[getTabIndex()][2].width - 21, 5, 20);
                graphics.resetOpacity();
            } else {
                mFont.drawString(graphics, titles[0][selectedIndex], 22, 12, 0, -1);
                PriviRio_Sprites.drawImage(graphics, 398, 0, sections[getTabIndex()][2].width - 22, 4, 20);
            }
            PriviRio_Sprites.drawImage(graphics, 396, 0, 6, 0 * sections[getTabIndex()][2].itemHeight + 8, 20);
            endList(graphics);
            beginGrid(graphics, sections[getTabIndex()][1]);
            for (int i = 0; i < sections[getTabIndex()][1].itemCount; i++) {
                mFont.drawString(mFont.defaultFont, graphics, (String)noticeLines.get(i), 2, 6 + i * sections[getTabIndex()][1].itemHeight, 0, -1, 0);
            }
            endList(graphics);
            sections[getTabIndex()][1].paintScrollBar(graphics, -12, -10);
            if (rewardItems != null && rewardItems.length > 0 && rewardItems[selectedIndex] != null) {
                mFont.drawString(graphics, Caption.rewardsLabel, 16, getContentY() + height - 52, 0, -1);
                for (int j = 0; j < rewardItems[selectedIndex].length; j++) {
                    if (rewardItems[selectedIndex][j] != null) {
                        paintItemSlot(graphics, 75 + j * 35, getContentY() + height - 72, rewardItems[selectedIndex][j], selectedItem != null && selectedItem.equals(rewardItems[selectedIndex][j]));
                    }
                }
            }
        }
    }

    /**
     * In list mode each guide gets a 26-pixel bar, and its title is drawn one pixel lower while
     * its row is pressed (pressedIndex == i). In description mode the header row repeats the chosen title,
     * and the wrapped descLines are drawn below it.
     */
    private void paintGuideTab(Graphics graphics) {
        drawFrame(graphics, 7, getContentY() + 5, width - 8 - 6, getContentHeight() - 10, 4, 55, 56, 1, 1);
        if (!showingGuide) {
            beginGrid(graphics, sections[getTabIndex()][0]);
            for (int i = 0; i < sections[getTabIndex()][0].itemCount; i++) {
                if (sections[getTabIndex()][0].isRowVisible(i)) {
                    drawFrame(graphics, 0, i * sections[getTabIndex()][0].itemHeight, sections[getTabIndex()][0].width, 26, -17, 84, 5, 1, 1);
                    PriviRio_Sprites.drawImage(graphics, 395, 0, 6, i * sections[getTabIndex()][0].itemHeight + 8, 20);
                    if (sections[getTabIndex()][0].pressedIndex == i) {
                        mFont.drawString(graphics, guideTexts[0][i], 22, 13 + i * sections[getTabIndex()][0].itemHeight, 0, -1);
                    } else {
                        mFont.drawString(graphics, guideTexts[0][i], 22, 12 + i * sections[getTabIndex()][0].itemHeight, 0, -1);
                    }
                }
            }
            endList(graphics);
        } else {
            beginGrid(graphics, sections[getTabIndex()][2]);
            drawFrame(graphics, 0, 0 * sections[getTabIndex()][2].itemHeight, sections[getTabIndex()][2].width, 26, -17, 84, 5, 1, 1);
            if (sections[getTabIndex()][2].pressedIndex == 0) {
                mFont.drawString(graphics, guideTexts[0][guideIndex], 22, 13, 0, -1);
                // While the header is pressed, the icon at its right is drawn between
                // graphics.setOpacity(30) and graphics.resetOpacity().
                graphics.setOpacity(30);
                PriviRio_Sprites.drawImage(graphics, 398, 0, sections[getTabIndex()][2].width - 21, 5, 20);
                graphics.resetOpacity();
            } else {
                mFont.drawString(graphics, guideTexts[0][guideIndex], 22, 12, 0, -1);
                PriviRio_Sprites.drawImage(graphics, 398, 0, sections[getTabIndex()][2].width - 22, 4, 20);
            }
            PriviRio_Sprites.drawImage(graphics, 396, 0, 6, 0 * sections[getTabIndex()][2].itemHeight + 8, 20);
            endList(graphics);
            beginGrid(graphics, sections[getTabIndex()][1]);
            for (int i = 0; i < sections[getTabIndex()][1].itemCount; i++) {
                mFont.drawString(mFont.defaultFont, graphics, (String)descLines.get(i), 2, 6 + i * sections[getTabIndex()][1].itemHeight, 0, -1, 0);
            }
            endList(graphics);
            sections[getTabIndex()][1].paintScrollBar(graphics, -12, -10);
        }
    }

    @Override
    public void update() {
        // Advances every section list and the grid once per frame. Null slots are skipped because
        // sections[1] may be missing.
        for (int i = 0; i < sections.length; i++) {
            for (int j = 0; sections[i] != null && j < sections[i].length; j++) {
                if (sections[i][j] != null) {
                    sections[i][j].update();
                }
            }
        }
        if (timeList != null) {
            timeList.update();
        }
        // Passes false to closeButton.setEnabled only while showingDetail is set and selectedIndex is from
        // 2 to 11. In every other state it passes true.
        if (showingDetail && selectedIndex > 1 && selectedIndex < 12) {
            closeButton.setEnabled(false);
        } else {
            closeButton.setEnabled(true);
        }
    }

    @Override
    public void onAction(PriviRio_Action actionData, int x, int y) {
        super.onAction(actionData, x, y);

        // A click on header cell i (ids 1020 to 1029) with a valid cell selection changes the day
        // and rebuilds the grid before the switch. The later lookup then uses the new day's
        // events.
        if (actionData.id >= 1020 && actionData.id < 1030 && actionData.list.selectedIndex >= 0) {
            selectedDay = actionData.list.selectedIndex;
            initScheduleList();
        }

        Vector dayEvents = eventsForDay(selectedDay);

        switch (actionData.id) {
            case 1010:
                // Guarded so that a click on an empty cell past the day's last event does nothing.
                if (timeList.selectedIndex >= 0 && timeList.selectedIndex < dayEvents.size()) {
                    // The checks run in order. A class id of 0 or less shows Caption.noClassNotice, and an
                    // event whose npcId is -2 shows Caption.unavailableNotice. An event whose mapId is not 57 asks for
                    // confirmation with its title put into Caption.joinConfirm under tag 2001. Otherwise a
                    // five-destination menu is offered.
                    if (Char.gI().idClass <= 0) {
                        popup = showLabel(Caption.noClassNotice, this, x, y, 180);
                        break;
                    }
                    PriviRio_ActivityEntry event = (PriviRio_ActivityEntry)dayEvents.get(timeList.selectedIndex);
                    if (event.npcId == -2) {
                        popup = showLabel(Caption.unavailableNotice, this, x, y, 180);
                        break;
                    }
                    if (event.mapId != 57) {
                        DataCenter.gI().currentScreen.showConfirm(Utils.replaceAll(Caption.joinConfirm, event.title), 2001, this);
                        break;
                    }
                    // Menu values 2001 to 2005 are the tags that onCommand maps to teleport
                    // destinations.
                    Vector items = new Vector();
                    items.addElement(new PriviRio_MenuItem(2001, Caption.destinationNames[0]));
                    items.addElement(new PriviRio_MenuItem(2002, Caption.destinationNames[1]));
                    items.addElement(new PriviRio_MenuItem(2003, Caption.destinationNames[2]));
                    items.addElement(new PriviRio_MenuItem(2004, Caption.destinationNames[3]));
                    items.addElement(new PriviRio_MenuItem(2005, Caption.destinationNames[4]));
                    if (items.size() > 0) {
                        String[] keys = new String[items.size()];
                        short[] values = new short[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            PriviRio_MenuItem item = (PriviRio_MenuItem)items.elementAt(i);
                            keys[i] = item.caption;
                            values[i] = (short)item.id;
                        }
                        popup = createPopupMenu(this, x, y, new PriviRio_MenuData(3000, values, keys));
                    }
                }
                break;

            case 1011:
                // With class id 0 a message is shown and the method returns early, so close() is not
                // reached.
                if (Char.gI().idClass == 0) {
                    GameSrc.gI().showMessage(Caption.noClassNotice, -1);
                    return;
                }
                switch (selectedIndex) {
                    case 2:
                        GameSrc.gI().moveToNpc(32);
                        break;
                    case 3:
                        GameSrc.gI().moveToNpc(102);
                        break;
                    case 4:
                        GameSrc.gI().moveToNpc(98);
                        break;
                    case 5:
                        GameSrc.gI().moveToNpc(59);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        GameSrc.gI().moveToNpc(32);
                        break;
                    case 10:
                        GameSrc.gI().moveToNpc(99);
                        break;
                    case 11:
                        // When the server sends no rows, the built-in night window is tested.
                        // Otherwise activity kind 0 is tested. A closed window shows Caption.eventClosedNotice
                        // and stops.
                        if (ActivityContent.rows() == null ? !ActivityContent.active(ActivityContent.day(), nightEvent.start, nightEvent.end)
                                : !ActivityContent.activeKind(0)) {
                            GameSrc.gI().showMessage(Caption.eventClosedNotice, -1);
                            return;
                        }
                        // Map 86 is both the teleport target and the "already there" test, which
                        // shows Caption.alreadyThereNotice instead of moving.
                        if (GameSrc.gI().mapID == 86) {
                            GameSrc.gI().showMessage(Caption.alreadyThereNotice, -2560);
                        } else {
                            GameSrc.gI().travelTarget = new PriviRio_TravelTarget(86, 0, 0);
                        }
                        break;
                }
                close();
                return;

            case 2001:
                PriviRio_ActivityEntry event = (PriviRio_ActivityEntry)dayEvents.get(timeList.selectedIndex);
                // Events with mapId of 0 or more build a PriviRio_TravelTarget from npcId and mapId. Otherwise npcId of 30
                // takes the guarded map 86 teleport, and any other npcId of 0 or more is passed to
                // GameSrc.moveToNpc. Negative values for both do nothing before close().
                if (event.mapId >= 0) {
                    GameSrc.gI().travelTarget = new PriviRio_TravelTarget(event.npcId, -1, -1, event.mapId, 0, 0);
                } else if (event.npcId >= 0) {
                    if (event.npcId == 30) {
                        if (ActivityContent.rows() == null ? !ActivityContent.active(ActivityContent.day(), nightEvent.start, nightEvent.end)
                                : !ActivityContent.activeKind(0)) {
                            GameSrc.gI().showMessage(Caption.eventClosedNotice, -1);
                            return;
                        }
                        if (GameSrc.gI().mapID == 86) {
                            GameSrc.gI().showMessage(Caption.alreadyThereNotice, -2560);
                        } else {
                            GameSrc.gI().travelTarget = new PriviRio_TravelTarget(86, 0, 0);
                        }
                    } else {
                        GameSrc.gI().moveToNpc(event.npcId);
                    }
                }
                close();
                break;

            case 3000:
                // The payload in actionData.data must be an Item. It is kept so a later paint can
                // compare against it, and then shown in a PriviRio_PopupMenu popup next to the tap.
                selectedItem = (Item)actionData.data;
                popup = PriviRio_ItemSlot.createItemInfo(this, actionData.x + 2, actionData.y, 32, selectedItem);
                SoundManager.getInstance().playTapSound();
                break;

            case 8980:
                if (actionData.list.selectedIndex >= 0) {
                    guideIndex = actionData.list.selectedIndex;
                    // Each piece of the guide body is wrapped to width - 48. The description list
                    // is then rebuilt with 15-pixel rows and as many rows as there are wrapped
                    // lines, because its row count is fixed when it is created.
                    String[] lines = Utils.split(guideTexts[1][guideIndex], "\\n");
                    descLines.clear();
                    for (int i = 0; i < lines.length; i++) {
                        descLines.addAll(mFont.wrap(mFont.defaultFont, lines[i], width - 8 - 40));
                    }
                    sections[2][1] = new PriviRio_ScrollList((byte)1, 13, getContentY() + 45, width - 8 - 18, 120, 15, descLines.size());
                    showingGuide = true;
                }
                break;

            case 8981:
                showingGuide = false;
                break;

            case 9980:
                if (actionData.list.selectedIndex >= 0) {
                    selectedIndex = actionData.list.selectedIndex;
                    String[] lines = Utils.split(titles[1][selectedIndex], "\\n");
                    noticeLines.clear();
                    for (int i = 0; i < lines.length; i++) {
                        noticeLines.addAll(mFont.wrap(mFont.defaultFont, lines[i], width - 8 - 40));
                    }
                    sections[2][1] = new PriviRio_ScrollList((byte)1, 13, getContentY() + 45, width - 8 - 18, 105, 15, noticeLines.size());
                    showingDetail = true;
                }
                break;

            case 9981:
                showingDetail = false;
                break;
        }
    }

    /**
     * The grid is cellWidth * 7 wide and three cells tall, with seven columns. Its row count comes
     * from Utils.ceilDiv applied to the day's event count and 7. It must be rebuilt after selectedDay
     * changes, because that count is fixed at construction.
     */
    private void initScheduleList() {
        int listHeight = cellWidth * 3;
        timeList = new PriviRio_GridList((byte)1, 6, getContentY() + 25, cellWidth * 7, listHeight, cellWidth, Utils.ceilDiv(eventsForDay(selectedDay).size(), 7), 7);
    }

    @Override
    public void onCommand(int tag, Object result, PriviRio_ActionSource dialog) {
        switch (tag) {
            // Each tag picks a map id and spawn point for teleportTo. close() runs even when
            // teleportTo refused the move.
            case 2001:
                teleportTo(57, 958, 443);
                close();
                break;
            case 2002:
                teleportTo(65, 906, 137);
                close();
                break;
            case 2003:
                teleportTo(87, 969, 150);
                close();
                break;
            case 2004:
                teleportTo(79, 1036, 141);
                close();
                break;
            case 2005:
                teleportTo(73, 751, 178);
                close();
                break;
        }
    }

    @Override
    public void onCallback(int type, Object data) {}

    private static void syncActivitySchedule() {
        List rows = ActivityContent.rows();
        // Returns early when the same rows object was already converted. When both rows and
        // loadedSchedule are null, as at start-up, the built-in table stays in place.
        if (rows == loadedSchedule && scheduleEntries != null) {
            return;
        }

        Vector entries = new Vector();
        if (rows == null) {
            entries.addAll(legacySchedule);
        } else {
            // Each server row becomes a PriviRio_ActivityEntry that also keeps its kind, so activity checks can
            // use activeKind instead of fixed windows.
            for (Object item : rows) {
                ActivityContent.Entry entry = (ActivityContent.Entry)item;
                PriviRio_ActivityEntry event = new PriviRio_ActivityEntry(entry.day, entry.title, entry.start, entry.end, entry.map(), entry.npc());
                event.activityKind = entry.kind;
                entries.add(event);
            }
        }

        // Sorting before publishing means readers always see an ordered table. Assigning the new
        // Vector at the end keeps a half-built list from ever being visible.
        Collections.sort(entries, PriviRio_ActivityEntry.COMPARATOR);
        scheduleEntries = entries;
        loadedSchedule = rows;
    }

    private static void teleportTo(int mapId, int x, int y) {
        // Without server rows, the player may go only if ActivityContent.active accepts today with
        // at least one of the three built-in windows: 32400 to 36000, 50400 to 54000, or 68400 to
        // 72000, that is 9:00, 14:00 and 19:00 for one hour each. With rows, activeKind(1) decides
        // instead.
        if (ActivityContent.rows() == null
                ? !ActivityContent.active(ActivityContent.day(), morningEvent.start, morningEvent.end)
                    && !ActivityContent.active(ActivityContent.day(), noonEvent.start, noonEvent.end)
                    && !ActivityContent.active(ActivityContent.day(), eveningEvent.start, eveningEvent.end)
                : !ActivityContent.activeKind(1)) {
            GameSrc.gI().showMessage(Caption.sessionClosedNotice, -1);
            return;
        }
        if (GameSrc.gI().mapID == mapId) {
            GameSrc.gI().showMessage(Caption.alreadyInSessionMapNotice, -2560);
            return;
        }
        GameSrc.gI().travelTarget = new PriviRio_TravelTarget(mapId, x, y);
    }

    // Built-in weekly schedule; start and end are seconds since midnight.
    static {
        // Every day gets the 18:00 night entry, an all-day entry from 0 to 86400, the three
        // one-hour windows, and five ten-minute entries at hh:50 for 6, 9, 12, 15 and 18. For
        // example, (6 * 3600) + (50 * 60) = 24600 to 25200.
        for (int day = 0; day < 7; day++) {
            scheduleEntries.add(nightEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[0], 64800, 67500, -1, 30));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[7] + " (m\u1edf t\u1ef1 do)", 0, 86400, -1, 105));
            scheduleEntries.add(morningEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 32400, 36000, 57, -1));
            scheduleEntries.add(noonEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 50400, 54000, 57, -1));
            scheduleEntries.add(eveningEvent = new PriviRio_ActivityEntry(day, Caption.activityTitles[1], 68400, 72000, 57, -1));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], (6 * 3600) + (50 * 60), (7 * 3600), -1, 99));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], (9 * 3600) + (50 * 60), (10 * 3600), -1, 99));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], (12 * 3600) + (50 * 60), (13 * 3600), -1, 99));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], (15 * 3600) + (50 * 60), (16 * 3600), -1, 99));
            scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[2], (18 * 3600) + (50 * 60), (19 * 3600), -1, 99));
            // Days 0, 2 and 4 add 20:20 to 20:30, and day 2 also adds 17:00 to 17:30. Days 1, 3
            // and 5 add 20:00 to 20:10 and 21:00 to 21:10. Day 6 instead gets 11:00 to 11:30 and
            // 17:00 to 17:30.
            if (day < 6) {
                if (day % 2 == 0) {
                    scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[3], (20 * 3600) + (20 * 60), (20 * 3600) + (30 * 60), -1, 32));
                    if (day == 2) {
                        scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[5], (17 * 3600), (17 * 3600) + (30 * 60), -1, -2));
                    }
                } else {
                    scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[4], (20 * 3600), (20 * 3600) + (10 * 60), -1, 32));
                    scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[8], (21 * 3600), (21 * 3600) + (10 * 60), -1, 93));
                }
            }
            if (day == 6) {
                scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[6], (11 * 3600), (11 * 3600) + (30 * 60), 85, 57));
                scheduleEntries.add(new PriviRio_ActivityEntry(day, Caption.activityTitles[5], (17 * 3600), (17 * 3600) + (30 * 60), -1, -2));
            }
        }
        Collections.sort(scheduleEntries, PriviRio_ActivityEntry.COMPARATOR);
        // Taken after sorting, so a restore from this copy is already in comparator order.
        legacySchedule = new Vector(scheduleEntries);
    }
}
