/*
 * The game's fonts and text drawing. The fonts are drawn once from the system's sans-serif face
 * (so the Vietnamese letters are there) into BMFont files in Binary.directory: the plain and bold
 * faces load through SharedBitmapFonts and the small one through SharedGeneratedFonts, so every
 * slot draws from one glyph texture per face. Text is placed in units like Graphics: align 0
 * left, 1 right, 2 centred on x, y the middle of the line; a border colour draws an outline (and,
 * styled, a shadow) under the text, and "c#<colour>" markup (PriviRio_TextParser) switches colours
 * within a line. charTable is the one-byte character table that the server's packed strings index into.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.valvonix.x6.SharedBitmapFonts;
import com.valvonix.x6.SharedGeneratedFonts;

import javax.imageio.ImageIO;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class mFont {
    public static mFont defaultFont, bold, smallFont;
    /** Index = byte on the wire: printable ASCII from 0, then the Vietnamese letters. */
    public static final String charTable = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
            + "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ";
    /** Drawn besides charTable: signs the game's own texts use that have no byte on the wire. */
    private static final String EXTRA_GLYPHS = "×–—…·‹›";
    private static final GlyphLayout layout = new GlyphLayout();
    private static final Color drawColor = new Color();
    public final BitmapFont font;

    private mFont(BitmapFont font) {
        this.font = font;
        font.setUseIntegerPositions(false);
    }

    /** Writes name.fnt and name.png for the sans-serif face once; returns the .fnt file. */
    private static FileHandle face(String name, int style, int size) {
        String glyphs = charTable + EXTRA_GLYPHS;
        // The glyph set is in the name, so a face drawn before with other glyphs is drawn again.
        name += "-" + Integer.toHexString(glyphs.hashCode());
        FileHandle fnt = Utils.external(Binary.directory + name + ".fnt");
        if (fnt.exists()) return fnt;
        Font awt = new Font(Font.SANS_SERIF, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awt);
        int cellHeight = metrics.getMaxAscent() + metrics.getMaxDescent() + 2;
        // The line is ascent + descent high; stacked accents rise above it by lift.
        int lift = Math.max(0, metrics.getMaxAscent() - metrics.getAscent());
        int pageWidth = 512, x = 0, y = 0;
        StringBuilder chars = new StringBuilder();
        int[][] cells = new int[glyphs.length()][];
        for (int i = 0; i < glyphs.length(); i++) {
            int width = metrics.charWidth(glyphs.charAt(i)) + 2;
            if (x + width > pageWidth) {
                x = 0;
                y += cellHeight;
            }
            cells[i] = new int[] {x, y, width};
            x += width;
        }
        int pageHeight = Integer.highestOneBit(y + cellHeight) * 2;
        BufferedImage page = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pen = page.createGraphics();
        pen.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        pen.setFont(awt);
        pen.setColor(java.awt.Color.WHITE);
        for (int i = 0; i < glyphs.length(); i++) {
            char c = glyphs.charAt(i);
            pen.drawString(String.valueOf(c), cells[i][0] + 1, cells[i][1] + metrics.getMaxAscent() + 1);
            chars.append("char id=").append((int) c).append(" x=").append(cells[i][0]).append(" y=").append(cells[i][1])
                    .append(" width=").append(cells[i][2]).append(" height=").append(cellHeight)
                    .append(" xoffset=-1 yoffset=").append(-lift).append(" xadvance=").append(metrics.charWidth(c)).append(" page=0 chnl=0\n");
        }
        pen.dispose();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(page, "png", png);
            Binary.write(name, png.toByteArray(), "png");
        } catch (IOException e) {
            throw new IllegalStateException("font " + name, e);
        }
        String text = "info face=\"" + awt.getFontName() + "\" size=" + size + " bold=" + (style == Font.BOLD ? 1 : 0)
                + " italic=0 charset=\"\" unicode=1 stretchH=100 smooth=1 aa=1 padding=0,0,0,0 spacing=0,0\n"
                + "common lineHeight=" + (metrics.getAscent() + metrics.getDescent() + 1) + " base=" + (metrics.getAscent() + 1) + " scaleW=" + pageWidth
                + " scaleH=" + pageHeight + " pages=1 packed=0\n"
                + "page id=0 file=\"" + name + ".png\"\n"
                + "chars count=" + glyphs.length() + "\n" + chars;
        Binary.write(name, text.getBytes(StandardCharsets.UTF_8), "fnt");
        return fnt;
    }

    /** Loads the fonts once per slot; each face's glyph page is shared between slots. */
    public static void init() {
        if (defaultFont != null) return;
        defaultFont = new mFont(SharedBitmapFonts.acquire(face("sans-14", Font.PLAIN, 14), true));
        bold = new mFont(SharedBitmapFonts.acquire(face("sans-bold-14", Font.BOLD, 14), true));
        FileHandle small = face("sans-11", Font.PLAIN, 11);
        smallFont = new mFont(SharedGeneratedFonts.acquire("sans-11", () -> new BitmapFont(small, true)));
    }

    /** Gives back this slot's use of the shared glyph pages. */
    public static void dispose() {
        if (defaultFont == null) return;
        defaultFont.font.dispose();
        bold.font.dispose();
        smallFont.font.dispose();
        defaultFont = bold = smallFont = null;
    }

    private void scale() {
        float zoom = Math.max(1, DataCenter.gI().zoomLevel);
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
            return (int) Math.ceil(layout.width / Math.max(1, DataCenter.gI().zoomLevel));
        }
    }

    public static void drawString(Graphics g, String text, int x, int y, int align, int color) {
        drawString(defaultFont, g, text, x, y, align, color);
    }

    public static void drawString(mFont f, Graphics g, String text, int x, int y, int align, int color) {
        f.draw(g, text, x, y, align, color, 0, 0);
    }

    public static void drawString(mFont f, Graphics g, String text, int x, int y, int align, int color, int border) {
        f.draw(g, text, x, y, align, color, 1, border);
    }

    /** Text with style bits drawn in the border colour: 1 an outline, 2 a shadow one unit down and right. */
    public static void drawStyledString(mFont f, Graphics g, String text, int x, int y, int align, int color, int style, int border) {
        f.draw(g, text, x, y, align, color, style, border);
    }

    private void draw(Graphics g, String text, int x, int y, int align, int color, int style, int border) {
        if (text == null || text.isEmpty()) return;
        int zoom = Math.max(1, DataCenter.gI().zoomLevel);
        int width = getWidth(this, text);
        int left = align == 2 ? x - width / 2 : align == 1 ? x - width : x;
        float px = (left + g.translateX) * zoom, py = (y - getHeight(this) / 2 + g.translateY) * zoom;
        java.util.List<Object> runs = PriviRio_TextParser.runs(text);
        for (int i = 0; i < runs.size(); i += 2) {
            String run = (String) runs.get(i);
            if ((style & 2) != 0) {
                paint(g, run, px + zoom, py + zoom, border, zoom, 0);
            }
            if ((style & 1) != 0) {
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
