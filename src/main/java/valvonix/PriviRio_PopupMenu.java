/*
 * A popup with a column of rows and, above them, optional description lines (an item's name and
 * options). A tap on a row closes the menu and sends the row's command, with the menu data, to the
 * listener: the menu's own id for the row when it has ids, otherwise 30000 + row.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_PopupMenu extends PriviRio_Popup {
    public static final int ROW = 22;
    public final PriviRio_MenuData menu;
    public final PriviRio_Listener listener;
    private final PriviRio_ScrollList rows;
    public String[] header = new String[0];
    public int[] headerColors;

    public PriviRio_PopupMenu(PriviRio_Screen screen, PriviRio_Listener listener, int x, int y, PriviRio_MenuData menu, String[] header) {
        this.screen = screen;
        this.listener = listener;
        this.menu = menu;
        if (header != null) this.header = header;
        int w = 80;
        for (int i = 0; i < this.header.length; i++) w = Math.max(w, textWidth(this.header[i]) + 12);
        for (int i = 0; i < menu.captions.length; i++) w = Math.max(w, textWidth(menu.captions[i]) + 16);
        int top = headerHeight();
        int shown = Math.min(menu.captions.length, 6);
        this.rows = new PriviRio_ScrollList((byte) 1, 4, top + 4, w - 8, shown * ROW, ROW, menu.captions.length);
        setSize(w, top + shown * ROW + 8);
        setXY(x, y);
    }

    private int headerHeight() {
        return this.header.length == 0 ? 0 : this.header.length * 13 + 6;
    }

    /**
     * Keeps the menu inside its window: it moves left and up when it would cross the window's
     * right or bottom edge.
     */
    public void fitInto(int windowWidth, int windowHeight) {
        setXY(Math.max(0, Math.min(this.cx, windowWidth - this.width)), Math.max(0, Math.min(this.cy, windowHeight - this.height)));
    }

    /**
     * Shows at most n rows at a time; the others scroll.
     */
    public void showRows(int n) {
        int shown = Math.max(1, Math.min(n, this.menu.captions.length));
        this.rows.height = shown * ROW;
        this.height = headerHeight() + shown * ROW + 8;
    }

    public void setMenuWidth(int w) {
        this.width = w;
        this.rows.width = w - 8;
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, 0, 0, this.width, this.height, -11, 55, 56);
        for (int i = 0; i < this.header.length; i++)
            mFont.drawString(mFont.defaultFont, g, this.header[i], 6, 4 + i * 13, 0,
                    this.headerColors != null && i < this.headerColors.length ? this.headerColors[i] : -1, -16777216);
        int ox = g.translateX, oy = g.translateY;
        this.rows.beginScrolled(g, ox, oy, this.rows.width, this.rows.height);
        for (int i = 0; i < this.menu.captions.length; i++) {
            if (!this.rows.isRowVisible(i)) continue;
            int y = i * ROW;
            g.setColor(i == this.rows.pressedIndex ? 0x9a6a20 : 0x5a3a14);
            g.fillRect(0, y + 1, this.rows.width, ROW - 2);
            mFont.drawString(mFont.defaultFont, g, this.menu.captions[i], this.rows.width / 2, y + ROW / 2 - 6, 2, -1, -16777216);
        }
        g.translateX = 0;
        g.translateY = 0;
        g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        g.translateX = ox;
        g.translateY = oy;
        this.rows.paintScrollBar(g, -2, 0);
    }

    @Override
    public void update() {
        this.rows.updateScroll();
    }

    @Override
    public Vector getTouchAreas() {
        Vector v = super.getTouchAreas();
        v.insertElementAt(this.rows.createAction(this.menu.id, null), 0);
        return v;
    }

    @Override
    public void onAction(PriviRio_Action area, int x, int y) {
        if (area.sourceList != this.rows) return;
        int row = this.rows.selectedIndex;
        if (row < 0 || row >= this.menu.captions.length) return;
        this.menu.selected = row;
        if (this.screen != null) this.screen.closePopup(this);
        if (this.listener != null) this.listener.perform(this.menu.commandOf(row), this.menu, this);
    }
}
