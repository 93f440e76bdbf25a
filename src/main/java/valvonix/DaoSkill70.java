/*
 * Adds template 41, a level 70 skill with eight ranks (0 to 7) cloned from template 26's ranks.
 * Each rank then gets new levels, mana, cooldown, target count and option values from fixed
 * tables. It runs only when the template array has exactly 41 entries, and it returns if the
 * template is already present.
 */
package valvonix;

import java.util.Arrays;

public final class DaoSkill70 {

    public static final short TEMPLATE_ID = 41;

    public static final short ICON_ID = 31001;

    private DaoSkill70() {
    }

    public static void install(DataCenter data) {
        if (data.SkillTemplate.length > TEMPLATE_ID) {
            if (!"Liên hoàn dao".equals(data.SkillTemplate[TEMPLATE_ID].name)) {
                throw new IllegalStateException("Dao 7x template ID collision");
            }
            return;
        }
        if (data.SkillTemplate.length != TEMPLATE_ID) {
            throw new IllegalStateException("Unexpected skill template baseline");
        }

        SkillTemplate original = data.SkillTemplate[26];
        SkillTemplate template = new SkillTemplate(TEMPLATE_ID);
        template.name = "Liên hoàn dao";
        template.detail = "Nhẫn thuật Dao cấp 70. Liên hoàn công kích tối đa 3 mục tiêu.";
        template.levelNeed = 70;
        template.idChar = 5;
        template.levelMax = (byte) 7;
        template.type = original.type;
        template.idIcon = ICON_ID;

        // Indexed by rank level; ranks of template 26 that are missing from the data stay null.
        Skill[] originalRanks = new Skill[original.levelMax + 1];
        for (Skill skill : data.Skill) {
            if (skill != null && skill.idTemplate == 26) {
                originalRanks[skill.level] = skill;
            }
        }
        if (originalRanks[0] == null) {
            throw new IllegalStateException("Missing Dao 4x base rank");
        }

        // Tables are indexed by the new rank; index 0 is unused because rank 0 reuses rank 1's
        // values.
        int[] hit = {0, 200, 217, 233, 250, 267, 283, 300};
        int[] damage = {0, 900, 1000, 1100, 1200, 1300, 1400, 1500};
        int[] critical = {0, 550, 608, 667, 725, 783, 842, 900};
        int[] defense = {0, 90, 100, 110, 120, 130, 140, 150};
        int[] mana = {0, 160, 173, 187, 200, 213, 227, 240};

        int firstSkill = data.Skill.length;
        Skill[] skills = Arrays.copyOf(data.Skill, firstSkill + template.levelMax + 1);
        for (int level = 0; level <= template.levelMax; level++) {
            // Rank n starts from template 26's rank n, clamped to its last rank, or from rank 0
            // when that rank is missing.
            Skill seed = originalRanks[Math.min(level, originalRanks.length - 1)];
            if (seed == null) {
                seed = originalRanks[0];
            }
            Skill next = seed.cloneSkill();
            next.id = (short) (firstSkill + level);
            next.idTemplate = TEMPLATE_ID;
            next.level = (byte) level;
            // Ranks 0 and 1 need 70, ranks 2 to 6 need 71 to 75, and rank 7 needs 77.
            next.levelNeed = (short) (level == 7 ? 77 : level == 0 ? 70 : 69 + level);
            next.mpUse = (short) (level == 0 ? 160 : mana[level]);
            next.coolDown = 360;
            next.maxTarget = 3;
            // Rank 0 takes rank 1's option values, so both share "65,200;75,900;89,550;72,90".
            int value = level == 0 ? 1 : level;
            next.strOptions = "65," + hit[value]
                    + ";75," + damage[value]
                    + ";89," + critical[value]
                    + ";72," + defense[value];
            skills[firstSkill + level] = next;
        }

        data.SkillTemplate = Arrays.copyOf(data.SkillTemplate, TEMPLATE_ID + 1);
        data.SkillTemplate[TEMPLATE_ID] = template;
        data.Skill = skills;
    }
}
