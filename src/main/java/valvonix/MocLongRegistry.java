/*
 * Adds one skill template at index 50 and eight per-level skills to the shared DataCenter tables.
 * Each skill is cloned from the level-1 skill of template 8. A repeat call finds the template
 * already there and only checks its name. Any other template-table length is rejected, so install
 * must run exactly when that table holds 50 entries.
 */
package valvonix;

import java.util.Arrays;

public final class MocLongRegistry {
	public static final int TEMPLATE_ID = 50;
	public static final short BOOK_ID = 1185;
	public static final short BOOK_ICON_ID = 31139;

	private MocLongRegistry() {
	}

	public static void install(DataCenter center) {
		// Already installed: slot 50 must carry this skill's name, otherwise another registry
		// claimed the index.
		if (center.SkillTemplate.length > TEMPLATE_ID) {
			if (!"Mộc Long".equals(center.SkillTemplate[TEMPLATE_ID].name))
				throw new IllegalStateException("Moc Long template collision");
			return;
		}
		if (center.SkillTemplate.length != TEMPLATE_ID)
			throw new IllegalStateException("Moc Long must follow PvP registry");
		Skill base = null;
		for (Skill skill : center.Skill)
			if (skill != null && skill.idTemplate == 8 && skill.level == 1)
				base = skill;
		if (base == null)
			throw new IllegalStateException("Missing Moc Long base skill");

		SkillTemplate template = new SkillTemplate(TEMPLATE_ID);
		template.name = "Mộc Long";
		template.detail = "Sát thương 8% HP tối đa mục tiêu, mỗi cấp thêm 0.5%. Bỏ qua giáp, kháng và khiên; cấp 7 bỏ qua né tránh. Hồi 5% HP tối đa bản thân mỗi lần dùng. Chỉ học và tăng cấp bằng Sách Mộc Long, tối đa cấp 7.";
		template.levelNeed = 50;
		template.idChar = 0;
		template.levelMax = 7;
		template.type = center.SkillTemplate[8].type;
		template.idIcon = 31140;
		center.SkillTemplate = Arrays.copyOf(center.SkillTemplate, TEMPLATE_ID + 1);
		center.SkillTemplate[TEMPLATE_ID] = template;

		int offset = center.Skill.length;
		center.Skill = Arrays.copyOf(center.Skill, offset + 8);
		// Levels 0 through 7 are all stored; level 0 is priced like level 1 through Math.max.
		for (int level = 0; level <= 7; level++) {
			Skill skill = base.cloneSkill();
			// Ids continue the Skill array, so with 400 existing entries the levels get ids 400 to
			// 407.
			skill.id = (short) (offset + level);
			skill.idTemplate = TEMPLATE_ID;
			skill.level = (byte) level;
			skill.levelNeed = 50;
			int current = Math.max(1, level);
			// MP goes from 2000 at level 1 to 3800 at level 7, and cooldown from 10000 to 7000.
			skill.mpUse = (short) (2_000 + 300 * (current - 1));
			skill.coolDown = 10_000 - 500 * (current - 1);
			skill.rangeNgang = 300;
			skill.rangeDoc = 180;
			skill.maxTarget = 3;
			skill.strOptions = "";
			center.Skill[offset + level] = skill;
		}
	}
}
