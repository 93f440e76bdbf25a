/*
 * The game's fonts and text drawing. Every font is libGDX's bundled Arial 15 (bold draws each
 * glyph twice, small is scaled to 80 %), with one shared glyph texture for all slots. Text is
 * placed in units like Graphics: align 0 left, 1 right, 2 centred on x, y the top of the line;
 * a border colour draws an outline under the text, and "c#<colour>" markup (PriviRio_TextParser)
 * switches colours within a line. charTable is the one-byte character table
 * that the server's packed strings index into.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.valvonix.x6.SharedBitmapFonts;
import com.valvonix.x6.SharedGeneratedFonts;

import java.util.Vector;

public class mFont {
    public static mFont defaultFont, bold, smallFont;
    /** Index = byte on the wire: printable ASCII from 0, then the Vietnamese letters. */
    public static final String charTable = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
            + "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ";
    private static final GlyphLayout layout = new GlyphLayout();
    private static final Color drawColor = new Color();
    public final BitmapFont font;
    private final float baseScale;
    private final boolean heavy;

    private mFont(BitmapFont font, float baseScale, boolean heavy) {
        this.font = font;
        this.baseScale = baseScale;
        this.heavy = heavy;
        font.setUseIntegerPositions(false);
    }

    private static FileHandle arial() {
        return Gdx.files.classpath("com/badlogic/gdx/utils/arial-15.fnt");
    }

    /** Loads the fonts once per slot; the glyph page is shared between slots. */
    public static void init() {
        if (defaultFont != null) return;
        defaultFont = new mFont(SharedBitmapFonts.acquire(arial(), true), 1f, false);
        bold = new mFont(SharedGeneratedFonts.acquire("arial-15-flipped", () -> new BitmapFont(arial(), true)), 1f, true);
        smallFont = new mFont(SharedGeneratedFonts.acquire("arial-15-flipped", () -> new BitmapFont(arial(), true)), 0.8f, false);
    }

    private void scale() {
        float zoom = Math.max(1, DataCenter.gI().zoomLevel) * baseScale;
        font.getData().setScale(zoom, zoom);
    }

    /** Line height in units. */
    public static int getHeight(mFont f) {
        f.scale();
        return Math.round(f.font.getLineHeight() / Math.max(1, DataCenter.gI().zoomLevel));
    }

    /** Text width in units. */
    public static int getWidth(mFont f, String text) {
        if (text == null || text.isEmpty()) return 0;
        f.scale();
        synchronized (layout) {
            layout.setText(f.font, PriviRio_TextParser.plain(text));
            return (int) Math.ceil(layout.width / Math.max(1, DataCenter.gI().zoomLevel)) + (f.heavy ? 1 : 0);
        }
    }

    public static void drawString(Graphics g, String text, int x, int y, int align, int color) {
        drawString(defaultFont, g, text, x, y, align, color);
    }

    public static void drawString(mFont f, Graphics g, String text, int x, int y, int align, int color) {
        f.draw(g, text, x, y, align, color, false, 0);
    }

    public static void drawString(mFont f, Graphics g, String text, int x, int y, int align, int color, int border) {
        f.draw(g, text, x, y, align, color, true, border);
    }

    private void draw(Graphics g, String text, int x, int y, int align, int color, boolean outlined, int border) {
        if (text == null || text.isEmpty()) return;
        int zoom = Math.max(1, DataCenter.gI().zoomLevel);
        int width = getWidth(this, text);
        int left = align == 2 ? x - width / 2 : align == 1 ? x - width : x;
        float px = (left + g.translateX) * zoom, py = (y + g.translateY) * zoom;
        java.util.List<Object> runs = PriviRio_TextParser.runs(text);
        for (int i = 0; i < runs.size(); i += 2) {
            String run = (String) runs.get(i);
            if (outlined) {
                paint(g, run, px, py, border, zoom, 1);
            }
            paint(g, run, px, py, runs.get(i + 1) == null ? color : (Integer) runs.get(i + 1), zoom, 0);
            px += getWidth(this, run) * zoom;
        }
    }

    /** ring 1 draws the text at the eight neighbouring offsets, for the outline. */
    private void paint(Graphics g, String text, float px, float py, int argb, int zoom, int ring) {
        Color.argb8888ToColor(drawColor, (argb & 0xff000000) == 0 ? argb | 0xff000000 : argb);
        drawColor.a *= g.alpha;
        font.setColor(drawColor);
        for (int dx = -ring; dx <= ring; dx++) {
            for (int dy = -ring; dy <= ring; dy++) {
                if (ring > 0 && dx == 0 && dy == 0) continue;
                font.draw(g.getSpriteBatch(), text, px + dx * zoom, py + dy * zoom);
                if (heavy) font.draw(g.getSpriteBatch(), text, px + dx * zoom + zoom, py + dy * zoom);
            }
        }
        font.setColor(Color.WHITE);
    }

    /** Word-wraps text to lines no wider than width units; explicit newlines are kept. */
    public static Vector<String> wrap(mFont f, String text, int width) {
        Vector<String> lines = new Vector<>();
        if (text == null) return lines;
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && getWidth(f, candidate) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            lines.addElement(line.toString());
        }
        return lines;
    }

    public static String[] splitLines(mFont f, String text, int width) {
        return wrap(f, text, width).toArray(new String[0]);
    }

    /** Cuts text to width units, ending it with "..." when it was cut. */
    public static String truncate(mFont f, String text, int width) {
        if (text == null || getWidth(f, text) <= width) return text;
        String cut = text;
        while (cut.length() > 0 && getWidth(f, cut + "...") > width) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }
}
