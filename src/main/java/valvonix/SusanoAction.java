/*
 * A display-only skill entry that shares one template with fixed name, detail and icon; canCast is
 * false. equipped checks body slot 14 for item id 788 or for an option string with an entry
 * starting with "333,". activate triggers slot 14 through GameSrc only when that check passes and
 * the character is not busy.
 */
package valvonix;

public final class SusanoAction extends Skill {
    public static final short TEMPLATE = -14;

    private static final SkillTemplate DISPLAY = new SkillTemplate(TEMPLATE);

    static {
        DISPLAY.name = "Susano (cải trang)";
        DISPLAY.detail = "Kích hoạt Susano từ cải trang đang mặc";
        DISPLAY.idIcon = 620;
        DISPLAY.type = 1;
    }

    public SusanoAction() {
        this.idTemplate = TEMPLATE;
        this.level = 1;
    }

    @Override public boolean canCast() { return false; }

    @Override public SkillTemplate getSkillTemplate() { return DISPLAY; }

    public static boolean equipped() {
        Item[] body = Char.gI().arrItemBody;
        // The body array must reach index 14 and that slot must hold an item.
        if (body == null || body.length <= 14 || body[14] == null) return false;
        Item item = body[14];
        if (item.id == 788) return true;
        if (item.strOptions == null) return false;
        // Options are ";"-separated entries and are matched by prefix.
        for (String option : item.strOptions.split(";")) {
            if (option.startsWith("333,")) return true;
        }
        return false;
    }

    public static void activate() {
        if (equipped() && !Char.gI().isBusy()) GameSrc.activateSlot(14);
    }
}
