/*
 * Computes the popup size and reward-cell positions from a HinataPopupLayout. The constructor
 * derives the art height and a page strip beside the price box. It then uses CoinOfferWideGrid's
 * 12-slot placement when every slot fits, or otherwise a grid of up to 5 columns and 2 rows in the
 * left 68% of the art. fits, x and y then answer queries by reward index.
 */
package valvonix;

final class HinataOfferGeometry {
    static final int CELL = 30;
    private static final int STEP = 34;
    static final int PRICE = 100;

    final int width;
    final int height;
    final int capacity;
    final int pageX;
    final int pageWidth;

    private final HinataPopupLayout layout;
    private final int columns;
    private final int top;
    private final boolean studio;

    /**
     * Takes the smallest of the screen width minus 52 and the height-based limit (sh - 16) * 1735
     * / 906. The third bound is CoinOfferTanThuLayout's width, but never less than 225.
     */
    static int widthFor(int sw, int sh) {
        int maxW = sw - 36;
        return Math.min(Math.min(maxW - 16, (sh - 16) * CoinOfferTanThuLayout.ART_WIDTH / CoinOfferTanThuLayout.ART_HEIGHT),
                Math.max(CoinOfferTanThuLayout.width(maxW, sh), 225));
    }

    HinataOfferGeometry(HinataPopupLayout layout, int width) {
        this.layout = layout;
        this.width = width;
        height = CoinOfferTanThuLayout.artHeight(width);
        int priceX = layout.x(1, width);
        int roomRight = width - priceX - PRICE - 6;
        int roomLeft = priceX - 6;
        boolean right = roomRight >= roomLeft;
        // The strip goes on the wider side of the price box, at most 58 wide and 0 when there is
        // no room. With width 300 and priceX 150, roomRight is 44 and roomLeft 144, so it is 58
        // wide at x 4.
        pageWidth = Math.max(0, Math.min(58, right ? roomRight - 4 : roomLeft - 4));
        pageX = right ? priceX + PRICE + 4 : 4;
        int priceBottom = layout.y(1, height);
        int panelWidth = width * 68 / 100;
        studio = width >= 290 && studioFits(layout, width, height, panelWidth, priceBottom);
        // Counts 30-pixel cells at a 34-pixel step in panelWidth - 10. Width 300 gives panel 204,
        // so (204 - 10 + 4) / 34 = 5 columns.
        columns = Math.max(1, Math.min(5, (panelWidth - 10 + STEP - CELL) / STEP));
        // A second row is used only when the price box bottom is at least 91.
        int rows = priceBottom - 66 >= 25 ? 2 : 1;
        top = Math.max(25, Math.min(layout.y(2, height),
                priceBottom - (rows - 1) * STEP - CELL - 2));
        // Capacity is 12 in studio mode; otherwise it is the grid's cell count.
        capacity = studio ? 12 : columns * rows;
    }

    /**
     * Tries every count from 1 to 12 and every index. Each cell must stay in the panel, below y 24
     * and 2 pixels above the price bottom. No two cells may be closer than CELL on both axes.
     */
    private static boolean studioFits(HinataPopupLayout layout, int w, int h,
            int panelWidth, int priceBottom) {
        for (int count = 1; count <= 12; count++)
            for (int index = 0; index < count; index++) {
                int x = CoinOfferWideGrid.skinX(layout, w, index, count);
                int y = CoinOfferWideGrid.skinY(layout, h, index, count);
                if (x < 0 || x + CELL > panelWidth || y < 24 || y + CELL > priceBottom - 2)
                    return false;
                for (int other = 0; other < index; other++)
                    if (Math.abs(x - CoinOfferWideGrid.skinX(layout, w, other, count)) < CELL
                            && Math.abs(y - CoinOfferWideGrid.skinY(layout, h, other, count)) < CELL)
                        return false;
            }
        return true;
    }

    /**
     * Requires width of at least 179 and the top row clearing the price box. The rewards must
     * either fit in capacity or have a page strip at least 24 wide.
     */
    boolean fits(int rewardCount) {
        return width >= CoinOfferTanThuLayout.MIN_WIDTH && top + CELL + 2 <= layout.y(1, height)
                && (rewardCount <= capacity || pageWidth >= 24);
    }

    int x(int index, int count) {
        if (studio)
            return CoinOfferWideGrid.skinX(layout, width, index, count);
        // centre the current row inside the left 68% of the art
        return (width * 68 / 100 - (Math.min(columns, count - index / columns * columns) * STEP - STEP + CELL)) / 2
                + index % columns * STEP;
    }

    int y(int index, int count) {
        return studio ? CoinOfferWideGrid.skinY(layout, height, index, count)
                : top + index / columns * STEP;
    }
}
