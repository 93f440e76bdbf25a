/*
 * Decides automatic skill use: positive id, type 0–4 (type 0 needs paint), level reaching both
 * thresholds.
 */
package valvonix;

public final class AutoSkillPolicy {
    private AutoSkillPolicy() {
    }

    public static boolean eligible(int type, int skillId, int loadedSkillId, int level, int killKey, boolean paint) {
        return skillId > 0 && type >= 0 && type < 5 && (type != 0 || paint) && level >= Math.max(loadedSkillId, killKey);
    }
}
