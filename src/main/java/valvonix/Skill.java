/*
 * One rank of a skill (a row of the skill table): its template and level, the character level it
 * needs, its mana cost, cooldown, ranges, target count and option string, and when it may be cast
 * again (time, on the server clock).
 */
package valvonix;

public class Skill implements Cloneable {
    public short id;
    public short idTemplate;
    public byte level;
    public short levelNeed;
    public short mpUse;
    public int coolDown;
    public short rangeNgang;
    public short rangeDoc;
    public byte maxTarget;
    public String strOptions = "";
    public long time;

    public SkillTemplate getSkillTemplate() {
        SkillTemplate[] templates = DataCenter.gI().SkillTemplate;
        return idTemplate >= 0 && idTemplate < templates.length ? templates[idTemplate] : null;
    }

    /** A copy of the same runtime class (a server panel's preview keeps its own template). */
    public Skill cloneSkill() {
        try {
            return (Skill) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- use rules (world: auto-training and the skill bar read these) ----

    /** A buff (template type 2) is cast on oneself and aims at nobody. */
    public boolean isSelfCast() {
        SkillTemplate t = getSkillTemplate();
        return t != null && t.type == 2;
    }

    /**
     * True for a cast (a buff on oneself) rather than an attack: the picked and training attacks
     * (SkillBindings, SkillCooldownState) take only skills for which this is false, whatever their
     * cooldown, so a pick survives a cast and a roster refresh; readiness is TrainingAttackPolicy.ready.
     */
    public boolean canCast() {
        return isSelfCast();
    }

    /** A skill of a known template that is not passive (template type 0) can be put to use. */
    public boolean isUsable() {
        SkillTemplate t = getSkillTemplate();
        return t != null && t.type != 0;
    }

    /**
     * Whether it may be used automatically at a character level (AutoSkillPolicy): a positive id,
     * template type 0-4 (a passive one only with paint), and the level reaching both the rank's
     * and the template's level need.
     */
    public boolean canAutoUse(int level, boolean paint) {
        SkillTemplate t = getSkillTemplate();
        return t != null && AutoSkillPolicy.eligible(t.type, id, levelNeed, level, t.levelNeed, paint);
    }
}
