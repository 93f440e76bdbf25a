/*
 * Draws and drives a two-tab beast window: tab 0 lists the beast's stats, stars, star-upgrade link
 * and the three-mode selector, and tab 1 lists three skill rows above the selected skill's
 * description. The `tab` and `skill` fields are the state shared by the three entry points.
 * `paint` lays things out from them. `controls` registers hit rectangles at the same coordinates.
 * `handle` maps the hit ids back onto those fields, onto mode requests, or onto the upgrade
 * dialog. Since `controls` depends on `tab`, the control list has to be rebuilt after a tab switch
 * for the rectangles to match what is drawn.
 */
package valvonix;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Beast summary and learned-skill panel.
 */
public final class ViThuPanel {
    /**
     * Indexed directly by `state.type`, so any type outside 0..8 throws
     * ArrayIndexOutOfBoundsException while drawing.
     */
    private static final String[] NAMES = {
        "Nhất Vĩ", "Nhị Vĩ", "Tam Vĩ", "Tứ Vĩ", "Ngũ Vĩ",
        "Lục Vĩ", "Thất Vĩ", "Bát Vĩ", "Cửu Vĩ"
    };
    /**
     * One label per mode cell, index i matching control id 1510 + i and `state.mode`.
     */
    private static final String[] MODES = {"Đi theo", "Tấn công", "Ẩn thân"};
    /**
     * Parallel to UNLOCK_LEVELS and ICONS by skill index; skill 1, for example, needs beast level
     * 20 before it counts as unlocked.
     */
    private static final String[] SKILLS = {"Đánh thường", "Khiên Vĩ thú", "Bom Vĩ thú"};
    private static final int[] UNLOCK_LEVELS = {1, 20, 40};
    private static final int[] ICONS = {329, 346, 946};
    public int tab;
    /**
     * Selected skill row, set from ids 1520..1522; paint indexes UNLOCK_LEVELS with it unchecked,
     * so it must stay in 0..2.
     */
    public int skill;
    private PriviRio_TabPanelHori nativeTabs;

    /**
     * Text is computed from the skill level. Skill 0 at level 3 gives a 4.0 s cooldown and 15%; at
     * level 7 it gives 2.0 s and 35%. Skill 1 lasts 22 s at level 7. Any skill other than 0 or 1
     * gets the bomb text, for example 160% at level 7.
     */
    private static String detail(int skill, int level) {
        if (skill == 0) return "Hồi chiêu: "
                + (5d - (level - 1) * .5d) + " giây. Gây "
                + (level * 5) + "% tấn công cơ bản của chủ lên một "
                + "mục tiêu hợp lệ. Chỉ dùng khi chọn Tấn công.";
        if (skill == 1) return "Hồi chiêu: 60 giây. Duy trì "
                + (10 + (level - 1) * 2) + " giây, giảm 80% "
                + "sát thương nhận. Hiệu ứng trên nhân vật chủ. "
                + "Hoạt động ở cả ba trạng thái.";
        return "Hồi chiêu: 30 giây. Gây "
                + (100 + (level - 1) * 10)
                + "% tấn công cơ bản của chủ lên tối đa hai mục "
                + "tiêu hợp lệ trong phạm vi 300. Chỉ dùng khi chọn Tấn công.";
    }

