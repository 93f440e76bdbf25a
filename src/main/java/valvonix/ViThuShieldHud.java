/*
 * Draws the beast-shield countdown box at y = 74 near the right edge. It shows only while the
 * current character has a beast, has hp above 0, is not in status 4, and the shield end time is
 * still ahead.
 */
package valvonix;

/**
 * Draws the remaining time of the beast shield near the top-right corner.
 */
public final class ViThuShieldHud {
    private ViThuShieldHud() {}

    public static void draw(Graphics g) {
        Char ch = Char.gI();
        long remaining = ch.viThuShieldUntil - System.currentTimeMillis();
        if (ch.viThuState == null || ch.hp <= 0 || ch.status == 4
                || remaining <= 0L) {
            return;
        }
        // Rounds up so the box never shows 0: 1500 ms remaining shows 2 s, and 1 ms shows 1 s.
        long seconds = (remaining + 999L) / 1000L;
        String first = "Khiên Vĩ thú - còn " + seconds + " s";
        String second = "Giảm 80% sát thương phải nhận";
        int width = Math.max(mFont.getWidth(mFont.defaultFont, first),
                mFont.getWidth(mFont.defaultFont, second)) + 16;
        // On narrow screens the box is clamped to x = 4 and may run past the right edge.
        int x = Math.max(4, DataCenter.gI().widthScreen - width - 6);
        int y = 74;
        g.setColor(-15258568);
        g.fillRect(x, y, width, 34);
        g.setColor(-9910065);
        g.fillRect(x, y, 2, 34);
        mFont.drawString(mFont.defaultFont, g, first, x + 8, y + 4, 0, -7477269, 0);
        mFont.drawString(mFont.defaultFont, g, second, x + 8, y + 18, 0, -1, 0);
    }
}
