/*
 * Shows a ranking window with four tabs: tabs 0 to 2 list ranked rows for a chosen sub-tab, and
 * tab 3 shows a reward catalog sent by the server, with a detail view for each set. switchTab
 * either builds the sub-tab panel and sends the current selection through refreshTab, or resets
 * the catalog state and requests it. loadRewards fills rewardSets when the reply arrives.
 * getActions rebuilds the clickable hotspots from the current state on every call,
 * onAction reacts to them, and paint draws whichever view matches that state. The detail
 * view needs textLines, rewardRows and sections[1] to be built together in the 9980 click branch
 * before paint or getActions read them.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

/**
 * Ranking window with three list tabs and one catalog tab. The list tabs share one PriviRio_TabPanel
 * and one rankList, and both are rebuilt whenever the tab or sub-tab changes.
 */
public class PriviRio_RankingScreen extends  PriviRio_TabPanel {

    /**
     * When false, update locks the bottom bar, getActions offers no row hotspot, and paint
     * shows a closed notice instead of the rows.
     */
    public boolean enabled = true;
    /**
     * Ranked rows for the current list tab, indexed by row number. rankList takes its row count
     * from this length, and onCommand indexes it with the row id carried by the menu command.
     */
    public PriviRio_RankEntry[] rewards = new PriviRio_RankEntry[0];

    /**
     * Static, so the last sub-tab chosen on each list tab (0 to 2) survives new instances of this
     * screen.
     */
    private static int[] savedTabIndex = new int[3];
    /**
     * The list tab opened last, which the constructor reopens. It is never set to 3, because
     * switchTab returns before storing it for the catalog tab.
     */
    private static int selectedTab;

    /**
     * Sub-tab strip for the current list tab. It is replaced in switchTab and left unchanged while
     * tab 3 is shown.
     */
    private PriviRio_TabPanelHori tabPanel;
    private PriviRio_ScrollList rankList;
    private PriviRio_Button bottomBar;
    /**
     * Lines of the detail view: an optional heading, the wrapped description and a marker line.
     * Then comes each group name, followed by blank lines that reserve space for that group's item
     * icons.
     */
    private Vector textLines = new Vector();
    /**
     * Catalog for tab 3. Null means not loaded yet or failed, and while it is non-null loadRewards
     * ignores further replies.
     */
    private PriviRio_RewardSet[] rewardSets;
    /**
     * True while one reward set's detail is shown instead of the list of sets.
     */
    private boolean detailOpen;
    private int selectedSet;
    /**
     * Scroll lists for tab 3: index 0 lists the reward sets, index 1 holds the detail text and
     * icons, and index 2 is the one-row title bar that closes the detail.
     */
    private PriviRio_ScrollList[] sections = new PriviRio_ScrollList[3];
    /**
     * Number of textLines entries that come before the first group name.
     */
    private int headerLineCount;
    /**
     * Item whose info popup was opened, highlighted in paint. Every hotspot click clears it first.
     */
    private Item selectedItem = null;
    /**
     * Message shown on tab 3 when the catalog failed to parse or took too long. While it is set,
     * getActions offers only the retry hotspot.
     */
    private String rewardError;
    /**
     * For each item group, the index in textLines just after its name, which is the text row where
     * its icons begin.
     */
    private int[] rewardRows = new int[0];
    /**
     * Time of the last catalog request, used by paint for its 12-second timeout.
     */
    private long rewardRequestAt;

    public PriviRio_RankingScreen(MainScreen mainScreen)
    {
        super(mainScreen);

        // Empty lists at start, so update and getActions never meet null before the catalog
        // arrives. loadRewards rebuilds sections[0] with one row per set.
        sections[0] = new PriviRio_ScrollList((byte) 1, 13, getContentY()+ 11, width - 8 - 18, 162, 15 + 12, 0);
        sections[1] = new PriviRio_ScrollList((byte) 1, 13, getContentY()+ 45, width - 8 - 18, 120, 15, 0);
        sections[2] = new PriviRio_ScrollList((byte) 1, 13, getContentY()+ 11, width - 8 - 18, 15 + 12, 27, 1);

        // Command 5000 carries the top-level tab captions. tabCount is set to 4 to cover tabs 0 to
        // 3.
        PriviRio_MenuData titleCommand = new PriviRio_MenuData(5000);
        titleCommand.captions = Caption.rankingTabs;
        setTabs(titleCommand, 170, 72, 4);

        initSize(315, 213);
        frameActive = false;

        // The bar fires command 1002, which onAction handles by sending the current selection
        // again.
        bottomBar = addBottomBar(173, 56, 80, 6, new PriviRio_MenuData(1002, Caption.rankingButton), this
                , 0);
        // Reopens the last list tab, which builds tabPanel and rankList. update and paint
        // dereference both, so this call must come last in the constructor.
        selectTab(selectedTab);
    }


