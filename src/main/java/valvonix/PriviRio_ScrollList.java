/*
 * A list of equal cells that scrolls along one axis (orientation 0 horizontal, 1 vertical) inside
 * a viewport at (cx, cy) of width by height, relative to its window. scrollY is the offset along
 * the list's axis, kept within [0, content - viewport]. The window passes the pointer in list
 * coordinates: press marks the cell under it, a move of more than 5 pixels turns the press into a
 * drag that scrolls (and flings on release), and a release without a drag selects the cell.
 * begin... set the origin and clip for painting the cells, createAction... give the window a
 * touch area over the viewport.
 */
package valvonix;

public class PriviRio_ScrollList extends PriviRio_Widget {
    public final byte orientation;
    public final int itemSize;
    public final int cellSize;
    public final int itemHeight;
    public final int rowHeight;
    public int itemCount;
    public int rowCount;
    public int scrollY;
    public int selectedIndex = -1;
    public int pressedIndex = -1;
    public int pressedRow = -1;
    public PriviRio_Layer parent;
    private int pressX, pressY, pressScroll, lastAxis;
    private boolean dragging;
    private int velocity;

    public PriviRio_ScrollList(byte orientation, int x, int y, int w, int h, int itemSize, int itemCount) {
        this.orientation = orientation;
        setXY(x, y);
        setSize(w, h);
        this.itemSize = this.cellSize = this.itemHeight = this.rowHeight = itemSize;
        this.itemCount = this.rowCount = itemCount;
    }

    /**
     * Number of cells along the axis (rows of a vertical list).
     */
    protected int lines() {
        return this.itemCount;
    }

    protected int viewport() {
        return this.orientation == 0 ? this.width : this.height;
    }

    public int maxScroll() {
        return Math.max(0, lines() * this.itemSize - viewport());
    }

    /**
     * Index of the cell under a point in list coordinates, or -1 outside the cells.
     */
    public int indexAt(int x, int y) {
        int along = (this.orientation == 0 ? x : y) + this.scrollY;
        if (along < 0 || x < 0 || y < 0) return -1;
        int i = along / this.itemSize;
        return i < lines() ? i : -1;
    }

    public void press(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        this.pressScroll = this.scrollY;
        this.lastAxis = this.orientation == 0 ? x : y;
        this.dragging = false;
        this.velocity = 0;
        this.pressedIndex = this.pressedRow = indexAt(x, y);
    }

    public void drag(int x, int y) {
        if (!this.dragging && Math.abs(x - this.pressX) + Math.abs(y - this.pressY) > 5) {
            this.dragging = true;
            this.pressedIndex = this.pressedRow = -1;
        }
        if (this.dragging) {
            int axis = this.orientation == 0 ? x : y;
            int start = this.orientation == 0 ? this.pressX : this.pressY;
            this.scrollY = clamp(this.pressScroll - (axis - start));
            this.velocity = this.lastAxis - axis;
            this.lastAxis = axis;
        }
    }

    /**
     * Ends a press: returns true for a tap, which also sets selectedIndex (-1 past the last cell),
     * and false for a drag, which keeps scrolling by its last speed.
     */
    public boolean release(int x, int y) {
        this.pressedIndex = this.pressedRow = -1;
        if (this.dragging) {
            this.dragging = false;
            return false;
        }
        this.selectedIndex = indexAt(x, y);
        return true;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    private int clamp(int s) {
        return Math.max(0, Math.min(maxScroll(), s));
    }

    public void updateScroll() {
        if (!this.dragging && this.velocity != 0) {
            this.scrollY = clamp(this.scrollY + this.velocity);
            this.velocity = this.velocity * 4 / 5;
        }
        this.scrollY = clamp(this.scrollY);
    }

    public void update() {
        updateScroll();
    }

    public void scrollTo(int index) {
        int start = index * this.itemSize;
        if (start < this.scrollY) this.scrollY = clamp(start);
        else if (start + this.itemSize > this.scrollY + viewport()) this.scrollY = clamp(start + this.itemSize - viewport());
    }

    /**
     * True when cell (or row of a grid) i overlaps the viewport.
     */
    public boolean isRowVisible(int i) {
        int start = i * this.itemSize;
        return start + this.itemSize > this.scrollY && start < this.scrollY + viewport();
    }

    public boolean isVisible(int i) {
        return isRowVisible(i);
    }

    /**
     * A thin bar beside the viewport (below it for a horizontal list), offset by dx, dy from the
     * list's place in the current origin; nothing when everything fits.
     */
    public void paintScrollBar(Graphics g, int dx, int dy) {
        int content = lines() * this.itemSize;
        int view = viewport();
        if (content <= view) return;
        int len = Math.max(8, view * view / content);
        int pos = (view - len) * this.scrollY / Math.max(1, content - view);
        g.setColor(0x3a2a10);
        if (this.orientation == 0) {
            g.fillRect(this.cx + dx, this.cy + this.height + dy + 1, view, 3);
            g.setColor(0xe0b040);
            g.fillRect(this.cx + dx + pos, this.cy + this.height + dy + 1, len, 3);
        } else {
            g.fillRect(this.cx + this.width + dx + 1, this.cy + dy, 3, view);
            g.setColor(0xe0b040);
            g.fillRect(this.cx + this.width + dx + 1, this.cy + dy + pos, 3, len);
        }
    }

    /**
     * Clips to w by h at the list's place under (x, y) and moves the origin to its first cell,
     * scrolled.
     */
    public void beginScrolled(Graphics g, int x, int y, int w, int h) {
        int ax = x + this.cx;
        int ay = y + this.cy;
        g.translateX = 0;
        g.translateY = 0;
        g.setClip(ax, ay, w, h);
        g.translateX = this.orientation == 0 ? ax - this.scrollY : ax;
        g.translateY = this.orientation == 0 ? ay : ay - this.scrollY;
    }

    public void beginClippedPaint(Graphics g, int x, int y, int w, int h) {
        beginScrolled(g, x, y, w, h);
    }

    /**
     * Moves the origin to the list's place under (x, y) without clipping or scrolling, for lists
     * whose cells all fit.
     */
    public void beginStatic(Graphics g, int x, int y, int w, int h) {
        g.translateX = x + this.cx;
        g.translateY = y + this.cy;
    }

    public void beginPaint(Graphics g, int x, int y, int w, int h) {
        beginStatic(g, x, y, w, h);
    }

    public PriviRio_Action createAction(int id, Object owner) {
        return new PriviRio_Action(id, this.cx, this.cy, this.cx + this.width, this.cy + this.height, this, owner);
    }

    public PriviRio_Action createArea(int id, Object owner) {
        return createAction(id, owner);
    }

    public PriviRio_Action createHotspot(int id, Object owner) {
        return createAction(id, owner);
    }

    public PriviRio_Action createTaggedAction(int id, Object owner, Object tag) {
        PriviRio_Action a = createAction(id, owner);
        a.tag = a.data = tag;
        return a;
    }

    /**
     * A touch area for a list drawn inside a widget placed at (x, y) in the window.
     */
    public PriviRio_Action createActionAt(int id, int x, int y, Object owner) {
        return new PriviRio_Action(id, x + this.cx, y + this.cy, x + this.cx + this.width, y + this.cy + this.height, this, owner);
    }

    public PriviRio_Action createCommand(int id, int x, int y, Object owner) {
        return createActionAt(id, x, y, owner);
    }
}
