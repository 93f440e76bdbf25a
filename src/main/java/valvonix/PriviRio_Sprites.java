/*
 * Paints the UI's sprites: window frames, boxes, slots, icons and currency marks. The art packs
 * hold no UI sprites here, so every sprite is drawn from plain shapes in the game's colours: an
 * icon id gives a square of a colour of its own, an item icon carries the first letters of the
 * item's name. anchor follows Graphics: 1 centres across, 8 right-aligns, 2 centres down, 32 bottom-aligns.
 */
package valvonix;

public final class PriviRio_Sprites {
    private static final int ICON = 16;
    private static final int TAB = 307;

    private PriviRio_Sprites() {
    }

    private static int colourOf(int id) {
        int h = (id * 0x9E3779B1) >>> 8;
        return 0x404040 | (h & 0x7f7f7f);
    }

    public static void drawIcon(Graphics g, int id, int frame, int x, int y, int anchor) {
        // 307 is the tab button, drawn under a tab's caption.
        int w = id == TAB ? 58 : ICON, h = id == TAB ? 36 : ICON;
        int left = (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
        int top = (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
        g.setColor(id == TAB ? 0xf0dcb0 : colourOf(id));
        g.fillRect(left, top, w, h);
        g.setColor(id == TAB ? 0x8a5a20 : 0x1a0f05);
        g.drawRect(left, top, w - 1, h - 1);
    }

    public static void draw(Graphics g, int id, int frame, int x, int y, int anchor) {
        drawIcon(g, id, frame, x, y, anchor);
    }

    public static void drawImage(Graphics g, int id, int frame, int x, int y, int anchor) {
        drawIcon(g, id, frame, x, y, anchor);
    }

    /**
     * A box from the corner and edge sprites (26, 27): the content panel of a window.
     */
    public static void drawFrame(Graphics g, int corner, int edge, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0);
    }

    /**
     * A bordered box; a negative style is the sunken dark one, -1 a disabled grey one.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        if (w <= 0 || h <= 0) return;
        g.setColor(style == -1 ? 0x5a5a5a : style < 0 ? 0x2b1a0c : 0x7a4a1c);
        g.fillRect(x, y, w, h);
        g.setColor(style == -1 ? 0x8a8a8a : 0xc8923a);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A window: body, border and a 22-unit title bar.
     */
    public static void drawWindow(Graphics g, int x, int y, int w, int h, boolean active) {
        g.setColor(0x1e120a);
        g.fillRect(x, y, w, h);
        g.setColor(active ? 0x8c5a22 : 0x6a4218);
        g.fillRect(x + 2, y + 2, w - 4, 20);
        g.setColor(0xe0b060);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static void drawSlot(Graphics g, int x, int y, int size, boolean selected) {
        g.setColor(0x2e1d0e);
        g.fillRect(x + 1, y + 1, size - 2, size - 2);
        g.setColor(selected ? 0xffe040 : 0x6e4a22);
        g.drawRect(x + 1, y + 1, size - 3, size - 3);
        if (selected) g.drawRect(x + 2, y + 2, size - 5, size - 5);
    }

    /**
     * An item's icon centred on cx, cy: a square in the icon's colour with the name's first
     * letters.
     */
    public static void drawItemIcon(Graphics g, int idIcon, String name, int cx, int cy) {
        g.setColor(colourOf(idIcon));
        g.fillRect(cx - 11, cy - 11, 22, 22);
        String s = name == null ? "?" : name.trim();
        if (s.length() > 2) s = s.substring(0, 2);
        mFont.drawString(mFont.smallFont, g, s, cx, cy - 7, 2, -1, -16777216);
    }

    /**
     * Currency mark at x, y (top-left, 14 units): silver (0, 1) or gold (2, 3); the locked kinds
     * (1, 3) carry a dark bar.
     */
    public static void drawCurrency(Graphics g, int type, int x, int y) {
        g.setColor(type >= 2 ? 0xf0c020 : 0xc8c8d0);
        g.fillRect(x + 2, y, 10, 14);
        g.fillRect(x, y + 2, 14, 10);
        if (type == 1 || type == 3) {
            g.setColor(0x402010);
            g.fillRect(x + 3, y + 6, 8, 3);
        }
    }
}
