/*
 * A scroll list of cells laid out in rows of a fixed number of columns; cell (row, column) has
 * index row * columns + column. It scrolls by rows (orientation 1) like a vertical list.
 */
package valvonix;

public class PriviRio_GridList extends PriviRio_ScrollList {
    public final int columnCount;
    public final int columns;
    public final int rows;

    public PriviRio_GridList(byte orientation, int x, int y, int w, int h, int cellSize, int rows, int columns) {
        super(orientation, x, y, w, h, cellSize, rows);
        this.columnCount = this.columns = columns;
        this.rows = rows;
    }

    @Override
    protected int viewport() {
        return this.height;
    }

    @Override
    public int indexAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.columnCount * this.cellSize) return -1;
        int row = (y + this.scrollY) / this.cellSize;
        if (row >= this.rowCount) return -1;
        return row * this.columnCount + x / this.cellSize;
    }

    @Override
    public boolean isRowVisible(int row) {
        int start = row * this.cellSize;
        return start + this.cellSize > this.scrollY && start < this.scrollY + this.height;
    }

    @Override
    public void beginScrolled(Graphics g, int x, int y, int w, int h) {
        int ax = x + this.cx;
        int ay = y + this.cy;
        g.translateX = 0;
        g.translateY = 0;
        g.setClip(ax, ay, w, h);
        g.translateX = ax;
        g.translateY = ay - this.scrollY;
    }
}
