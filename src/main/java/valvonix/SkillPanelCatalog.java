/*
 * Builds the skill panel list from the learned skills, followed by level-0 copies of the class's
 * other skills, with duplicates removed by template id.
 */
package valvonix;

import java.util.ArrayList;
import java.util.HashSet;

/** Skill panel list: learned skills plus level-0 entries for the class's unlearned skills. */
public final class SkillPanelCatalog {
	private SkillPanelCatalog() {}

	public static Skill[] merge(Skill[] learned, int classId, SkillTemplate[] templates, Skill[] passiveSources) {
		ArrayList<Skill> output = new ArrayList<Skill>();
		HashSet<Integer> seen = new HashSet<Integer>();
		if (learned != null) for (Skill skill : learned)
			if (skill != null && seen.add(Integer.valueOf(skill.idTemplate))) output.add(skill);
		// Unlearned entries need both tables. Each one is cloned from a level-1 passive source
		// with the same template and reset to level 0. Templates without such a source are left
		// out.
		if (templates != null && passiveSources != null) for (SkillTemplate template : templates) {
			if (template == null || template.idChar != classId || template.levelMax <= 0 || template.name == null
					|| template.name.trim().length() == 0 || seen.contains(Integer.valueOf(template.id))) continue;
			Skill source = null;
			for (Skill passive : passiveSources)
				if (passive != null && passive.idTemplate == template.id && passive.level == 1) {
					source = passive;
					break;
				}
			if (source == null) continue;
			Skill concept = source.cloneSkill();
			if (concept == null) continue;
			concept.level = 0;
			output.add(concept);
			seen.add(Integer.valueOf(template.id));
		}
		return output.toArray(new Skill[output.size()]);
	}

	/**
	 * Ownership compares template ids, so a level-0 panel copy counts as owned when any learned
	 * skill shares its template.
	 */
	public static boolean owned(Skill skill, Skill[] learned) {
		if (skill == null || learned == null) return false;
		for (Skill owned : learned) if (owned != null && owned.idTemplate == skill.idTemplate) return true;
		return false;
	}
}
