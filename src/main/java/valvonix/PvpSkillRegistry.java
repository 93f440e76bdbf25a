/*
 * Appends four skill templates at IDs 46 to 49 to DataCenter. Each gets eleven Skill entries for
 * levels 0 to 10, cloned from the level-1 Skill of a base template. install needs SkillTemplate to
 * hold exactly 46 entries. When the table is longer, slot 46 must already carry the first name and
 * the call returns without change; any other length throws. Option values grow 5% per level above
 * 1 through scaled.
 */
package valvonix;

import java.util.Arrays;

public final class PvpSkillRegistry {
    public static final int FIRST = 46;
    public static final int LAST = 49;
    private PvpSkillRegistry() {
    }

    /**
     * These are parallel arrays, where entry i describes template FIRST + i.
     */
    private static final String[] NAMES = {"Lôi long đạn", "Lôi pháo", "Thiên thụ quan âm", "Đại bố thuật"};
    private static final int[] CHAR_CLASS = {1, 2, 3, 4};
    private static final int[] BASE = {8, 2, 14, 20};
    private static final int[] STATUS_OPTION = {68, 69, 70, 71};
    public static final int ATTACK_BONUS = 3000;
    public static final int STATUS_VALUE = 300;
    public static final int COOLDOWN_MS = 15000;
    public static final int MAX_TARGET = 1;
    public static final int LEVEL_NEED = 70;
    public static final int LEVEL_MAX = 10;
    public static final int GROWTH_PERCENT_PER_LEVEL = 5;
    public static final short MANA_COST = 5000;
    public static final int NO_RECOVER_MS = 5000;
    public static final int SELF_ATTACK_PERCENT = 10;
    public static final int SELF_ATTACK_MS = 3000;
    private static final short FIRST_ICON_ID = 31007;

    public static boolean isPvpOnly(int templateId) {
        return templateId >= FIRST && templateId <= LAST;
    }

    public static int scaled(int base, int level) {
        // Growth is linear with integer division: scaled(3000, 3) = 3000 + 3000*5*2/100 = 3300,
        // and levels 0 and 1 return the base unchanged.
        return base + (base * GROWTH_PERCENT_PER_LEVEL * Math.max(0, level - 1)) / 100;
    }

    public static void install(DataCenter data) {
        if (data.SkillTemplate.length > FIRST) {
            // A longer table counts as already installed only if slot 46 holds the first name.
            if (!NAMES[0].equals(data.SkillTemplate[FIRST].name))
                throw new IllegalStateException("PvP skill template ID collision at " + FIRST);
            return;
        }
        if (data.SkillTemplate.length != FIRST)
            throw new IllegalStateException("Register PvP skills once after Skill70Registry; unexpected baseline " + data.SkillTemplate.length);
        // Grows the table to LAST + 1 = 50 slots.
        data.SkillTemplate = Arrays.copyOf(data.SkillTemplate, LAST + 1);
        for (int i = 0; i < NAMES.length; i++) {
            SkillTemplate base = data.SkillTemplate[BASE[i]];
            Skill baseUpgrade = null;
            // Every Skill is scanned for the level-1 entry of the base template, and if several
            // match, the last one found is used.
            for (Skill candidate : data.Skill) {
                if (candidate != null && candidate.idTemplate == BASE[i] && candidate.level == 1)
                    baseUpgrade = candidate;
            }
            if (baseUpgrade == null)
                throw new IllegalStateException("Missing base rank " + BASE[i]);
            SkillTemplate skillTemplate = new SkillTemplate(FIRST + i);
            skillTemplate.name = NAMES[i];
            skillTemplate.detail = "Tăng 10% tấn công cơ bản trong 3 giây sau khi sử dụng.";
            skillTemplate.levelNeed = LEVEL_NEED;
            skillTemplate.idChar = (byte) CHAR_CLASS[i];
            skillTemplate.levelMax = LEVEL_MAX;
            skillTemplate.type = base.type;
            skillTemplate.idIcon = (short) (FIRST_ICON_ID + i);
            data.SkillTemplate[skillTemplate.id] = skillTemplate;
            // New levels go after the current end of data.Skill, so ids equal array indexes; with
            // 300 skills already present, levels 0 to 10 take ids 300 to 310.
            int firstUpgrade = data.Skill.length;
            data.Skill = Arrays.copyOf(data.Skill, firstUpgrade + skillTemplate.levelMax + 1);
            for (int level = 0; level <= skillTemplate.levelMax; level++) {
                Skill skill = baseUpgrade.cloneSkill();
                skill.id = (short) (firstUpgrade + level);
                skill.idTemplate = skillTemplate.id;
                skill.level = (byte) level;
                skill.levelNeed = LEVEL_NEED;
                skill.mpUse = MANA_COST;
                skill.coolDown = COOLDOWN_MS;
                skill.rangeNgang = 300;
                skill.rangeDoc = 180;
                skill.maxTarget = MAX_TARGET;
                // Level 0 is valued like level 1. For i 0 at level 10 the string is
                // "78,4350;68,435", since scaled(3000,10) = 4350 and scaled(300,10) = 435.
                int effectiveLevel = Math.max(1, level);
                skill.strOptions = "78," + scaled(ATTACK_BONUS, effectiveLevel)
                        + ";" + STATUS_OPTION[i] + "," + scaled(STATUS_VALUE, effectiveLevel);
                data.Skill[firstUpgrade + level] = skill;
            }
        }
    }
}
