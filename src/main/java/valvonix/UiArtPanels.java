/*
 * Draws the client's numbered UI art (PriviRio_ImageCache) as panels. Art is loaded by current,
 * the loader, one image per update, so drawing never waits for a pack; until an image is in, and
 * for the built-in negative ids, a plain panel in the style's colours is drawn instead.
 */
package valvonix;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class UiArtPanels {
    public static UiArtPanels current = new UiArtPanels();
    private final LinkedHashSet<Integer> wanted = new LinkedHashSet<>();
    private final HashSet<Integer> loaded = new HashSet<>();

    /** Loads one requested image. */
    public void update() {
        if (wanted.isEmpty()) return;
        Integer id = wanted.iterator().next();
        wanted.remove(id);
        PriviRio_ImageCache.get(id);
        loaded.add(id);
    }

    private mImage art(int id) {
        if (id < 0) return null;
        if (loaded.contains(id)) return PriviRio_ImageCache.get(id);
        wanted.add(id);
        return null;
    }

    /** A panel of art id (negative: a built-in dark box) stretched over w x h units at x, y. */
    public static void drawPanel(Graphics g, int id, int style, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        mImage image = current.art(id);
        if (image != null) {
            int zoom = DataCenter.gI().zoomLevel;
            g.drawRegion(image, 0, 0, image.width, image.height, 0, x, y, w * zoom, h * zoom, 0);
            return;
        }
        g.setColor(style == 0 ? 0xd8b070 : 0x1c2430);
        g.fillRect(x, y, w, h);
        g.setColor(style == 0 ? 0x3a2410 : 0x0b0f16);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    // ---- item overlays and boxes ----

    /** A box of art id stretched over w x h units at x, y (the corner sizes are the art's). */
    public static void drawBox(Graphics g, int id, int frame, int x, int y, int w, int h, int cornerW, int cornerH) {
        drawPanel(g, id, frame, x, y, w, h);
    }

    /**
     * Art id (frame 0) scaled into w x h units at x, y; a negative id, or art not in yet, is a
     * half-transparent dark cover, as over the bag's items that a panel does not offer.
     */
    public static void drawImage(Graphics g, int id, int frame, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        mImage image = current.art(id);
        if (image != null) {
            int zoom = DataCenter.gI().zoomLevel;
            g.drawRegion(image, 0, 0, image.width, image.height, 0, x, y, w * zoom, h * zoom, 0);
            return;
        }
        g.setOpacity(55);
        g.setColor(0x101010);
        g.fillRect(x, y, w, h);
        g.resetOpacity();
    }

    // ---- ground markers ----

    /**
     * The ground ellipse under a target: rx is its size in percent (100 gives a 33-unit horizontal
     * radius, one third as tall), zoom its line thickness; art 21 is the yellow marker, the others
     * the red one. No art pack holds it, so it is drawn as lines, pulsing with the game tick.
     */
    public static void drawScaled(Graphics g, int id, int frame, int x, int y, int rx, byte zoom) {
        int pulse = DataCenter.gI().gameTick / 3 % 6;
        int radius = Math.max(4, rx / 3 + pulse - 3);
        int ry = Math.max(2, radius / 3);
        g.setColor(id == 21 ? 0xffe040 : 0xff3a30);
        int px = x + radius, py = y;
        for (int i = 1; i <= 32; i++) {
            double a = Math.PI * 2 * i / 32;
            int nx = x + (int) Math.round(Math.cos(a) * radius);
            int ny = y + (int) Math.round(Math.sin(a) * ry);
            for (int t = 0; t < Math.max(1, zoom / 2); t++) {
                g.drawLine(px, py + t, nx, ny + t);
            }
            px = nx;
            py = ny;
        }
    }
}
