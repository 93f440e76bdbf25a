/*
 * Shows the character's bag as a 9-column grid of 32-pixel cells, with a used/total slot counter
 * and four currency boxes under it. When the bag is not the only tab, that content shows only on
 * the last tab. The shown array bagItems normally points straight at Char.gI().arrItemBag.
 * syncBagView keeps a separate copy when it does not. paint, getActions and onAction share the
 * grid, the four currency buttons and their action ids 5001 and 5003 to 5006. Taps on a currency
 * button open a popup or label whose commands come back through onCommand and open a currency
 * dialog.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Arrays;
import java.util.Vector;

public class PriviRio_BagPanel extends PriviRio_TabPanel
{
  /**
   * Set to 0 on every grid tap and only read through getSelectedSlot.
   */
  private int selectedSlot;
  /**
   * Index 0 is the bag grid built by buildBagGrid; index 1 is always set to null there, but the
   * loops in selectSlot and update still skip null entries.
   */
  public PriviRio_GridList[] bagGrids = new PriviRio_GridList[2];
  /**
   * The four currency buttons; getActions gives button i the action id 5003 + i and places it over
   * the currency box of the same index.
   */
  private PriviRio_ScrollList[] buttons = new PriviRio_ScrollList[4];
  public PriviRio_Button openButton;
  public PriviRio_Button closeButton;
  public Item[] bagItems = Char.gI().arrItemBag;

  /**
   * The bag array that displayedSlots was last copied from; syncBagView compares against it.
   */
  private Item[] sourceOfView;

  /**
   * Copy of the bag's slots, or null while bagItems is the character's own array.
   */
  private Item[] displayedSlots;

  // Keeps a copy of the character's bag while the shown array is a different one
  final void syncBagView()
  {
    // A null bag leaves every field as it was.
    Item[] inventory = Char.gI().arrItemBag;
    if (inventory == null) return;
    if (bagItems == inventory) {
      sourceOfView = inventory;
      displayedSlots = null;
      return;
    }
    // Already copied from this same array and still equal element by element, so no copy or
    // refresh is needed.
    if ((sourceOfView == inventory) && (Arrays.equals(displayedSlots, inventory))) {
      return;
    }
    // Reuses the existing copy when the slot count is unchanged and clones only when the size
    // differs or no copy exists yet.
    if ((displayedSlots != null) && (displayedSlots.length == inventory.length))
      System.arraycopy(inventory, 0, displayedSlots, 0, inventory.length);
    else
      displayedSlots = inventory.clone();
    sourceOfView = inventory;
    // refreshBag points bagItems back at the character's array, so the check below then clears
    // displayedSlots.
    refreshBag();
    if (bagItems == inventory)
      displayedSlots = null;
  }

  public PriviRio_BagPanel(MainScreen screen, String[] tabs)
  {
    super(screen);
    this.frameActive = false;
    initSize(299, 242);
    PriviRio_MenuData menu = new PriviRio_MenuData(-1000);
    // With no extra tabs the bag is the only caption; otherwise it is appended, so the bag is
    // always the last tab.
    if (tabs == null) menu.captions = new String[] { Caption.bagTitle };
    else
    {
      menu.captions = new String[tabs.length + 1];
      for (int i = 0; i < tabs.length; i++) menu.captions[i] = tabs[i];
      menu.captions[tabs.length] = Caption.bagTitle;
    }
    int tabCount = menu.captions.length;
    // More than three tabs share the width left after a 36-pixel margin; for example, 4 tabs on a
    // 299-wide panel are (299 - 36) / 4 = 65 pixels each.
    if (tabCount > 3) {
      setTabs(menu, 170, (this.width - 36) / tabCount, 4);
      this.tabLayout = 4;
    } else {
      setTabs(menu, 170, 80, 4);
      this.tabLayout = 5;
    }
    this.closeButton = addButton(this.width - 70, getContentY() + 134, 
      Caption.closeLabel, this, 0, -8);
    this.closeButton.setSize(58, 20);
    this.openButton = addButton(this.width - 132, getContentY() + 134, 
      Caption.openLabel, this, 5000, -8);
    this.openButton.setSize(58, 20);
    // Both buttons belong to the last tab, which is the bag tab.
    addToTab(this.closeButton, getLastTabIndex());
    addToTab(this.openButton, getLastTabIndex());
    // refreshBag must run before buildBagGrid because the grid size comes from bagItems.length.
    refreshBag();
    buildBagGrid();
    this.buttons[0] = new PriviRio_ScrollList((byte)0, 103, getContentY() + 99, 
      92, 20, 92, 1);
    this.buttons[1] = new PriviRio_ScrollList((byte)0, 103, getContentY() + 123, 
      92, 20, 92, 1);
    this.buttons[2] = new PriviRio_ScrollList((byte)0, 199, getContentY() + 99, 
      92, 20, 92, 1);
    this.buttons[3] = new PriviRio_ScrollList((byte)0, 199, getContentY() + 123, 
      92, 20, 92, 1);
    selectTab(menu.selected);
    int c = 0;
    try {
      // Counts the filled slots and requests the bag again when an item's index lies outside the
      // bag. Any exception here, including a null bag, is swallowed.
      for (int i = 0; i < Char.gI().arrItemBag.length; i++)
        if (Char.gI().arrItemBag[i] != null)
        {
          c++;
          if (Char.gI().arrItemBag[i].index >= Char.gI().arrItemBag.length) {
            GameSrc.gI().sendBagRequest(0); } 
        }
      Message m = new Message(MessageDispatcher.BAG);
      m.writeShort(c);
      m.send();
    } catch (Exception localException) {
    }
  }

  public int getSelectedSlot() {
    return this.selectedSlot; } 
  public void refreshBag() { this.bagItems = Char.gI().arrItemBag; } 
  private void buildBagGrid()
  {
    int cellsPerRow = 9;
    int cellSize = 32;
    // The value is the number of rows, not cells. For example, 40 slots give ceilDiv(40, 9) = 5
    // rows, of which at most 4 are visible, so the grid is 288 by 128 pixels and is centred
    // horizontally.
    int totalRows = Utils.ceilDiv(this.bagItems.length, cellsPerRow);
    int maxVisibleRows = 4;
    int rowsVisible = Math.min(maxVisibleRows, totalRows);
    this.bagGrids[0] = new PriviRio_GridList((byte)1, (this.width - cellsPerRow * cellSize) / 2, getContentY() + 3, 
      cellsPerRow * cellSize, rowsVisible * cellSize, cellSize, totalRows, cellsPerRow);
    this.bagGrids[1] = null;
  }

  @Override
  public void onAction(PriviRio_Action action, int x, int y)
  {
    super.onAction(action, x, y);
    // Actions are handled only while the bag tab is showing.
    if (getTabIndex() == getLastTabIndex()) {
      switch (action.actionId) {
      case 0:
        GameSrc.gI().sendBagRequest(0);
        break;
      case 5000:
        GameSrc.gI().openFunc(98);
        break;
      case 5001:
        // Sync first so that bagItems is current before the tapped index is checked against its
        // length.
        syncBagView();
        this.selectedSlot = 0;
        selectSlot(action.sourceList, action.sourceList.selectedIndex);
        // A tap past the bag's end clears the selection instead of showing item info.
        if ((action.sourceList.selectedIndex < 0) || (action.sourceList.selectedIndex >= this.bagItems.length)) {
          action.sourceList.selectedIndex = -1;
        } else {
          this.popup = showItemInfo(action, this, this.bagItems[action.sourceList.selectedIndex]);
        }
        break;
      case 5003:
        selectSlot(action.sourceList, action.sourceList.selectedIndex);
        if (action.sourceList.selectedIndex >= 0) {
          // PriviRio_MenuBagPanel gets a one-entry popup whose command (10000 to 10003) reaches
          // onCommand. Other panels only show the currency name as a 60-pixel label.
          if ((this instanceof PriviRio_MenuBagPanel)) {
            showItemPopup(10000, Caption.currencyActionLabel + " " + Caption.silverNames[0], action.sourceList);
          } else {
            this.popup = showLabel(Caption.silverNames[0], this, action.sourceList.cx + 30, action.sourceList.cy, 30);
            this.popup.width = 60;
          }
        }
        break;
      case 5004:
        selectSlot(action.sourceList, action.sourceList.selectedIndex);
        if (action.sourceList.selectedIndex >= 0) {
          if ((this instanceof PriviRio_MenuBagPanel))
            showItemPopup(10001, Caption.currencyActionLabel + " " + Caption.goldNames[0], action.sourceList);
          else {
            this.popup = showLabel(Caption.goldNames[0], this, action.sourceList.cx + 30, action.sourceList.cy, 30);
            this.popup.width = 60;
          }
        }
        break;
      case 5005:
        selectSlot(action.sourceList, action.sourceList.selectedIndex);
        if (action.sourceList.selectedIndex >= 0) {
          if ((this instanceof PriviRio_MenuBagPanel))
            showItemPopup(10002, Caption.currencyActionLabel + " " + Caption.silverNames[1], action.sourceList);
          else {
            this.popup = showLabel(Caption.silverNames[1], this, action.sourceList.cx + 30, action.sourceList.cy, 30);
            this.popup.width = 60;
          }
        }
        break;
      case 5006:
        selectSlot(action.sourceList, action.sourceList.selectedIndex);
        if (action.sourceList.selectedIndex >= 0) {
          if ((this instanceof PriviRio_MenuBagPanel))
            showItemPopup(10003, Caption.currencyActionLabel + " " + Caption.goldNames[1], action.sourceList);
          else {
            this.popup = showLabel(Caption.goldNames[1], this, action.sourceList.cx + 30, action.sourceList.cy, 30);
            this.popup.width = 60;
          }
        }
        break;
      }
    }
  }

  /**
   * Builds a one-entry popup 30 pixels right of the button that was tapped. Picking the entry
   * calls onCommand with commandId.
   */
  public void showItemPopup(int commandId, String menuText, PriviRio_ScrollList fromGrid)
  {
    String[] names = { menuText };
    short[] cmds = { (short)commandId };
    PriviRio_PopupMenu menu = createPopupMenu(this, fromGrid.cx + 30, fromGrid.cy, new PriviRio_MenuData(0, cmds, names));
    menu.setMenuWidth(70);
    this.popup = menu;
  }

  @Override
  public void onCommand(int cmd, Object arg, PriviRio_ActionSource source)
  {
    if (beastCommand(cmd, arg)) return;
    try {
      // Codes from 30000 up are popup rows: the row is cmd - 30000. For example, 30002 sends the
      // menu id, the byte 2 and the menu's param.
      if (cmd >= 30000) {
        PriviRio_MenuData menu = (PriviRio_MenuData)arg;
        cmd -= 30000;
        Message m = new Message((byte)-25);
        m.writeShort(menu.id);
        m.writeByte(cmd);
        m.writeByte(menu.param);
        m.send();
      } else {
        switch (cmd) {
        case 10000:
          // Dialog types match the icon types painted in each box: 10000 is box 0 (type 0), 10001
          // is box 1 (type 2), 10002 is box 2 (type 1) and 10003 is box 3 (type 3).
          GameSrc.gI().openDialog(new PriviRio_CurrencyDialog(this.mainScreen, (byte)0));
          break;
        case 10001:
          GameSrc.gI().openDialog(new PriviRio_CurrencyDialog(this.mainScreen, (byte)2));
          break;
        case 10002:
          GameSrc.gI().openDialog(new PriviRio_CurrencyDialog(this.mainScreen, (byte)1));
          break;
        case 10003:
          GameSrc.gI().openDialog(new PriviRio_CurrencyDialog(this.mainScreen, (byte)3));
        }
      }

    }
    catch (Exception ex)
    {
      Utils.println(ex);
    }
  }

  @Override
  public void onCallback(int cmd, Object arg)
  {
  }

  @Override
  public void paintFrame(Graphics g, int X, int Y, int W, int h, String caption, byte capAlign, boolean active) {
    // True only when drawing this panel's own full frame on the bag tab. Then the height grows by
    // 3, and inset subclasses are also narrowed by 4 pixels on each side, so a width of 299
    // becomes 291.
    boolean ownFullFrame = (this.bagGrids[0] != null) && (getTabIndex() == getLastTabIndex()) && (X == this.cx) && (Y == this.cy) && (W == this.width) && (h == this.height);
    int inset = 0;
    if (((this instanceof PriviRio_InsetBagPanel)) || ((this instanceof PriviRio_InsetFramePanel)))
      inset = 4;
    super.paintFrame(g, ownFullFrame ? X + inset : X, Y, ownFullFrame ? W - 2 * inset : W, ownFullFrame ? h + 3 : h, caption, capAlign, active);
  }

  @Override
  public void paint(Graphics g) {
    // A panel with only the bag tab draws a plain frame titled with the bag caption instead of the
    // tab strip.
    if (getLastTabIndex() <= 0)
      paintFrame(g, this.cx, this.cy, this.width, this.height, Caption.bagTitle, (byte)2, 
        this.frameActive);
    else {
      super.paint(g);
    }
    if (getTabIndex() == getLastTabIndex())
    {
      syncBagView();
      this.bagGrids[0].cx = (short)((this.width - this.bagGrids[0].width) / 2);
      beginGrid(g, this.bagGrids[0]);

      Vector shownItems = new Vector();
      Vector missingBagItems = new Vector();
      for (int i = 0; i < this.bagGrids[0].rowCount; i++) {
        for (int j = 0; j < this.bagGrids[0].columnCount; j++) {
          // Slots are row-major, so with 9 columns, row 2, column 3 is slot 2 * 9 + 3 = 21.
          int slot = i * this.bagGrids[0].columnCount + j;
          if (slot < this.bagItems.length) {
            if (slot < Char.gI().arrItemBag.length) {
              Item item = this.bagItems[slot];
              // shownItems collects the items shown from bagItems and missingBagItems collects the
              // character's bag items over the same slots, for the overlay pass below.
              if (item != null) shownItems.add(item);
              Item bagItem = Char.gI().arrItemBag[slot];
              if (bagItem != null) missingBagItems.add(bagItem);
              if (this.bagGrids[0].isRowVisible(i)) {
                paintItemSlot(g, j * this.bagGrids[0].cellSize, 
                  i * this.bagGrids[0].cellSize, item, 
                  slot == this.bagGrids[0].selectedIndex);
              }
            }
          }
        }
      }
      // Bag items missing from the shown array fill its empty slots, drawn with an overlay
      missingBagItems.removeAll(shownItems);
      for (int i = 0; i < this.bagGrids[0].rowCount; i++) {
        for (int j = 0; j < this.bagGrids[0].columnCount; j++) {
          int slot = i * this.bagGrids[0].columnCount + j;
          if ((slot < this.bagItems.length) && 
            (this.bagItems[slot] == null) && (missingBagItems.size() > 0)) {
            Item item = (Item)missingBagItems.remove(0);
            if (this.bagGrids[0].isRowVisible(i)) {
              paintItemSlot(g, j * this.bagGrids[0].cellSize, 
                i * this.bagGrids[0].cellSize, item, 
                slot == this.bagGrids[0].selectedIndex);
              UiArtPanels.drawImage(g, -23, 0, 
                j * this.bagGrids[0].cellSize + 2, 
                i * this.bagGrids[0].cellSize + 2, 25, 25);
            }
          }
        }
      }
      endGrid(g);
      // Moves the origin to the grid's left edge at content y + 6. getActions adds the same offset
      // of 6 to the button rows 149 and 173, so the boxes drawn here line up with the buttons.
      translateTo(g, this.cx + this.bagGrids[0].cx, this.cy + 
        getContentY() + 6);
      g.setColor(5014425);
      int c = 0;
      // Counts the filled slots for a counter such as "label 12/40".
      for (int i = 0; i < Char.gI().arrItemBag.length; i++)
        if (Char.gI().arrItemBag[i] != null) {
          c++;
        }
      mFont.drawString(mFont.defaultFont, g, 
        Caption.bagSlotsLabel + 
        ' ' + 
        c + 
        '/' + 
        Char.gI().arrItemBag.length, 
        190, 158, 0, -1, 
        -16777216);

      // Four boxes at x 1 and 95 and y 149 and 173, matching the button positions set in
      // getActions.
      PriviRio_Sprites.drawFrame(g, 26, 27, 1, 149, 93, 21);
      PriviRio_Sprites.drawFrame(g, 26, 27, 1, 173, 93, 21);
      PriviRio_Sprites.drawFrame(g, 26, 27, 95, 149, 93, 21);
      PriviRio_Sprites.drawFrame(g, 26, 27, 95, 173, 93, 21);
      paintCurrencyIcon(g, 1, 159, "", (byte)0);
      paintCurrencyIcon(g, 1, 183, "", (byte)2);
      paintCurrencyIcon(g, 95, 159, "", (byte)1);
      paintCurrencyIcon(g, 95, 183, "", (byte)3);
      // Each amount is drawn 24 to 30 pixels right of its box's icon: bac beside type 0, bacKhoa
      // beside type 1, vang beside type 2 and vangKhoa beside type 3.
      mFont.drawString(mFont.defaultFont, g, 
        Utils.numberFormat(
        Char.gI().bac), 25, 
        159, 20, -3089954, 
        -16777216);
      mFont.drawString(mFont.defaultFont, g, 
        Utils.numberFormat(
        Char.gI().bacKhoa), 125, 
        159, 20, -3089954, 
        -16777216);
      mFont.drawString(mFont.defaultFont, g, 
        Utils.numberFormat(
        Char.gI().vang), 25, 183, 
        20, -2560, -16777216);
      mFont.drawString(mFont.defaultFont, g, 
        Utils.numberFormat(
        Char.gI().vangKhoa), 125, 
        183, 20, -2560, -16777216);
    }
  }

  @Override
  public void update() {
    super.update();
    // Rebuilds the grid when the bag length, rounded up to whole rows of 9, no longer matches the
    // grid's cell count. For example, a bag growing from 40 to 50 slots goes from 45 to 54 cells.
    if (this.bagGrids[0].rowCount * this.bagGrids[0].columnCount != 
      Utils.ceilDiv(
      Char.gI().arrItemBag.length, 9) * 9)
    {
      refreshBag();
      buildBagGrid();
    }
    if (getTabIndex() == getLastTabIndex())
      for (int i = 0; i < this.bagGrids.length; i++)
        if (this.bagGrids[i] != null)
          this.bagGrids[i].updateScroll();
  }

  @Override
  public Vector getActions()
  {
    Vector z = super.getActions();
    // With a single tab the title bar's action, the base class's last, is dropped.
    if (getLastTabIndex() <= 0) {
      z.removeElementAt(z.size() - 1);
    }
    if (getTabIndex() == getLastTabIndex())
    {
      z.addElement(this.bagGrids[0].createAction(5001, this));

      for (int i = 0; i < this.buttons.length; i++) {
        // Buttons 0 and 1 go in the left column (x offset 1) and buttons 2 and 3 in the right (x
        // offset 95). Even indices use row 149 and odd ones row 173, all measured from the grid's
        // centred left edge.
        this.buttons[i].cx = 
          ((short)((this.width - this.bagGrids[0].width) / 2 + (
          i < 2 ? 
          1 : 95)));
        this.buttons[i].cy = 
          ((short)(getContentY() + 
          6 + (
          i % 
          2 == 
          0 ? 
          149 : 
          173)));
        z.addElement(this.buttons[i].createAction(
          5003 + i, this));
      }
    }
    return z;
  }

  /**
   * Only one list holds a selection: every grid is cleared first, then the given list, which may
   * be a currency button, gets the index.
   */
  private void selectSlot(PriviRio_ScrollList slot, int index) {
    for (int i = 0; i < this.bagGrids.length; i++)
      if (this.bagGrids[i] != null)
        this.bagGrids[i].selectedIndex = -1;
    slot.selectedIndex = index;
  }

  public void setSelectedSlot(int index)
  {
    selectSlot(this.bagGrids[0], index);
  }
}
