/*
 * Draws a column of captioned tab rows with an icon each, next to a content box. It also keeps
 * per-row widgets in the owning container so that only the selected row's widgets are present. The
 * constructor sizes the scroll list and splits each caption into display lines once. selectRow
 * swaps the owner's components, and paintList draws the box, the rows and their marks.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_TabList extends PriviRio_Widget
{
  private PriviRio_Screen owner;
  public PriviRio_ScrollList list;
  private PriviRio_RowAnimator rowAnimator;
  /**
   * Widgets that belong to each row; they are added to the owner only while that row is selected.
   */
  private Vector[] rowWidgets;
  private String[][] rowTexts;
  public boolean[] rowMarked;
  public boolean[] rowDisabled;
  public PriviRio_MenuData menuData;
  private short iconId = 307;

  private int panelWidth;

  public PriviRio_TabList(PriviRio_MenuData m, int panelW, int x, int y, int width, int height, int capacity, PriviRio_Screen screen)
  {
    // The vertical variant is 80 pixels wide and the other 87; the x argument is not used for
    // placement.
    int listWidth = (this instanceof PriviRio_TabPanelVert) ? PriviRio_TabPanelVert.SIDEBAR_WIDTH : 87;
    setXY(1, y);
    DataCenter.gI();
    setSize(listWidth, height);
    this.panelWidth = panelW;
    this.owner = screen;
    this.menuData = m;
    int h = 33;
    // Rows are 33 pixels. If they overflow height - 20, the list height is cut down to whole rows:
    // for height 200 and 8 captions, 264 > 180, so the height is 180 / 33 * 33 = 165. Three
    // captions give 99.
    if (m.captions.length * h > height - 20)
      h = (height - 20) / h * h;
    else
      h = m.captions.length * h;
    DataCenter.gI();
    this.list = new PriviRio_ScrollList((byte)1, 10, 10, listWidth - 2 * 9, h, 33, 
      m.captions.length);
    this.rowAnimator = new PriviRio_RowAnimator(0, 0, 0, 16, (byte)0, m.captions.length);
    this.rowWidgets = new Vector[m.captions.length];
    this.rowTexts = new String[m.captions.length][];
    this.rowMarked = new boolean[m.captions.length];
    this.rowDisabled = new boolean[m.captions.length];
    for (int i = 0; i < this.rowWidgets.length; i++) {
      this.rowWidgets[i] = new Vector();
      String[] words = m.captions[i].trim().split(" ");
      // Short captions, or captions with explicit line breaks, are wrapped to the list width minus
      // 10.
      if ((words.length < 3) || 
        (m.captions[i].contains("\n"))) {
        this.rowTexts[i] = mFont.splitLines(mFont.defaultFont, 
          m.captions[i], listWidth - 10);
      }
      else
      {
        // Captions of three or more words are split over two lines
        this.rowTexts[i] = new String[2];
        // Four or more words put two words on the first line: "A B C D E" becomes "A B" and "C D
        // E". Exactly three words put one word first: "A B C" becomes "A" and "B C".
        if (words.length >= 4) {
          this.rowTexts[i][0] = 
            (words[0] + 
            ' ' + 
            words[1]);
          this.rowTexts[i][1] = "";
          for (int j = 2; j < words.length; j++)
            this.rowTexts[i][1] = this.rowTexts[i][1] + words[j] + " ";
          this.rowTexts[i][1] = 
            this.rowTexts[i][1].trim();
        }
        else {
          this.rowTexts[i][0] = words[0];
          this.rowTexts[i][1] = "";
          for (int j = 1; j < words.length; j++)
            this.rowTexts[i][1] = this.rowTexts[i][1] + words[j] + " ";
          this.rowTexts[i][1] = 
            this.rowTexts[i][1].trim();
        }
      }
    }
  }

  public void updateList() {
    this.list.updateScroll();
    this.rowAnimator.tick();
  }

  public PriviRio_Action createListAction() {
    // The action id is the menu's id, and the owner receives the action.
    return this.list.createActionAt(this.menuData.id, this.cx, 
      this.cy, this.owner);
  }

  public int getRight() {
    return this.cx + this.width;
  }

  /**
   * row must be a valid caption index; a disabled row leaves the selection and widgets unchanged.
   */
  public void selectRow(int row)
  {
    if (this.rowDisabled[row]) return;
    this.menuData.selected = row;
    // Removes every row's widgets from the owner, then adds back only the selected row's.
    for (int i = 0; i < this.rowWidgets.length; i++)
      for (int j = 0; j < this.rowWidgets[i].size(); j++)
        this.owner.components.removeElement(this.rowWidgets[i]
          .elementAt(j));
    for (int i = 0; i < this.rowWidgets[this.menuData.selected].size(); i++)
      this.owner.components.addElement(this.rowWidgets[this.menuData.selected]
        .elementAt(i));
  }

  public void paintList(Graphics g, int style)
  {
    DataCenter.gI();
    int oX = g.translateX;
    int oY = g.translateY;
    moveOrigin(g, this.owner.cx + this.cx, this.owner.cy + this.cy);
    // In the vertical variant, rows 0 and 1 pull the content box 4 left and 5 up and shorten it by
    // 5. Rows 2 to 5 also shorten it by 5, and rows 4 and 5 draw no box at all.
    boolean topGroup = ((this instanceof PriviRio_TabPanelVert)) && ((this.menuData.selected == 0) || (this.menuData.selected == 1));
    int dx = topGroup ? 4 : 0;
    int dy = topGroup ? 5 : 0;
    boolean nextGroup = ((this instanceof PriviRio_TabPanelVert)) && (this.menuData.selected >= 2) && (this.menuData.selected <= 5);
    int shrink = topGroup ? 5 : nextGroup ? 5 : 0;
    if ((!(this instanceof PriviRio_TabPanelVert)) || ((this.menuData.selected != 4) && (this.menuData.selected != 5)))
    {
      paintBox(g, this.width + 1 - dx, 6 - dy, 
        this.panelWidth - this.width - 8 + dx, 
        this.height - 12 + dy - shrink, style, 55, 56);
    }
    // Scrolled drawing is used while the row animation runs or when the rows overflow the height;
    // otherwise the list is drawn static.
    if ((this.rowAnimator.running) || (this.menuData.captions.length * this.list.cellSize > this.height - 20))
    {
      this.list.beginScrolled(g, this.owner.cx + this.cx, this.owner.cy + this.cy, this.list.width + 6, this.list.height);
    }
    else {
      this.list.beginStatic(g, this.owner.cx + this.cx, this.owner.cy + this.cy, this.list.width + 6, this.list.height);
    }
    for (int i = 0; i < this.menuData.captions.length; 
      i++)
      if (this.list.isRowVisible(i)) {
        // Disabled rows are skipped entirely, leaving an empty gap at their position.
        if (this.rowDisabled[i]) {
          continue;
        }
        if (i == this.menuData.selected) {
          g.setColorFilter(-2908119);
        }
        PriviRio_Sprites.drawIcon(g, this.iconId, 0, 
          this.rowAnimator.offsetOf(i) + this.list.width / 2 + 1, 
          i * this.list.cellSize + this.list.cellSize / 2, 3);

        g.clearColorFilter();

        int textY = i * this.list.cellSize + this.list.cellSize / 2 - 1;
        if (this.rowTexts[i].length >= 2) {
          textY -= 5;
        }
        for (int j = 0; j < this.rowTexts[i].length; j++) {
          if (i == this.menuData.selected)
          {
            mFont.drawString(mFont.defaultFont, g, 
              this.rowTexts[i][j], this.list.width / 2, textY + j * 10, 2, -16427443, 
              0);

          }
          else if (this.list.pressedIndex == i)
          {
            mFont.drawString(mFont.defaultFont, g, 
              this.rowTexts[i][j], this.list.width / 2 + 1, textY + 1 + j * 10, 2, -11131643, 
              0);
          }
          else {
            mFont.drawString(mFont.defaultFont, g, 
              this.rowTexts[i][j], this.list.width / 2, textY + j * 10, 2, -11131643, 
              0);
          }

        }

        if (this.rowMarked[i]) {
          PriviRio_Sprites.drawIcon(g, 713, 0, this.rowAnimator.offsetOf(i) + this.width - 28, 
            i * this.list.cellSize + 3, 0);
        }

      }

    // Scrolled drawing changes the origin and clip, so both are reset to the whole screen before
    // the saved origin is restored.
    if ((this.rowAnimator.running) || (this.menuData.captions.length * this.list.cellSize > this.height - 20)) {
      moveOrigin(g, 0, 0);
      g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
    }
    moveOrigin(g, oX, oY);
  }

  /**
   * The widget appears in the owner only after selectRow(row) is called.
   */
  public void addWidget(PriviRio_Widget t, int row)
  {
    this.rowWidgets[row].addElement(t);
  }

  public void addWidgets(Vector v, int s) {
    for (int i = 0; i < v.size(); 
      i++)
      this.rowWidgets[s].addElement(
        (PriviRio_Widget)v.elementAt(i));
  }

  /**
   * Detaches every row's widgets from the owner but keeps them in their rows, so a later selectRow
   * can add them again.
   */
  public void removeWidgets()
  {
    for (int i = 0; i < this.rowWidgets.length; i++)
      for (int j = 0; j < this.rowWidgets[i].size(); j++)
        this.owner.components.removeElement(this.rowWidgets[i]
          .elementAt(j));
  }

  /**
   * Buttons and other controls change visibility, and text boxes change their active state;
   * widgets of any other kind are left as they are.
   */
  public void setWidgetsActive(boolean b) {
    for (int i = 0; i < this.rowWidgets.length; i++) {
      for (int j = 0; j < this.rowWidgets[i].size(); j++) {
        PriviRio_Widget c = (PriviRio_Widget)this.rowWidgets[i].elementAt(j);
        if ((c instanceof PriviRio_Button))
          c.setShown(b);
        else if ((c instanceof mTextBox))
          c.setActive(b);
        else
          if ((c instanceof PriviRio_Control))
            c.setShown(b);
      }
    }
  }
}
