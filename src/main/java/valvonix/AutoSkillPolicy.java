/*
 * Decides automatic skill use: positive id, type 0–4 (type 0 needs paint), level reaching both
 * thresholds.
 */
package valvonix;

public final class AutoSkillPolicy {
    private AutoSkillPolicy() {
    }

    public static boolean eligible(int type, int skillId, int rankLevelNeed, int level, int templateLevelNeed, boolean paint) {
        return skillId > 0 && type >= 0 && type < 5 && (type != 0 || paint) && level >= Math.max(rankLevelNeed, templateLevelNeed);
    }
}
