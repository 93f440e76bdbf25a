/*
 * Shared rules for picking which skill to use on which mob during training. They decide which
 * skills count as main or secondary, whether a skill is ready and the mob in range, and how bosses
 * rank.
 */
package valvonix;

/** Shared, package-private attack selection for training. */
final class TrainingAttackPolicy {
  private TrainingAttackPolicy() {}

  /** Whether the skill template is one of the regular primary skills. */
  static boolean isMain(int skillId) {
    switch (skillId) {
      case 0: case 2: case 6: case 8: case 12: case 14:
      case 18: case 20: case 24: case 26: case 30:
        return true;
      default:
        // Any other id counts as main only if Skill70Registry reports it as a 7x skill.
        return Skill70Registry.is7x(skillId);
    }
  }

  static boolean eligible(Skill skill, int level) {
    return skill != null && !(skill instanceof SusanoAction)
        && !PvpSkillRegistry.isPvpOnly(skill.idTemplate)
        && skill.canAutoUse(level, true);
  }

  static boolean secondary(Skill skill, int level) {
    return eligible(skill, level)
        && skill.idTemplate != 30
        && !isMain(skill.idTemplate);
  }

  static boolean ready(Skill skill, Char c, long now) {
    // Ready means the stored time has strictly passed and the character has at least the skill's
    // mana cost.
    return skill.time < now && c.mp >= skill.mpUse;
  }

  static boolean inRange(Char c, Entity mob, Skill skill) {
    if (!CombatRange.contains(c.cx, c.cy, mob.cx, mob.cy, skill.rangeNgang, skill.rangeDoc, 0))
      return false;
    // On ground maps GroundMapPolicy must also allow the attack; the Double.MAX_VALUE limit leaves
    // distance to the box check above.
    return !GroundMapPolicy.active()
        || GroundMapPolicy.plane().canAttack(c.cx, c.cy, mob.cx, mob.cy,
            Double.MAX_VALUE);
  }

  /** Boss level 2 outranks level 1 when included; everything else ranks 0. */
  static int priority(Mob mob, boolean includeUndead, boolean
      includeSuperUndead) {
    // Example: with both flags set, a levelBoss 2 mob ranks 2 and a levelBoss 1 mob ranks 1; with
    // only includeUndead set, a level 2 boss ranks 0.
    if (includeSuperUndead && mob.levelBoss == 2) return 2;
    if (includeUndead && mob.levelBoss == 1) return 1;
    return 0;
  }
}
