/*
 * Paints items in their 32-unit cells and builds the popups that describe them. A cell shows the
 * slot, the item's icon, its "+level" (unless asked not to) and its amount when above one, and a
 * lock mark for a locked item; a selected cell is outlined. describe gives the lines of an item's
 * details: name and level, amount, options, lock.
 */
package valvonix;

import java.util.Vector;

public final class PriviRio_ItemSlot {
    private PriviRio_ItemSlot() {
    }

    public static void paintItem(Graphics g, int x, int y, Item item, boolean selected) {
        paintItem(g, x, y, item, selected, true);
    }

    public static void paintItem(Graphics g, int x, int y, Item item, boolean selected, boolean showLevel) {
        PriviRio_Sprites.drawSlot(g, x, y, 32, selected);
        if (item == null || item.id < 0) return;
        ItemTemplate t = item.getItemTemplate();
        PriviRio_Sprites.drawItemIcon(g, t == null ? -1 : t.idIcon, t == null ? "#" + item.id : t.name, x + 16, y + 16);
        int level = item.effectLevel > 0 ? item.effectLevel : item.level;
        if (showLevel && level > 0)
            mFont.drawString(mFont.smallFont, g, "+" + level, x + 2, y + 1, 0, -2560, -16777216);
        if (item.getAmount() > 1)
            mFont.drawString(mFont.smallFont, g, String.valueOf(item.getAmount()), x + 30, y + 19, 1, -1, -16777216);
        if (item.isLock) {
            g.setColor(0xd0a020);
            g.fillRect(x + 25, y + 3, 4, 4);
        }
    }

    public static String[] describe(Item item) {
        Vector lines = new Vector();
        ItemTemplate t = item.getItemTemplate();
        lines.addElement((t == null ? "#" + item.id : t.name) + (item.level > 0 ? " +" + item.level : ""));
        if (item.getAmount() > 1) lines.addElement("x" + item.getAmount());
        // A talisman shows its display level (TalismanVisualProgression), from its tier and options.
        if (TalismanVisualProgression.tier(item.id) >= 0) lines.addElement("Bậc " + TalismanVisualProgression.tier(item.id) + " - cấp " + TalismanVisualProgression.level(item.id, item.strOptions));
        ItemOption[] options = item.getOptions();
        for (int i = 0; i < options.length; i++) lines.addElement(optionLine(options[i], item));
        upgradeLine(lines, item);
        if (item.isLock) lines.addElement("Khóa");
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * The item's details in a popup beside a cell at x, y of the owner window (size is the cell's);
     * a tap closes it.
     */
    public static PriviRio_Popup createItemInfo(PriviRio_Screen owner, int x, int y, int size, Item item) {
        PriviRio_PopupMenu info = new PriviRio_PopupMenu(owner, null, x + size / 2, y, new PriviRio_MenuData(-1, new String[0]), describe(item));
        info.headerColors = new int[] { -2560 };
        info.fitInto(owner.width, owner.height);
        return info;
    }

    // ---- item catalog lines ----

    /**
     * An option's line, with its value at the item's next level from the option's level values
     * (the item catalog's growth, else the option table), and "(chưa kích hoạt)" while the item is
     * below the level of the catalog's activation rule for it.
     */
    static String optionLine(ItemOption option, Item item) {
        String text = option.describe();
        ItemOptionTemplate t = option.getItemOptionTemplate();
        if (t == null) return text;
        int[] values = t.strOption == null && ItemContentCatalog.growth(t.id) == null ? new int[0] : t.levelValues();
        int level = Math.max(0, item.level);
        if (level < values.length) text += " (+" + (level + 1) + ": " + values[level] + ")";
        // An option with an activation rule is active from its level (127 at most) on.
        if (ItemContentCatalog.active(t.id, 127) && !ItemContentCatalog.active(t.id, level)) text += " (chưa kích hoạt)";
        return text;
    }

    /** The catalog's success rate (a percentage, 1e6 being 100) of the item's next upgrade, when it has one. */
    static void upgradeLine(Vector lines, Item item) {
        if (item.getItemTemplate() != null && ItemContentCatalog.canUpgrade(item))
            lines.addElement("Nâng cấp +" + (item.level + 1) + ": " + String.format(java.util.Locale.ROOT, "%.2f", ItemContentCatalog.rate(item, item.level + 1)) + "%");
    }
}
