/*
 * Shows a row of tab buttons in a horizontal scroll list and keeps, for each tab, a vector of
 * controls that belong to it. The constructor gives each tab an equal share of the panel width and
 * turns every tab name into one or more label lines. addItem and addItems only record controls per
 * tab. selectTab takes every tab's controls off the owning screen's component list and then puts
 * back only the chosen tab's controls. paint draws the content frame and the tabs, with selected,
 * pressed and marked looks, and then restores the translation it found.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_TabPanelHori extends PriviRio_Widget {
    public PriviRio_MenuData tabData;
    public PriviRio_ScrollList list;
    /**
     * One vector of controls per tab, at the same index as tabData.captions; controls stay here
     * even while they are off the screen.
     */
    private Vector[] tabItems;
    /**
     * Label lines drawn for each tab, built once in the constructor.
     */
    private String[][] tabLabels;
    public boolean[] tabMarked;
    /**
     * Disabled tabs are neither drawn nor selectable.
     */
    public boolean[] tabDisabled;
    private PriviRio_Screen screen;
    private int screenWidth;
    private PriviRio_RowAnimator rowAnimator;
    private short tabIconId = 307;

    public PriviRio_TabPanelHori(PriviRio_MenuData data, int w, int xPos, int someOffset,
            int extra, int yPos, int yOffset, PriviRio_Screen screen) {
        // Each tab gets an equal share of the width minus 20, never below 1; with w = 320 and 4
        // tabs this is 300 / 4 = 75, and the list below is 4 * 75 = 300 wide.
        int possibleWidth = Math.max(1, (w - 20) / Math.max(1, data.captions.length));
        setXY(1, someOffset * 2 - 4);
        DataCenter.gI(); // makes sure the data singleton exists
        setSize(0, yPos - 18);
        this.screenWidth = w;
        this.screen = screen;
        this.tabData = data;
        // Caps the list width at w - 20. The share is rounded down, so the cap only applies when
        // the share was raised to 1; for example w = 20 gives a list width of 0.
        int finalWidth = (data.captions.length * possibleWidth) > w - 20 ? w - 20
                : (data.captions.length * possibleWidth);
        DataCenter.gI(); // makes sure the data singleton exists
        this.list = new PriviRio_ScrollList((byte) 0, 10, 10, finalWidth, 40, possibleWidth, data.captions.length);
        this.rowAnimator = new PriviRio_RowAnimator(0, 0, 0, 16, (byte) 0, data.captions.length);
        this.tabItems = new Vector[data.captions.length];
        this.tabLabels = new String[data.captions.length][];
        this.tabMarked = new boolean[data.captions.length];
        this.tabDisabled = new boolean[data.captions.length];

        for (int idx = 0; idx < this.tabItems.length; ++idx) {
            this.tabItems[idx] = new Vector();
            String[] segmented = data.captions[idx].trim().split(" ");

            // Single-line names of three or more words are split into two label lines
            if ((segmented.length >= 3) && (!data.captions[idx].contains("\n"))) {
                this.tabLabels[idx] = new String[2];

                // Four or more words put the first two on line one and the rest on line two, so "a
                // b c d e" gives "a b" and "c d e"; exactly three words give "a" and "b c".
                if (segmented.length >= 4) {
                    this.tabLabels[idx][0] = (segmented[0] + " " + segmented[1]);
                    this.tabLabels[idx][1] = "";

                    for (int iSeg = 2; iSeg < segmented.length; ++iSeg)
                        this.tabLabels[idx][1] = (PriviRio_TabPanelHori.this.tabLabels[idx][1]
                                + segmented[iSeg] + " ");

                    // Drops the trailing space that each loop pass appends after the last word.
                    this.tabLabels[idx][1] = PriviRio_TabPanelHori.this.tabLabels[idx][1].trim();
                } else {
                    this.tabLabels[idx][0] = segmented[0];
                    this.tabLabels[idx][1] = "";

                    for (int jSeg = 1; jSeg < segmented.length; ++jSeg)
                        this.tabLabels[idx][1] = (PriviRio_TabPanelHori.this.tabLabels[idx][1]
                                + segmented[jSeg] + " ");

                    this.tabLabels[idx][1] = PriviRio_TabPanelHori.this.tabLabels[idx][1].trim();
                }
            } else {
                // Names with a line break or fewer than three words are wrapped by the font to fit
                // the tab width less 4 pixels.
                this.tabLabels[idx] = mFont.splitLines(mFont.defaultFont, data.captions[idx],
                        possibleWidth - 4);
            }
        }
    }

    public void update() {
        this.list.update();
        this.rowAnimator.update();
    }

    public PriviRio_Action buildCommand() {
        return this.list.createCommand(this.tabData.id, 0, 0, this.screen);
    }

    public int getRight() {
        return this.cx + this.width;
    }

    public void selectTab(int idx) {
        // idx must be a valid tab index; choosing a disabled tab leaves both the selection and the
        // screen's components unchanged.
        if (!this.tabDisabled[idx]) {
            this.tabData.selected = idx;

            // Every tab's controls are removed first, not only those of the old selection, so no
            // control from another tab stays on the screen and none is added twice.
            for (int r = 0; r < this.tabItems.length; ++r) {
                for (int h = 0; h < this.tabItems[r].size(); ++h) {
                    this.screen.components.removeElement(this.tabItems[r].elementAt(h));
                }
            }

            for (int i = 0; i < this.tabItems[this.tabData.selected].size(); ++i)
                this.screen.components.addElement(this.tabItems[this.tabData.selected].elementAt(i));
        }
    }

    public void paint(Graphics g, int style) {
        DataCenter.gI(); // makes sure the data singleton exists
        int oldX = g.translateX;
        int oldY = g.translateY;
        // Moves the origin to the panel's place inside its screen, so the tab and frame
        // coordinates below are local.
        setTranslate(g, this.screen.cx + this.cx, this.screen.cy + this.cy);
        paintFrame(g, this.width + 1, 6, this.screenWidth - this.width - 8,
                this.height - 12, style, 55, 56);

        // When the tabs may overflow the list, painting is clipped to the list area; otherwise the
        // list is painted without a clip.
        if (this.rowAnimator.active || (this.tabData.captions.length * 60) > this.list.width)
            this.list.beginClippedPaint(g, this.screen.cx + this.cx, this.screen.cy, this.list.width + 6,
                    this.list.height);
        else {
            this.list.beginPaint(g, this.screen.cx + this.cx, this.screen.cy, this.list.width + 6,
                    this.list.height);
        }

        for (int m = 0; m < this.tabData.captions.length; ++m) {
            if (this.list.isVisible(m) && !this.tabDisabled[m]) {
                // Each tab takes one list item, so tab m starts at m times the item size.
                int tabX = m * this.list.itemSize;

                if (m == this.tabData.selected)
                    g.setColorFilter(-2908119);
                PriviRio_Sprites.drawIcon(g, this.tabIconId, 0, tabX + this.list.itemSize / 2, this.list.height / 2, 3);
                g.clearColorFilter();
                int lineY;
                // A one-line label sits just below the middle of the strip. With two or more lines,
                // the first line starts 5 pixels higher and each next line is 10 pixels lower. For
                // a strip 40 high, a one-line label is at 22 and a two-line label is at 17 and
                // 27.
                int textY = this.list.height / 2 + 2;

                if (this.tabLabels[m].length >= 2)
                    textY = this.list.height / 2 - 3;

                for (int line = 0; line < this.tabLabels[m].length; ++line) {
                    lineY = textY + (line * 10);

                    if (m == this.tabData.selected) {
                        mFont.drawString(mFont.defaultFont, g,
                                this.tabLabels[m][line], tabX
                                        + (this.list.itemSize / 2),
                                lineY, 2, -16427443, 0);
                    } else if (this.list.pressedIndex == m) {
                        // A pressed tab that is not selected is drawn one pixel lower than at
                        // rest.
                        mFont.drawString(mFont.defaultFont, g,
                                this.tabLabels[m][line], tabX
                                        + (this.list.itemSize / 2),
                                lineY + 1, 2, -11131643, 0);
                    } else {
                        mFont.drawString(mFont.defaultFont, g,
                                this.tabLabels[m][line], tabX
                                        + (this.list.itemSize / 2),
                                lineY, 2, -11131643, 0);
                    }
                }

                // Marked tabs get an extra image at a fixed 55 pixels from the tab's left edge.
                if (this.tabMarked[m]) {
                    PriviRio_Sprites.drawImage(g, 713, 0, tabX + 55,
                            this.list.height / 2 + 2, 0);
                }
            }
        }

        // Ends the clipped painting by resetting the translation and clipping to the full screen
        // size from DataCenter.
        if (this.rowAnimator.active || (this.tabData.captions.length * 60) > this.list.width) {
            setTranslate(g, 0, 0);
            g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        }

        // Restores the caller's translation so that later painting is not shifted.
        setTranslate(g, oldX, oldY);
    }

    /**
     * Only records the control; it reaches the screen when selectTab picks this tab.
     */
    public void addItem(PriviRio_Control item, int tab) {
        this.tabItems[tab].addElement(item);
    }

    /**
     * Each element is cast to PriviRio_Control, so a vector holding anything else throws a
     * ClassCastException.
     */
    public void addItems(Vector items, int tab) {
        for (int i = 0; i < items.size(); ++i)
            this.tabItems[tab].addElement((PriviRio_Control) items.elementAt(i));
    }

    /**
     * Takes all tabs' controls off the screen but keeps them in tabItems, so a later selectTab can
     * put them back.
     */
    public void removeItems() {
        for (int w = 0; w < this.tabItems.length; ++w)
            for (int i = 0; i < this.tabItems[w].size(); ++i)
                this.screen.components.removeElement(this.tabItems[w].elementAt(i));

    }

    /**
     * Buttons and option controls are switched through setInteractive and text boxes through
     * setEnabled; controls of any other type are left as they are.
     */
    public void setAllEnabled(boolean enabled) {
        for (int r = 0; r < this.tabItems.length; ++r) {
            for (int m = 0; m < this.tabItems[r].size(); ++m) {
                PriviRio_Control control = (PriviRio_Control) this.tabItems[r].elementAt(m);

                if (control instanceof PriviRio_Button)
                    control.setInteractive(enabled);
                else if (control instanceof mTextBox)
                    control.setEnabled(enabled);
                else if (control instanceof PriviRio_OptionControl)
                    control.setInteractive(enabled);
            }
        }

    }

    // ---- sub-tab strip ----

    /**
     * A strip of tabWidth-wide tabs at x, y inside the screen, h tall, that scrolls sideways when
     * they do not fit in w; the list window paints it with paint(Graphics).
     */
    public PriviRio_TabPanelHori(PriviRio_MenuData data, int x, int y, int w, int h, int tabWidth, PriviRio_Screen screen) {
        this.screen = screen;
        this.screenWidth = w;
        this.tabData = data;
        setXY(x, y);
        setSize(w, h);
        this.list = new PriviRio_ScrollList((byte) 0, x, y, w, h, tabWidth, data.captions.length);
        this.rowAnimator = new PriviRio_RowAnimator(0, 0, 0, 16, (byte) 0, data.captions.length);
        this.tabItems = new Vector[data.captions.length];
        this.tabLabels = new String[data.captions.length][];
        this.tabMarked = new boolean[data.captions.length];
        this.tabDisabled = new boolean[data.captions.length];
        for (int i = 0; i < this.tabItems.length; i++) {
            this.tabItems[i] = new Vector();
            this.tabLabels[i] = new String[] { data.captions[i] };
        }
    }

    public int getBottom() {
        return this.cy + this.height;
    }

    /** The strip in the window's origin: one box per tab, the selected one lit. */
    public void paint(Graphics g) {
        int ox = g.translateX, oy = g.translateY;
        this.list.beginScrolled(g, ox, oy, this.list.width, this.list.height);
        for (int m = 0; m < this.tabData.captions.length; m++) {
            if (!this.list.isVisible(m)) continue;
            int x = m * this.list.itemSize;
            PriviRio_Sprites.drawBox(g, x + 1, 0, this.list.itemSize - 2, this.height, m == this.tabData.selected ? 7 : -2);
            mFont.drawString(mFont.defaultFont, g, this.tabLabels[m][0], x + this.list.itemSize / 2,
                    this.height / 2 - 6 + (this.list.pressedIndex == m ? 1 : 0), 2, m == this.tabData.selected ? -188 : -1, -16777216);
        }
        g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        setTranslate(g, ox, oy);
    }
}