    /**
     * Sizes the list from rewards.length and places it 28 pixels below tabPanel. paint draws the
     * column header in that gap at negative y, so tabPanel must exist before this runs.
     */
    public void initRewardList()
    {
        rankList = new PriviRio_ScrollList( (byte) 1,4
                ,  tabPanel.getBottom() + 28, width - 8, 126, 18, rewards.length);
    }

    /**
     * Accepts a catalog reply only while tab 3 is active and nothing is loaded yet, so late or
     * repeated replies are dropped.
     */
    public void loadRewards(Message message)
    {
        if(getTabIndex() != 3)
            return;
        if(rewardSets != null)
            return;
        try {
            // On success the error is cleared and the three tab-3 lists are rebuilt, with
            // sections[0] holding one row per reward set.
            rewardSets = RewardCatalogWire.read(message);
            rewardError = null;
            sections[0] = new PriviRio_ScrollList((byte) 1, 13, getContentY() + 11, width - 8 - 18, 162, 15 + 12, rewardSets.length);
            sections[1] = new PriviRio_ScrollList((byte) 1, 13, getContentY() + 45, width - 8 - 18, 120, 15, 0);
            sections[2] = new PriviRio_ScrollList((byte) 1, 13, getContentY() + 11, width - 8 - 18, 15 + 12, 27, 1);
        } catch (Exception e) {
            // Any parse failure leaves rewardSets null and sets rewardError, which makes
            // getActions offer the 9982 retry hotspot.
            rewardSets = null;
            rewardError = "Không tải được quà. Bấm để thử lại.";
        }
    }

    /**
     * Tab 3 resets the catalog state and sends a request, then returns early so selectedTab keeps
     * the last list tab. Tabs 0 to 2 build the matching sub-tab panel and restore its saved
     * sub-tab.
     */
    @Override
    public void selectTab(int t) {
        super.selectTab(t);
        // tab 3 is the reward catalog, loaded from the server
        if(getTabIndex() == 3)
        {
            // Clearing rewardSets lets loadRewards accept the coming reply and makes paint show
            // the loading text. rewardRequestAt restarts the timeout, and closing the detail view
            // makes the set list appear first.
            rewardSets = null;
            rewardError = null;
            rewardRequestAt = System.currentTimeMillis();
            detailOpen = false;
            selectedSet = 0;
            try
            {
                Message message = Message.create(MessageDispatcher.REWARD_CATALOG);
                message.send();
            }
            catch (Exception e) {
                // A failed send is only logged. The 12-second timeout in paint then turns into a
                // retry message.
                Utils.println(e);
            }

            return;
        }
        selectedTab = t;
        // All three panels share the same position and size; only their captions differ.
        switch(t)
        {
            case 0:
                tabPanel = new PriviRio_TabPanelHori(new PriviRio_MenuData( 1001, Caption.firstTabItems), 3, getContentY(), width - 8 + 2, 23, 61, this);
                break;
            case 1:
                tabPanel  = new PriviRio_TabPanelHori(new PriviRio_MenuData(1001, Caption.secondTabItems), 3, getContentY(), width - 8 + 2, 23, 61, this);
                break;
            case 2:
                tabPanel  = new PriviRio_TabPanelHori(new PriviRio_MenuData(1001, Caption.thirdTabItems), 3, getContentY(), width - 8 + 2, 23, 61, this);
                break;
        }
        refreshTab(savedTabIndex[t]);
    }

    /**
     * Clears the rows, rebuilds rankList as empty, selects sub-tab i and sends the selection to
     * the server. This method itself never fills rewards.
     */
    private void refreshTab(int i)
    {
        rewards = new PriviRio_RankEntry[0];
        initRewardList();
        tabPanel.selectTab(i);
        sendSelection();

        // Sub-tabs past index 3 scroll the strip to its end and the others scroll to the start.
        // For example, selecting 5 scrolls to captions.length, while selecting 2 scrolls to 0.
        if(i > 3) tabPanel.list.scrollTo(tabPanel.tabData.captions.length);
        else tabPanel.list.scrollTo(0);
    }

