/*
 * Adds the Daikokuten skill to the loaded data: a new template at index 51 and eleven rank
 * entries, ranks 0 to 10, appended to the skill array. Each rank is cloned from the rank 1 skill
 * of template 8 and reconfigured from DaikokutenRules. install must run when the template array
 * has exactly 51 entries, and a repeated call finds the existing template and returns.
 */
package valvonix;

import java.util.Arrays;

public final class DaikokutenRegistry {

    public static final int TEMPLATE_ID = 51;
    public static final short BOOK_ID = 1188;
    public static final short BOOK_ICON_ID = 31144;
    public static final short SKILL_ICON_ID = 31143;

    private DaikokutenRegistry() {
    }

    /**
     * Rank 0 is configured as rank 1, because DaikokutenRules rejects ranks below 1; rank 0
     * therefore needs level 45 and 2000 mana.
     */
    public static void configure(Skill skill, int rank) {
        int safeRank = Math.max(1, rank);
        skill.levelNeed = (short) DaikokutenRules.requiredLevel(safeRank);
        skill.mpUse = (short) DaikokutenRules.manaCost(safeRank);
        skill.coolDown = DaikokutenRules.cooldownMillis(safeRank);
        skill.rangeNgang = 300;
        skill.rangeDoc = 180;
        skill.maxTarget = DaikokutenRules.MAX_TARGETS;
        skill.strOptions = DaikokutenRules.options(safeRank);
    }

    public static void install(DataCenter data) {
        // An existing template at index 51 named Daikokuten means install already ran; any other
        // template in that slot is an error.
        if (data.SkillTemplate.length > TEMPLATE_ID) {
            if (data.SkillTemplate[TEMPLATE_ID] != null
                    && "Daikokuten".equals(data.SkillTemplate[TEMPLATE_ID].name)) {
                return;
            }
            throw new IllegalStateException("Daikokuten template collision");
        }
        if (data.SkillTemplate.length != TEMPLATE_ID) {
            throw new IllegalStateException("Daikokuten must follow Moc Long");
        }

        Skill base = null;
        // If several skills match, the last one in the array wins.
        for (Skill skill : data.Skill) {
            if (skill != null && skill.idTemplate == 8
                    && skill.level == 1) {
                base = skill;
            }
        }
        if (base == null) {
            throw new IllegalStateException("Missing Daikokuten base rank");
        }

        SkillTemplate template = new SkillTemplate(TEMPLATE_ID);
        template.name = "Daikokuten";
        template.detail = "Sát thương " + DaikokutenRules.damagePercent(1)
                + "% tấn công cơ bản, mỗi cấp thêm 5%. Trói chân mục tiêu trúng chiêu 3–5 giây."
                + " Học và nâng cấp bằng 1 Sách Daikokuten mỗi cấp; yêu cầu cấp nhân vật "
                + DaikokutenRules.requiredLevel(1) + "–"
                + DaikokutenRules.requiredLevel(DaikokutenRules.MAX_RANK)
                + ", tối đa cấp 10.";
        template.levelNeed = 45;
        template.idChar = 0;
        template.levelMax = (byte) DaikokutenRules.MAX_RANK;
        template.type = data.SkillTemplate[8].type;
        template.idIcon = SKILL_ICON_ID;

        // Ids run from the current length to the length plus 10, so the top id must fit in a
        // short; for example, 500 existing skills give ids 500 to 510.
        if (data.Skill.length + DaikokutenRules.MAX_RANK > Short.MAX_VALUE) {
            throw new IllegalStateException("Skill rank ID overflow");
        }
        Skill[] ranks = Arrays.copyOf(data.Skill,
                data.Skill.length + DaikokutenRules.MAX_RANK + 1);
        int firstId = data.Skill.length;
        for (int rank = 0; rank <= DaikokutenRules.MAX_RANK; rank++) {
            Skill next = base.cloneSkill();
            next.id = (short) (firstId + rank);
            next.idTemplate = (short) TEMPLATE_ID;
            next.level = (byte) rank;
            configure(next, rank);
            ranks[firstId + rank] = next;
        }

        // The template array grows by one entry, and the skill array is replaced last.
        data.SkillTemplate = Arrays.copyOf(data.SkillTemplate, TEMPLATE_ID + 1);
        data.SkillTemplate[TEMPLATE_ID] = template;
        data.Skill = ranks;
    }
}
