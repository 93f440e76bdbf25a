/*
 * Base of every widget placed inside a window: a position (cx, cy, relative to the owning window),
 * a size, an id and the active/shown flags. setTranslate and moveOrigin put the drawing origin at an
 * absolute point; paintFrame and paintBox draw a framed box.
 */
package valvonix;

public class PriviRio_Widget {
    public short cx;
    public short cy;
    public int width;
    public int height;
    public int id;
    public boolean active = true;
    public boolean shown = true;

    /**
     * Width of text in the default font; 7 units a character before the fonts are loaded (a
     * window built off screen).
     */
    public static int textWidth(String text) {
        if (text == null) return 0;
        return mFont.defaultFont != null ? mFont.getWidth(mFont.defaultFont, text) : 7 * text.length();
    }

    public void setXY(int x, int y) {
        this.cx = (short) x;
        this.cy = (short) y;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public void setTranslate(Graphics g, int x, int y) {
        g.translateX = x;
        g.translateY = y;
    }

    public void moveOrigin(Graphics g, int x, int y) {
        setTranslate(g, x, y);
    }

    /**
     * A box in the given style; 55 and 56 are the frame's corner and edge sprites.
     */
    public void paintFrame(Graphics g, int x, int y, int w, int h, int style, int corner, int edge) {
        PriviRio_Sprites.drawBox(g, x, y, w, h, style);
    }

    public void paintBox(Graphics g, int x, int y, int w, int h, int style, int corner, int edge) {
        paintFrame(g, x, y, w, h, style, corner, edge);
    }
}