    /**
     * Sends message -22 with up to two bytes: the sub-tab index offset by tab, then the bottom
     * bar's selected value.
     */
    private void sendSelection()
    {
        try
        {
            Message m = new Message(MessageDispatcher.RANKING);
            // The offsets keep each tab's sub-tab codes apart: sub-tab 2 is sent as 2 on tab 0, 8
            // on tab 1 and 22 on tab 2. On tab 3 no case matches, so only the second byte is
            // written.
            switch(getTabIndex())
            {
                case 0:
                    m.writeByte(tabPanel.tabData.selected);
                    break;
                case 1:
                    m.writeByte(tabPanel.tabData.selected + 6);
                    break;
                case 2:
                    m.writeByte(tabPanel.tabData.selected + 20);
                    break;
            }
            m.writeByte(bottomBar.command.selected);
            m.send();
        } catch (Exception e)
        {
            // Errors are logged and the request is not retried.
            Utils.println(e);
        }
    }

    @Override
    public void update() {

        // Every scroll list is ticked each frame, including the tab-3 lists while a list tab is
        // shown.
        tabPanel.update();
        rankList.update();
        for(int i = 0;i< sections.length;i++) {
            if(sections[i] != null )
                sections[i].update();
        }
        // Once disabled, the bar is locked and this method never unlocks it. Otherwise the bar is
        // hidden on the first sub-tab of tab 0 and on the catalog tab, which sends no -22.
        if(!enabled)
            bottomBar.setLocked(true);
        else {
            if(getTabIndex() == 3 || getTabIndex() == 0 && tabPanel.tabData.selected == 0) bottomBar.setShown(false);
            else bottomBar.setShown(true);
        }


    }

    /**
     * Handles the bottom bar (1002) and the three row menu entries. For 2002 to 2004 the command
     * id is the rankList row picked in onAction case 1003. Any failure, such as a row
     * outside rewards, returns quietly.
     */
    @Override
    public void onCommand(int action, Object obj, PriviRio_ActionSource sender) {
        switch (action)
        {
            case 1002:
                sendSelection();
                break;
            case 2002:
                PriviRio_MenuData menu = (PriviRio_MenuData) obj;
                try
                {
                    GameSrc.gI().chatWith(rewards[menu.id].name);
                } catch (Exception e)
                {
                    return;
                }
                break;
            case 2003:
                menu = (PriviRio_MenuData) obj;
                try
                {
                    GameSrc.gI().addFriend(rewards[menu.id].name);
                } catch (Exception e)
                {
                    return;
                }
                break;
            case 2004:
                menu = (PriviRio_MenuData) obj;
                try
                {
                    // The name is stored in the static target field before the info screen is
                    // created and the request is made.
                    PriviRio_Selection.player = new PriviRio_PlayerInfo(0, rewards[menu.id].name);
                    GameSrc.gI().viewInfo(rewards[menu.id].name,GameSrc.gI().hud);
                } catch (Exception e)
                {
                    return;
                }
                break;
        }
    }

    @Override
    public void onCallback(int action, Object object)
    {
    }

    /**
     * Builds the hotspots fresh from the current state on every call, so the clickable set follows
     * the tab, the load state and detailOpen without extra bookkeeping.
     */
    @Override
    public Vector getActions() {

        Vector c = super.getActions();
        if(getTabIndex() == 3)
        {
            // While an error is shown, one 9982 hotspot over the message area triggers a reload,
            // and nothing else on the tab is clickable.
            if(rewardError != null)
            {
                c.addElement(new PriviRio_Action(9982, 13, getContentY() + 11, width - 13, getContentY() + 55, null, this));
                return c;
            }
            // While the catalog is loading, only the base components are returned.
            if(rewardSets == null)
                return c;
            if(!detailOpen)
            {
                c.addElement(sections[0].createHotspot(9980, this));
                return c;
            }
            int x;
            int y;

            // In the detail view, 9981 on the title row closes it. The two 1030 areas cover the
            // gap between the title and the text list, and the 50 pixels below the list.
            c.addElement(sections[2].createHotspot(9981, this));
            c.addElement(new PriviRio_Action(1030, sections[2].cx, sections[2].cy - 12, sections[2].cx + sections[2].width, sections[1].cy, null, this));
            c.addElement(new PriviRio_Action(1030, sections[1].cx, sections[1].cy + sections[1].height, sections[1].cx + sections[1].width, sections[1].cy + sections[1].height + 50, null, this));
            // One hotspot per item icon, placed with the same grid math paint uses, so a click
            // lands on the icon that is drawn there.
            for(y = 0; y < rewardSets[selectedSet].groupItems.size(); y++)
            {
                for(x = 0; x < ((Vector)rewardSets[selectedSet].groupItems.elementAt(y)).size(); x++)
                {
                    Item itm = (Item)((Vector)rewardSets[selectedSet].groupItems.elementAt(y)).elementAt(x);
                    // Icons sit 35 pixels apart, and each full icon row advances three text rows.
                    // Example: if columns returns 8 and x is 10, the icon is in column 2, so posX
                    // is cx + 74, and its text row is rewardRows[y] + 3.
                    int posX = sections[1].cx + 4 + x % RewardCatalogWire.columns(sections[1].width) * 35;
                    int posY = rewardRows[y] * 1 + x / RewardCatalogWire.columns(sections[1].width) * 3;
                    // Converts the text row to a screen y by subtracting the list's scroll offset.
                    posY = sections[1].cy - sections[1].scrollY + posY *  sections[1].itemHeight;
                    // Only icons at least partly inside the list's visible height get a hotspot,
                    // so icons scrolled out of view cannot be clicked.
                    if(posY + 28 >= sections[1].cy && posY < sections[1].cy + sections[1].height)
                        c.addElement(new PriviRio_Action(6000, posX, posY, posX + 28, posY + 28, sections[1], this, itm));
                }

            }
            // The list-wide 1030 hotspot is added after the icon hotspots.
            c.addElement(sections[1].createHotspot(1030, this));
            return c;
        }
        // On list tabs the sub-tab strip is always clickable, and the rows are clickable only
        // while enabled.
        c.addElement(tabPanel.buildCommand());
        if(enabled)
            c.addElement(rankList.createHotspot(1003, this));
        return c;
    }

