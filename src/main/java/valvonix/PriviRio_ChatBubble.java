/*
 * A speech bubble over an NPC or character: its text wrapped to 120 units (on the first paint) in
 * a light box with a tail. update places the tail at the speaker's head point and reports true
 * once the bubble's time (two seconds plus a tenth of a second per character) is over.
 */
package valvonix;

public class PriviRio_ChatBubble {
    private final String text;
    private final long until;
    private String[] lines;
    private int x, y;
    private int width, height;

    public PriviRio_ChatBubble(String text) {
        this.text = text;
        this.until = System.currentTimeMillis() + 2000L + 100L * text.length();
    }

    public boolean update(int x, int y) {
        this.x = x;
        this.y = y;
        return System.currentTimeMillis() >= until;
    }

    public void paint(Graphics g) {
        if (lines == null) {
            lines = mFont.splitLines(mFont.smallFont, text, 120);
            for (String line : lines) {
                width = Math.max(width, mFont.getWidth(mFont.smallFont, line));
            }
            width += 10;
            height = lines.length * 12 + 6;
        }
        int left = x - width / 2, top = y - height - 6;
        g.setColor(0x202020);
        g.fillRect(left - 1, top - 1, width + 2, height + 2);
        g.setColor(0xfff8e0);
        g.fillRect(left, top, width, height);
        for (int i = 0; i < 4; i++) {
            g.fillRect(x - 4 + i, top + height + i, 8 - 2 * i, 1);
        }
        for (int i = 0; i < lines.length; i++) {
            mFont.drawString(mFont.smallFont, g, lines[i], x, top + 3 + i * 12, 2, 0x202020);
        }
    }
}