    /**
     * Drops one trailing character at a time until the default font fits `width`, so the result
     * may be an empty string and no ellipsis is added.
     */
    private static String fit(String text, int width) {
        while (text.length() > 0 && mFont.getWidth(mFont.defaultFont, text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public void paint(PriviRio_TabPanel frame, Graphics g,
            ViThuState state, int x, int y, int w, int h) {
        frame.drawFrame(g, x - 5, y + 15, w + 10,
                Math.max(24, h - 13), -14, 84, 5, 1, 1);
        String[] labels = {"Thông tin", "Kỹ năng"};
        for (int i = 0; i < labels.length; ++i) {
            // Each label is centred in its half of the width; with w = 200 the centres are 50 and
            // 150, the same halves used by control ids 1500 and 1501.
            int start = x + i * w / 2;
            int end = x + (i + 1) * w / 2;
            mFont.drawString(mFont.defaultFont, g, labels[i],
                    (start + end) / 2, y + 2, 2,
                    tab == i ? -2560 : -1, -16777216);
            int half = mFont.getWidth(mFont.defaultFont, labels[i]) / 2;
            g.setColor(tab == i ? -2560 : -1);
            g.drawLine((start + end) / 2 - half, y + 10,
                    (start + end) / 2 + half, y + 10);
        }
        // Any nonzero tab is treated as the skill tab, and this branch always returns before the
        // info-tab drawing.
        if (tab != 0) {
            for (int i = 0; i < 3; ++i) {
                // Rows are 29 px apart starting at y + 28, the same offsets as the 1520 + i hit
                // rectangles, which span y + 28 + i*29 to y + 54 + i*29.
                int row = y + 28 + i * 29;
                frame.drawFrame(g, x + 28, row + 1, w - 29, 25,
                        skill == i ? -15 : -14, 84, 5, 1, 1);
                mFont.drawString(mFont.defaultFont, g, fit(SKILLS[i], Math.max(1, w - 40)),
                        x + 33, row + 6, 0, -7812062, 0);
                // A null state counts as locked, which keeps `state.skillLevel` from being called
                // on null in the status text.
                boolean unlocked = state != null
                        && state.level >= UNLOCK_LEVELS[i];
                String status = !unlocked ? "Cần Vĩ thú đạt cấp " + UNLOCK_LEVELS[i]
                        : (state.skillLevel(i) >= 7 ? "Đã max cấp"
                                : "Cấp " + state.skillLevel(i));
                mFont.drawString(mFont.defaultFont, g, fit(status, Math.max(1, w - 40)),
                        x + 33, row + 17, 0, unlocked ? -2560 : -1, 0);
                PriviRio_Sprites.drawImage(g, ICONS[i], 0, x + 1, row + 1, 20);
            }
            int available = Math.max(24, h - 113);
            frame.drawFrame(g, x - 1, y + 113, w + 2, available, -14, 84, 5, 1, 1);
            int rowY = y + 119;
            // A locked skill gets its requirement prefixed, and a null state shows level-1 text.
            // For the bomb, only stars above 5 add a bonus: 8 stars gives +30% damage and 15%
            // ignored resistance, while 5 or fewer gives +0.
            String info = (state != null && state.level >= UNLOCK_LEVELS[skill]
                    ? "" : "Cần Vĩ thú đạt cấp " + UNLOCK_LEVELS[skill] + ". ")
                    + detail(skill, state == null ? 1 : state.skillLevel(skill))
                    + (skill == 2 && state != null
                        ? " Thưởng sao: +" + (Math.max(0, state.stars - 5) * 10)
                            + "% sát thương bom, bỏ qua "
                            + (Math.max(0, state.stars - 5) * 5)
                            + "% kháng tính. Ưu tiên người khi PK/solo."
                        : "");
            for (String line : mFont.splitLines(mFont.defaultFont,
                    info, Math.max(1, w))) {
                // Stops at the first line that would cross the panel bottom y + h; returning is
                // enough because nothing else is drawn after this loop.
                if (rowY + 16 > y + h) return;
                line(g, line, x, rowY);
                rowY += 16;
            }
            return;
        }
        // Leaves 58 px of height free so the stats do not run into the mode row drawn at y + h -
        // 20.
        draw(g, state, x, y + 28, w, Math.max(0, h - 58));
        if (state != null) {
            g.setColor(-1);
            // Centred at x + w - 30 with the underline at y + 36, inside the 1530 hit rectangle
            // that controls registers from x + w - 60 to x + w.
            String label = state.stars >= 10 ? "Đủ 10 sao" : "Nâng sao";
            int half = mFont.getWidth(mFont.defaultFont, label) / 2;
            g.drawLine(x + w - 30 - half, y + 36,
                    x + w - 30 + half, y + 36);
            mFont.drawString(mFont.defaultFont, g, label, x + w - 30,
                    y + 28, 2, -1, -16777216);
        }
        // Three equal cells of w / 3, matching control ids 1510..1512; the second image is drawn
        // over the first only in the cell of the current mode.
        if (state != null) {
        int tabW = w / 3;
        for (int i = 0; i < 3; ++i) {
            int tx = x + i * tabW;
            PriviRio_Sprites.drawImage(g, 10, 0, tx + 7, y + h - 13, 3);
            if (state.mode == i)
                PriviRio_Sprites.drawImage(g, 11, 0, tx + 7, y + h - 13, 3);
            line(g, MODES[i], tx + 17, y + h - 20);
        }
        }
    }

    /**
     * Fills the rectangle with one of two colours chosen by `selected`, then draws the text inset
     * 7 px right and 5 px down.
     */
    private static void box(Graphics g, String text, int x, int y, int w, int h,
            boolean selected) {
        g.setColor(selected ? -6488 : -7812062);
        g.fillRect(x, y, w, h);
        line(g, text, x + 7, y + 5);
    }

    /**
     * Appends hit rectangles whose ids are the ones `handle` decodes. The tab ids 1500..1501 are
     * always added. The upgrade and mode ids are added only on tab 0 when `original` is true. The
     * skill-row ids are added only on tab 1.
     */
    public void controls(Vector controls, PriviRio_TabPanel frame,
            boolean original, int x, int y, int w, int h) {
        for (int i = 0; i < 2; ++i) {
            // The tab rectangle spans y - 9 to y + 14, around labels drawn at y + 2 and underlined
            // at y + 10.
            controls.addElement(new PriviRio_Action(1500 + i,
                    x + i * w / 2, y - 9, x + (i + 1) * w / 2, y + 14,
                    null, frame));
        }
        if (tab == 0 && original) {
            controls.addElement(new PriviRio_Action(1530, x + w - 60,
                    y + 17, x + w, y + 40, null, frame));
            for (int i = 0; i < 3; ++i) {
                controls.addElement(new PriviRio_Action(1510 + i, x + i * w / 3,
                        y + h - 27, x + (i + 1) * w / 3, y + h,
                        null, frame));
            }
        } else if (tab == 1) {
            for (int i = 0; i < 3; ++i)
                controls.addElement(new PriviRio_Action(1520 + i,
                        x, y + 28 + i * 29, x + w, y + 54 + i * 29,
                        null, frame));
        }
    }

    /**
     * Returns true when the id belongs to this panel. The upgrade and mode ids act only on a
     * press, while tab and skill selection act on either value of `press`.
     */
    public boolean handle(int id, boolean press, PriviRio_TabPanel frame) {
        if (id == 1530) {
            final ViThuState state = Char.gI().viThuState;
            if (press && state != null) {
                // Upgrading needs fewer than 10 stars and level 100; otherwise the message below
                // names whichever condition failed.
                if (state.stars < 10 && state.level >= 100) {
                    // The star count is captured here so confirmation can be refused if the beast
                    // changed while the dialog was open.
                    final int expectedStars = state.stars;
                    PriviRio_ModalDialog dialog = new PriviRio_ModalDialog(new String[] {
                        "Bạn có muốn nâng Vĩ thú lên "
                            + (state.stars + 1) + " sao?",
                        "Yêu cầu: "
                            + state.evolutionCost() + " lông.",
                        "Tỉ lệ thành công: "
                            + state.evolutionChance() + "%.",
                        "Thành công: Vĩ thú trở về cấp 1."
                    }, GameSrc.gI(), 0, 2115);
                    // This handler exists only to receive the dialog's control; paint, update and
                    // refresh do nothing, and perform acts on id 2115, the id given to the Dialog
                    // constructor.
                    dialog.handler = new PriviRio_Screen() {
                        @Override
                        public void paint(Graphics g) { }

                        @Override
                        public void update() { }

                        @Override
                        public void refresh() { }

                        @Override
                        public Vector getActions() {
                            return new Vector();
                        }

                        @Override
                        public void onAction(PriviRio_Action c, int x, int y) {
                            // Only evolve if the beast did not change while the dialog was open
                            if (c.id == 2115
                                    && Char.gI().viThuState == state
                                    && state.stars == expectedStars) {
                                ViThuState.requestEvolution();
                            }
                        }
                    };
                    dialog.setTitle("Nâng sao");
                    GameSrc.gI().showDialog(dialog);
                    return true;
                }
                GameSrc.gI().showMessage(state.stars >= 10
                        ? "Vĩ thú đã đạt 10 sao."
                        : "Vĩ thú cần đạt cấp 100 để nâng sao.", -1);
                return true;
            }
            // Id 1530 is consumed even when it is not a press or there is no beast, so it never
            // falls through to the other ranges.
            return true;
        }
        if (id >= 1500 && id <= 1501) {
            tab = id - 1500;
            return true;
        }
        if (id >= 1510 && id <= 1512) {
            if (press) ViThuState.requestMode(id - 1510);
            return true;
        }
        if (id >= 1520 && id <= 1522) {
            skill = id - 1520;
            return true;
        }
        return false;
    }

    /**
     * With a state, the name and ten star icons occupy the first 22 px and the text lines are laid
     * out in columns below them. Without a state, two hint lines start at the top.
     */
    public static void draw(Graphics g, ViThuState state, int x, int y,
            int w, int h) {
        List lines = new ArrayList();
        if (state == null) {
            lines.add("Chưa có Vĩ thú");
            lines.add("Dùng vật phẩm Vĩ thú để thức tỉnh.");
        } else {
            // The name gets w - 134 so the ten stars, spaced 12 px apart and starting 10 px after
            // the name, still fit.
            String name = fit(NAMES[state.type], Math.max(1, w - 134));
            line(g, name, x, y);
            int starX = x + mFont.getWidth(mFont.defaultFont, name) + 10;
            int tick = DataCenter.gI().gameTick;
            for (int i = 0; i < 10; ++i) {
                boolean lit = i < state.stars;
                // Lit stars cycle through five image ids starting at 545, advancing every 3
                // frames; unlit stars use 420.
                int id = lit ? 545 + ((tick / 3) % 5) : 420;
                mImage image = PriviRio_ImageCache.get(id);
                if (image == null) { PriviRio_Sprites.drawImage(g, id, 0, starX + i * 12, y, 3); continue; }
                // One lit star at a time gets a brighter tint
                boolean sparkle = lit && ((tick / 5) % 10) == i;
                g.setColorFilter(lit ? (sparkle ? -24416 : -53200) : -1);
                // The finally clears the tint even if drawRegion throws, so later drawing is never
                // left tinted.
                try {
                    // Stars are drawn at 70% scale, rounded, and never smaller than 1 px.
                    g.drawRegion(image, 0, 0, image.width, image.height, 0,
                            starX + i * 12, y, Math.max(1, Math.round(image.width * .7f)),
                            Math.max(1, Math.round(image.height * .7f)), 3);
                } finally {
                    g.clearColorFilter();
                }
            }
            lines.add("Cấp " + state.level);
            lines.add("Chakra: " + state.exp + " / " + state.expNext);
            lines.add("HP +" + state.hpBonus);
            lines.add("MP +" + state.hpBonus);
            lines.add("Chakra +" + state.chakraBonus);
            for (int i = 0; i < state.optionCount(); ++i) {
                int option = state.optionId(i);
                lines.add(optionName(option) + " +" + state.optionValue(i));
            }
        }
        int top = state == null ? 0 : 22;
        int leading = 13;
        // Example: h = 100 with a state gives (100 - 22) / 13 = 6 rows per column, so 9 lines need
        // 2 columns of w / 2 each.
        int perColumn = Math.max(1, (h - top) / leading);
        int columns = Math.max(1, (lines.size() + perColumn - 1) / perColumn);
        int columnWidth = Math.max(1, w / columns);
        // Colours go by line index, and every line from index 5 onward uses the last colour.
        int[] colors = {-2827288, -28772, -8209921, -9904178,
                -11930, -3825409};
        for (int i = 0; i < lines.size(); ++i) {
            int column = i / perColumn;
            int line = i % perColumn;
            String text = fit((String) lines.get(i), columnWidth - 5);
            mFont.drawString(mFont.defaultFont, g, text,
                    x + column * columnWidth, y + top + line * leading, 0,
                    colors[Math.min(i, colors.length - 1)], -16777216);
        }
    }

    /**
     * The product is done in long to avoid int overflow. Level 1 returns `base`, and level 100
     * adds 70%, so base 100 becomes 170.
     */
    private static int scale(int base, int level) {
        return base + (int) ((long) base * 70L * (level - 1) / 9900L);
    }

    /**
     * Draws left-aligned text in the default font with one fixed pair of foreground and outline
     * colours.
     */
    private static void line(Graphics g, String text, int x, int y) {
        mFont.drawString(mFont.defaultFont, g, text, x, y, 0, -1, -16777216);
    }

    /**
     * Unknown ids fall back to "Chỉ số " followed by the raw id, so new options still show up.
     */
    static String optionName(int id) {
        switch (id) {
            case 306: return "Tấn công chí mạng (%)";
            case 5: return "Chí mạng";
            case 7: return "Kháng Lôi";
            case 8: return "Kháng Thổ";
            case 9: return "Kháng Thủy";
            case 10: return "Kháng Hỏa";
            case 11: return "Kháng Phong";
            case 13: return "Giảm trừ sát thương";
            case 161: return "Né tránh";
            case 168: return "Gây suy yếu";
            case 169: return "Gây trúng độc";
            case 170: return "Gây làm chậm";
            case 171: return "Gây bỏng";
            default: return "Chỉ số " + id;
        }
    }
}