    /**
     * On tab 3, draws an error, loading or empty message, the detail view, or the set list. On
     * tabs 0 to 2, draws a header row above rankList and then the rows of the current ranking.
     */
    @Override
    public void paint(Graphics graphics)
    {
        super.paint(graphics);
        translateTo(graphics, cx, cy);
        if(getTabIndex() == 3)
        {
            // Any exception while drawing tab 3 ends the frame quietly.
            try
            {

                drawFrame(graphics, 7, getContentY() + 5, (width - 8) - 6, getContentHeight() - 10, 4, 55, 56, 1, 1);
                // The timeout is checked here because paint runs every frame. After 12 seconds
                // with neither a catalog nor an error, the retry message appears, and from then on
                // getActions offers 9982.
                if(rewardSets == null && rewardError == null &&
                        System.currentTimeMillis() - rewardRequestAt > 12000L)
                    rewardError = "Tải quà quá lâu. Bấm để thử lại.";
                // The message shown follows this order: the error if set, then loading text while
                // rewardSets is null, then the empty-catalog text for a zero-length array.
                if(rewardSets == null || rewardSets.length == 0)
                {
                    mFont.drawString(mFont.defaultFont, graphics, rewardError != null ? rewardError : rewardSets == null ? "Đang tải phần thưởng..." : "Chưa có phần thưởng được công bố", 16, getContentY() + 35, 0, 0xffffffff, 0);
                    return;
                }
                if(detailOpen)
                {
                    // Title row of the detail view. It is drawn one pixel lower while pressed, the
                    // same way the set rows are.
                    beginGrid(graphics, sections[2]);
                    drawFrame(graphics, 0, 0 * sections[2].itemHeight, sections[2].width, 26, -17, 84, 5, 1, 1);
                    if(sections[2].pressedIndex == 0)
                    {
                        mFont.drawString(graphics, rewardSets[selectedSet].texts[0], 22, 13, 0, 0xffffffff);
                        graphics.setOpacity(30);
                        PriviRio_Sprites.drawImage(graphics, 398, 0, sections[2].width - 21, 5, 20);
                        graphics.resetOpacity();
                    } else
                    {
                        mFont.drawString(graphics, rewardSets[selectedSet].texts[0], 22, 12, 0, 0xffffffff);
                        PriviRio_Sprites.drawImage(graphics, 398, 0, sections[2].width - 22, 4, 20);
                    }
                    PriviRio_Sprites.drawImage(graphics, 396, 0, 6, 0 * sections[2].itemHeight + 8, 20);
                    endList(graphics);
                    beginGrid(graphics, sections[1]);
                    // Text rows include the blank lines reserved for icons, so the icons drawn
                    // next fill those rows.
                    for(int x = 0; x < sections[1].itemCount; x++)
                        mFont.drawString(mFont.defaultFont, graphics,(String)textLines.elementAt(x), 2, 6 + x * sections[1].itemHeight, 0, 0xffffffff, 0);

                    for( int z = 0; z < rewardSets[selectedSet].groupItems.size(); z++) {
                        for( int x1 = 0; x1 < ((Vector) rewardSets[selectedSet].groupItems.elementAt(z)).size(); x1++) {
                            Item itm =  (Item)((Vector)rewardSets[selectedSet].groupItems.elementAt(z)).elementAt(x1);
                            // Same grid as in getActions, but in list-local coordinates because
                            // beginGrid moves the origin. The item whose popup is open is drawn
                            // highlighted.
                            paintItemSlot(graphics, 4 + x1 % RewardCatalogWire.columns(sections[1].width) * 35, (rewardRows[z] + x1 / RewardCatalogWire.columns(sections[1].width) * 3) * sections[1].itemHeight, itm, selectedItem != null && selectedItem.equals(itm));
                        }
                    }

                    endList(graphics);
                    sections[1].paintScrollBar(graphics, -14, -11);
                    return;
                }
                // Set list: each visible row shows its title and a status worked out from
                // startTime and endTime, where -1 means unset.
                beginGrid(graphics, sections[0]);
                for(int x = 0; x < sections[0].itemCount; x++)
                {
                    if(!sections[0].isVisible(x))
                        continue;
                    drawFrame(graphics, 0, x * sections[0].itemHeight, sections[0].width, 26, -17, 84, 5, 1, 1);
                    PriviRio_Sprites.drawImage(graphics, 395, 0, 6, x * sections[0].itemHeight + 8, 20);
                    // A pressed row draws its title one pixel lower.
                    int h = sections[0].pressedIndex == x ? 13 + x * sections[0].itemHeight : 12 + x * sections[0].itemHeight;
                    mFont.drawString(graphics, rewardSets[x].texts[0], 22, h, 0, 0xffffffff);
                    String s = "";
                    long now = Utils.time();
                    // The checks run in order: not started, then ended, then running only when
                    // both bounds are set. A set with a single bound whose time falls on the open
                    // side gets an empty status.
                    if(rewardSets[x].startTime != -1L && now < rewardSets[x].startTime) s = Caption.eventNotStarted;
                    else if(rewardSets[x].endTime != -1L && now >= rewardSets[x].endTime) s = Caption.eventEnded;
                    else if(rewardSets[x].startTime != -1L && rewardSets[x].startTime <= now && rewardSets[x].endTime != -1L && now < rewardSets[x].endTime) s = Caption.eventRunning;
                    mFont.drawString(mFont.defaultFont, graphics, s, width - 35, h, 1, 0xffffffff, 0xff000000);
                }
                endList(graphics);
                return;
            }
            catch(Exception ex)
            {
                return;
            }
        }
        tabPanel.paint(graphics);
        // When disabled, only the closed notice is drawn over the panel.
        if(!enabled)
        {
            mFont.drawString(mFont.bold, graphics, Caption.rankingClosed, width / 2, height / 2 + 10, 2, 0xfffff600,
                    0xff000000);
            return;
        }
        // The origin moves to the list, so the header frame sits at y -28, in the 28 pixels
        // initRewardList leaves below tabPanel.
        rankList.beginStatic(graphics, cx, cy, 0, 0);
        drawFrame(graphics, 0, -28, rankList.width, 28, -11, 55, 56, 1, 1);
        mFont.drawString(mFont.bold, graphics, Caption.rankHeader, 20, -15, 2, 0xffffe6a8, 0xff633600);

        int row;
        int y;
        switch(getTabIndex())
        {
            case 0:
                // Sub-tab 4 of tab 0 uses a different column layout, drawn after this block.
                if(tabPanel.tabData.selected != 4)
                {
                    mFont.drawString(mFont.bold, graphics, Caption.nameHeader, 70, -15, 2, 0xffffe6a8, 0xff633600);
                    if(tabPanel.tabData.selected == 0)
                        mFont.drawString(mFont.bold, graphics, Caption.levelHeader, 140, -15,2, 0xffffe6a8, 0xff633600);
                    else if(tabPanel.tabData.selected == 1)
                        mFont.drawString(mFont.bold, graphics, Caption.firstTabItems[1], 140, -15,2, 0xffffe6a8, 0xff633600);
                    else if(tabPanel.tabData.selected == 2)
                        mFont.drawString(mFont.bold, graphics, Caption.topHeader2, 140, -15,2, 0xffffe6a8, 0xff633600);
                    else if(tabPanel.tabData.selected == 3)
                        mFont.drawString(mFont.bold, graphics, Caption.topHeader3, 140, -15,2, 0xffffe6a8, 0xff633600);
                    mFont.drawString(mFont.bold, graphics, Caption.classHeader, 208, -15, 2, 0xffffe6a8, 0xff633600);
                    mFont.drawString(mFont.bold, graphics, Caption.clanHeader, 274, -15, 2, 0xffffe6a8, 0xff633600);
                    beginGrid(graphics, rankList);
                    for( y = 0; y < rankList.itemCount; y++)
                    {
                        if(!rankList.isVisible(y))
                            continue;
                        // The selected row gets a filled background before its text is drawn.
                        if(y == rankList.selectedIndex)
                        {
                            graphics.setColor(0xc8722a);
                            graphics.fillRect(0, y * rankList.itemHeight, rankList.width, rankList.itemHeight);
                        }
                        PriviRio_RankEntry reward = rewards[y];
                        mFont.drawString(mFont.defaultFont, graphics, "" + (y + 1), 20, 8 + y * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                        mFont.drawString(mFont.defaultFont, graphics, reward.name, 70, 8 + y * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                        // Sub-tab 0 shows the level; the other sub-tabs show the score with number
                        // formatting.
                        if(tabPanel.tabData.selected == 0)
                            mFont.drawString(mFont.defaultFont, graphics, "" + reward.level, 140, 8 + y * rankList.itemHeight,  2, 0xffc8ff87, 0xff000000);
                        else
                            mFont.drawString(mFont.defaultFont, graphics, Utils.numberFormat(reward.score), 140, 8 + y * rankList.itemHeight,  2, 0xffc8ff87, 0xff000000);
                        // classIndex picks the class name from DataNameChar, so it has to be a
                        // valid index there.
                        mFont.drawString(mFont.defaultFont, graphics,  DataCenter.gI().DataNameChar[reward.classIndex].name, 208, 8 + y * rankList.itemHeight,  2, 0xffc8ff87, 0xff000000);
                        mFont.drawString(mFont.defaultFont, graphics, reward.clan, 274, 8 + y * rankList.itemHeight,  2, 0xffc8ff87, 0xff000000);
                    }
                    endList(graphics);
                    rankList.paintScrollBar(graphics, -14, -11);
                    return;
                }
                // In this layout the entry fields fill other columns: clan under the name header,
                // level plus bonus (level 5 with bonus 2 prints 5+2), score over classIndex, and
                // the name in the last column.
                mFont.drawString(mFont.bold, graphics, Caption.clanNameHeader, 70, -15,2, 0xffffe6a8, 0xff633600);

                mFont.drawString(mFont.bold, graphics, Caption.levelHeader, 140, -15, 2, 0xffffe6a8, 0xff633600);
                mFont.drawString(mFont.bold, graphics, Caption.memberHeader, 208, -15,2, 0xffffe6a8, 0xff633600);
                mFont.drawString(mFont.bold, graphics, Caption.leaderHeader, 274, -15,2, 0xffffe6a8, 0xff633600);
                beginGrid(graphics, rankList);
                for(row = 0; row < rankList.itemCount; row++)
                {
                    if(!rankList.isVisible(row))
                        continue;
                    if(row == rankList.selectedIndex)
                    {
                        graphics.setColor(0xc8722a);
                        graphics.fillRect(0, row * rankList.itemHeight, rankList.width, rankList.itemHeight);
                    }
                    PriviRio_RankEntry reward = rewards[row];
                    mFont.drawString(mFont.defaultFont, graphics, "" + (row + 1), 20, 8 + row * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                    mFont.drawString(mFont.defaultFont, graphics, reward.clan, 70, 8 + row * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                    mFont.drawString(mFont.defaultFont, graphics,  reward.level + "+" + reward.bonus, 140, 8 + row * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                    mFont.drawString(mFont.defaultFont, graphics, reward.score + "/" + reward.classIndex, 208, 8 + row * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                    mFont.drawString(mFont.defaultFont, graphics, reward.name, 274, 8 + row * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                }
                endList(graphics);
                rankList.paintScrollBar(graphics, -14, -11);
                break;

            case 1:
                paintEventTab(graphics);
                break;
            case 2:
                paintCompetitionTab(graphics);
                break;
        }
    }

    /**
     * Tab 1 rows use the same columns as tab 0, with the third header chosen by sub-tab. A sub-tab
     * past 3 gets no header there, but its rows still show the score.
     */
    private void paintEventTab(Graphics graphics)
    {
        mFont.drawString(mFont.bold, graphics, Caption.nameHeader, 70, -15, 2, 0xffffe6a8, 0xff633600);
        switch(tabPanel.tabData.selected)
        {
            case 0:
                mFont.drawString(mFont.bold, graphics, Caption.levelHeader,
                        140, -15, 2, 0xffffe6a8, 0xff633600);
                break;

            case 1:
                mFont.drawString(mFont.bold, graphics, Caption.pointHeader,
                        140, -15, 2, 0xffffe6a8, 0xff633600);
                break;

            case 2:
                mFont.drawString(mFont.bold, graphics, Caption.secondTabItems[2],
                        140, -15, 2, 0xffffe6a8, 0xff633600);
                break;
            case 3:
                mFont.drawString(mFont.bold, graphics, Caption.secondTabItems[3],
                        140, -15, 2, 0xffffe6a8, 0xff633600);
                break;
        }
        mFont.drawString(mFont.bold, graphics, Caption.classHeader, 208, -15, 2, 0xffffe6a8, 0xff633600);
        mFont.drawString(mFont.bold, graphics, Caption.clanHeader, 274, -15, 2, 0xffffe6a8, 0xff633600);
        beginGrid(graphics, rankList);
        for(int i = 0; i < rankList.itemCount; i++)
        {
            if(!rankList.isVisible(i))
                continue;
            if(i == rankList.selectedIndex)
            {
                graphics.setColor(0xc8722a);
                graphics.fillRect(0, i * rankList.itemHeight, rankList.width, rankList.itemHeight);
            }
            PriviRio_RankEntry reward = rewards[i];
            mFont.drawString(mFont.defaultFont, graphics, "" + (i + 1), 20, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            mFont.drawString(mFont.defaultFont, graphics, reward.name, 70, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            if(tabPanel.tabData.selected == 0)
                mFont.drawString(mFont.defaultFont, graphics, "" + reward.level, 140, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            else
                mFont.drawString(mFont.defaultFont, graphics, Utils.numberFormat(reward.score), 140, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            mFont.drawString(mFont.defaultFont, graphics,   DataCenter.gI().DataNameChar[reward.classIndex].name, 208, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            mFont.drawString(mFont.defaultFont, graphics, reward.clan, 274, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
        }
        endList(graphics);
        rankList.paintScrollBar(graphics, -14, -11);
    }

    /**
     * Tab 2 rows: sub-tab 3 shows clan, score, level and name, and the other sub-tabs show name,
     * score, class and clan. The third-column header is read from thirdTabHeaders at the sub-tab
     * index.
     */
    private void paintCompetitionTab(Graphics graphics)
    {
        mFont.drawString(mFont.bold, graphics, Caption.thirdTabHeaders[tabPanel.tabData.selected], 140, -15, 2, 0xffffe6a8, 0xff633600);
        if(tabPanel.tabData.selected == 3)
        {
            mFont.drawString(mFont.bold, graphics, Caption.groupHeader, 70, -15, 2, 0xffffe6a8, 0xff633600);
            mFont.drawString(mFont.bold, graphics, Caption.levelHeader, 208, -15, 2, 0xffffe6a8, 0xff633600);
            mFont.drawString(mFont.bold, graphics, Caption.leaderHeader, 274, -15, 2, 0xffffe6a8, 0xff633600);
            beginGrid(graphics, rankList);
            for(int i = 0; i < rankList.itemCount; i++)
            {
                if(!rankList.isVisible(i))
                    continue;
                if(i == rankList.selectedIndex)
                {
                    graphics.setColor(0xc8722a);
                    graphics.fillRect(0, i * rankList.itemHeight, rankList.width, rankList.itemHeight);
                }
                PriviRio_RankEntry reward = rewards[i];
                mFont.drawString(mFont.defaultFont, graphics, "" + (i + 1), 20, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, reward.clan, 70, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, Utils.numberFormat(reward.score), 140, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                // Level is number-formatted here, unlike in the other layouts.
                mFont.drawString(mFont.defaultFont, graphics, Utils.numberFormat(reward.level), 208, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, reward.name, 274, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            }
            endList(graphics);
            rankList.paintScrollBar(graphics, -14, -11);
        } else
        {
            mFont.drawString(mFont.bold, graphics, Caption.nameHeader, 70, -15, 2, 0xffffe6a8, 0xff633600);
            mFont.drawString(mFont.bold, graphics, Caption.classHeader, 208, -15, 2, 0xffffe6a8, 0xff633600);
            mFont.drawString(mFont.bold, graphics, Caption.clanHeader, 274, -15, 2, 0xffffe6a8, 0xff633600);
            beginGrid(graphics, rankList);
            for(int i = 0; i < rankList.itemCount; i++)
            {
                if(!rankList.isVisible(i))
                    continue;
                if(i == rankList.selectedIndex)
                {
                    graphics.setColor(0xc8722a);
                    graphics.fillRect(0, i * rankList.itemHeight, rankList.width, rankList.itemHeight);
                }
                PriviRio_RankEntry reward = rewards[i];
                mFont.drawString(mFont.defaultFont, graphics, "" + (i + 1), 20, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, reward.name, 70, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, Utils.numberFormat(reward.score), 140, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, DataCenter.gI().DataNameChar[reward.classIndex].name, 208, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
                mFont.drawString(mFont.defaultFont, graphics, reward.clan, 274, 8 + i * rankList.itemHeight, 2, 0xffc8ff87, 0xff000000);
            }
            endList(graphics);
            rankList.paintScrollBar(graphics, -14, -11);
        }
    }

    /**
     * Runs the base handling first and drops any item highlight, then dispatches on the hotspot
     * id.
     */
    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        super.onAction(action,x,y);
        selectedItem = null;
        int i;
        switch(action.id) {
            case 1001:
                // A negative selectedIndex means the click hit no row, so nothing changes.
                if(action.list.selectedIndex >= 0)
                {
                    // Saving before refreshing means the next visit to this tab, even from a new
                    // screen, reopens this sub-tab.
                    savedTabIndex[getTabIndex()] = action.list.selectedIndex;
                    refreshTab(action.list.selectedIndex);
                }
                break;
            case 1003:
                if(action.list.selectedIndex >= 0) {
                    // Builds a three-entry menu whose command id is the clicked row. The chosen
                    // entry comes back to onCommand as 2002, 2003 or 2004.
                    Vector vCommand = new Vector();
                    vCommand.addElement(new PriviRio_MenuItem(2002, Caption.menuChat));
                    vCommand.addElement(new PriviRio_MenuItem(2003, Caption.menuAddFriend));
                    vCommand.addElement(new PriviRio_MenuItem(2004, Caption.menuViewInfo));
                    if(vCommand.size() > 0) {
                        String[] subMenu= new String[vCommand.size()];
                        short[] subId = new short[vCommand.size()];
                        for(int j = 0; j < vCommand.size(); j++) {
                            PriviRio_MenuItem c = (PriviRio_MenuItem)vCommand.elementAt(j);
                            subMenu[j] = c.caption;
                            subId[j] = (short)c.id;
                        }
                        popup = createPopupMenu(this,x + 25,y,new PriviRio_MenuData(
                                action.list.selectedIndex, subId, subMenu));
                    }
                }
                break;
            case 9980:
                if(action.list.selectedIndex >= 0) {
                    selectedSet = action.list.selectedIndex;
                    // Literal backslash-n sequences in the description become real line breaks
                    // before the text is split.
                    String[] lines = Utils.split(rewardSets[selectedSet].texts[1].replace("\\n", "\n"), "\n");
                    textLines.clear();
                    String rewardHeading;
                   // The heading line is added only when it is non-empty.
                   if( (rewardHeading = rewardSets[selectedSet].getHeading()).length() > 0)
                        textLines.add("c#yellow" + rewardHeading);
                    for(i = 0; i < lines.length; i++)
                        textLines.addAll(mFont.wrap(mFont.defaultFont,lines[i],width - 8 - 40));
                    textLines.add("c#bluePH\u1EA6N TH\u01AF\u1EDENG \u00B7 CH\u1EC8 XEM");
                    headerLineCount = textLines.size();
                    // One start row per item group, filled in the loop below while the text lines
                    // grow.
                    rewardRows = new int[rewardSets[selectedSet].groupNames.size()];
                    for(i = 0; i < rewardSets[selectedSet].groupNames.size(); i++)
                    {
                        String lineTxt = "c#cyan- " + (String)rewardSets[selectedSet].groupNames.elementAt(i);
                        textLines.addAll(mFont.wrap(mFont.defaultFont,lineTxt,width - 52));
                        // Recorded after the group name is added, so the group's icons start on
                        // the first line below its name.
                        rewardRows[i] = textLines.size();
                        // If iconRows returns 2 for a group, 6 blank lines follow its name, and
                        // the next group's name begins after them, so icon grids never overlap
                        // text.
                        int c = RewardCatalogWire.iconRows(((Vector)rewardSets[selectedSet].groupItems.elementAt(i)).size(), width - 26);
                        // each icon row takes three text lines
                        for(int j = 0; j < c * 3; j++)
                            textLines.add("");
                    }

                    // With no item groups, a fallback line sends the reader to the description
                    // above.
                    if(rewardRows.length == 0) textLines.add("Xem quà và điều kiện ở phần mô tả trên.");
                    // The detail list is rebuilt with one row per text line, so scrolling covers
                    // the text and the reserved icon space. Setting detailOpen then switches paint
                    // and getActions to the detail view.
                    sections[1] = new PriviRio_ScrollList((byte) 1,13, getContentY()+ 45, width - 8 - 18, 120, 15, textLines.size());
                    detailOpen = true;
                }
                break;
            case 6000:
                // The clicked item is kept so paint can highlight it while its info popup is open.
                selectedItem = (Item)action.data;
                popup = PriviRio_ItemSlot.createItemInfo(this, x, y, 28, selectedItem);
                break;
            case 9981:
                // Closing the detail returns both paint and getActions to the set list.
                detailOpen = false;
                break;
            case 9982:
                // Retry reruns the full tab-3 reset and request.
                selectTab(3);
                break;
        }
    }
}
