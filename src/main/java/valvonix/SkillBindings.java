/*
 * Keeps per-character skill bar bindings in local preferences on top of the server's skill list
 * order, and remembers the chosen primary and training attacks. Each slot key is built from the
 * current character's username and name plus the slot index. A stored template id overrides the
 * server entry at that position, and get and autoSlots resolve ids back to skills in GameSrc's
 * skill list. The menu helpers leave state in static fields that the matching assign calls
 * consume, so choose or chooseSlot must run before assign or assignSlot. Every write is flushed at
 * once.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.Vector;

/** Per-account local skill bindings layered over the server skill order. */
public final class SkillBindings {
	public static boolean editing;
	/**
	 * Slot index chosen by choose and consumed by assign; -1 means no slot is waiting.
	 */
	private static int selected = -1;

	private SkillBindings() {}

	private static Preferences prefs() {
		return Gdx.app.getPreferences("privirio-skill-bindings-v1");
	}

	/**
	 * Template id picked in chooseSlot and waiting for assignSlot to place it; -1 when nothing is
	 * waiting.
	 */
	private static int pendingTemplate = -1;

	/**
	 * Shares the slot 0 prefix, but the suffix keeps it from colliding with the slot 0 binding.
	 */
	private static String primaryKey() { return key(0) + ":primary"; }

	private static String trainingPrimaryKey() {
		return key(0) + ":training-primary";
	}

	/**
	 * Works only for the local character. It tries the stored training primary, then the stored
	 * primary, then the server-selected template, and returns that skill if the training policy
	 * accepts it. Otherwise it scans owned skills and returns the first eligible one among
	 * templates 0, 6, 12, 18 and 24 whose template has idChar 0 or the character's class. Failing
	 * that it returns the last eligible template 30 skill seen, or null.
	 */
	static Skill trainingPrimary(Char character) {
		if (character == null || character != Char.gI()) return null;
		int template = prefs().getInteger(trainingPrimaryKey(), -1);
		if (template < 0) template = prefs().getInteger(primaryKey(), -1);
		if (template < 0) template = character.serverSelectedSkillTemplate;
		Skill found = learnedAttack(template), fallback = null;
		if (TrainingAttackPolicy.eligible(found, character.level())) return found;
		Skill[] skills = GameSrc.gI().skills;
		if (skills != null) for (Skill skill : skills)
			if (skill != null && TrainingAttackPolicy.eligible(skill, character.level())) {
				if (skill.idTemplate == 30) fallback = skill;
				else if (skill.idTemplate == 0 || skill.idTemplate == 6
						|| skill.idTemplate == 12 || skill.idTemplate == 18 || skill.idTemplate == 24) {
					SkillTemplate data = skill.getSkillTemplate();
					if (data != null && (data.idChar == 0 || data.idChar == character.idClass)) return skill;
				}
			}
		return fallback;
	}
	/** Index 0 holds the training primary; the following indexes mirror the auto slots. */
	static Skill[] trainingSlots(Char character) {
		Skill[] autos = autoSlots();
		// Holds one more entry than the auto slots: with 12 auto slots the result has 13, and auto
		// slot 3 lands at index 4.
		Skill[] slots = new Skill[autos.length + 1];
		slots[0] = trainingPrimary(character);
		int level = character.level();
		Skill[] owned = GameSrc.gI().skills;
		// With no owned skills, only the primary is filled.
		if (owned == null) return slots;
		// Each bound auto slot takes the first owned skill of the same template that the policy
		// allows as a secondary. The primary's template is skipped, so it never appears twice.
		for (int i = 0; i < autos.length; i++)
			if (autos[i] != null)
				for (Skill skill : owned)
					if (skill != null && skill.idTemplate == autos[i].idTemplate
							&& (slots[0] == null || skill.idTemplate != slots[0].idTemplate)
							&& TrainingAttackPolicy.secondary(skill, level)) { slots[i + 1] = skill; break; }
		return slots;
	}

	/** Returns the learned skill with this template that can be auto-used, or null. */
	private static Skill learnedAttack(int template) {
		Skill[] skills = GameSrc.gI().skills;
		// SusanoAction entries are excluded, and the skill must have canCast false and pass
		// canAutoUse at the local character's level.
		if (skills != null)
			for (Skill skill : skills)
				if (skill != null && skill.idTemplate == template && !(skill instanceof SusanoAction)
						&& !skill.canCast() && skill.canAutoUse(Char.gI().level(), true)) return skill;
		return null;
	}

	/**
	 * Does nothing unless the skill's template resolves to an auto-usable learned skill. The
	 * resolved instance, not the argument, becomes the primary.
	 */
	public static void selectPrimary(Skill skill) {
		if (skill == null) return;
		Skill learned = learnedAttack(skill.idTemplate);
		if (learned == null) return;
		Char.gI().primarySkill = learned;
		Preferences p = prefs();
		p.putInteger(primaryKey(), learned.idTemplate);
		// The training key changes only for skills the training policy accepts, so an ineligible
		// pick leaves the previous training primary in place.
		if (TrainingAttackPolicy.eligible(learned, Char.gI().level()))
			p.putInteger(trainingPrimaryKey(), learned.idTemplate);
		p.flush();
	}

	public static Skill selectPanelPrimary(Char character, Skill[] panelSkills, int index) {
		// Only the local character may change its primary. Level-0 panel entries and out-of-range
		// indexes are refused.
		if (character != Char.gI() || panelSkills == null || index < 0 || index >= panelSkills.length
				|| panelSkills[index] == null || panelSkills[index].level <= 0) return null;
		Skill learned = learnedAttack(panelSkills[index].idTemplate);
		if (learned == null) return null;
		selectPrimary(learned);
		return learned;
	}

	/** Restores the primary attack from preferences, the current selection or the first bound slot. */
	public static void restorePrimary() {
		Preferences p = prefs();
		Skill current = Char.gI().primarySkill;
		Skill primary = p.contains(primaryKey())
				? learnedAttack(p.getInteger(primaryKey(), -1)) : null;
		// A stored primary that no longer resolves falls through to the current selection, then to
		// the first of the 12 slots whose skill is auto-usable.
		if (primary == null && current != null) primary = learnedAttack(current.idTemplate);
		if (primary == null)
			for (int i = 0; i < 12 && primary == null; i++) {
				Skill candidate = get(i);
				if (candidate != null) primary = learnedAttack(candidate.idTemplate);
			}
		// Re-selecting writes the result back, so a fallback becomes the stored primary.
		if (primary != null) selectPrimary(primary);
	}

	/**
	 * Keys depend on the current character, so two characters on one account get separate
	 * bindings.
	 */
	private static String key(int slot) {
		return Char.gI().username + ":" + Char.gI().name + ":" + slot;
	}

	/** Adds or removes the Susano entry so the skill list matches the equipment state. */
	private static void syncEquipmentAction() {
		Vector skills = GameSrc.gI().skillList;
		boolean equipped = SusanoAction.equipped(), present = false;
		// Walks backwards so that removing an element never shifts one not yet visited. With the
		// equipment off, every Susano entry is removed.
		for (int i = skills.size() - 1; i >= 0; i--) {
			if (!(skills.elementAt(i) instanceof SusanoAction)) continue;
			present = true;
			if (!equipped) skills.removeElementAt(i);
		}
		// At most one entry is added, and only when none is present.
		if (equipped && !present) skills.addElement(new SusanoAction());
	}

	public static Skill get(int slot) {
		// Syncing first keeps positional lookups aligned with the list after an equipment change.
		syncEquipmentAction();
		if (slot < 0 || slot >= 12) return null;
		Preferences p = prefs();
		// Without a binding, the slot shows the server entry at the same position, which may be a
		// SusanoAction. A stored template missing from the list yields null.
		if (!p.contains(key(slot)))
			return slot < GameSrc.gI().skillList.size() ? (Skill) GameSrc.gI().skillList.elementAt(slot) : null;
		int template = p.getInteger(key(slot), -1);
		for (int i = 0; i < GameSrc.gI().skillList.size(); i++) {
			Skill skill = (Skill) GameSrc.gI().skillList.elementAt(i);
			if (skill.idTemplate == template) return skill;
		}
		return null;
	}

	/**
	 * Resolves the 12 bar slots: a slot preference overrides the server order,
	 * and a skill never fills two slots.
	 */
	static Skill[] autoSlots() {
		// A single snapshot, so every slot resolves against the same order.
		Object[] ordered = GameSrc.gI().skillList.toArray();
		Preferences p = prefs();
		Skill[] slots = new Skill[12];
		for (int i = 0; i < slots.length; i++) {
			Skill skill = null;
			String bindingKey = key(i);
			if (p.contains(bindingKey)) {
				int template = p.getInteger(bindingKey, -1);
				for (Object entry : ordered)
					if (((Skill) entry).idTemplate == template) { skill = (Skill) entry; break; }
			} else if (i < ordered.length) skill = (Skill) ordered[i];
			// Susano entries never occupy an auto slot.
			if (skill == null || skill instanceof SusanoAction) continue;
			boolean duplicate = false;
			// Earlier slots win. If slot 0 falls back to a server skill with template 5 and slot 3
			// is bound to template 5, slot 3 stays null.
			for (int j = 0; j < i; j++)
				if (slots[j] != null && slots[j].idTemplate == skill.idTemplate) { duplicate = true; break; }
			if (!duplicate) slots[i] = skill;
		}
		return slots;
	}


	/** Binds each learned PvP-only skill to the first free slot when it is not bound yet. */
	public static void ensureSecretSkillBindings() {
		Preferences p = prefs();
		for (int s = 0; s < GameSrc.gI().skillList.size(); s++) {
			Skill secret = (Skill) GameSrc.gI().skillList.elementAt(s);
			// Only learned PvP-only skills are considered.
			if (!PvpSkillRegistry.isPvpOnly(secret.idTemplate) || secret.level <= 0) continue;
			boolean on = false;
			int free = -1;
			// Scans through get, which reads preferences, so a binding made for an earlier skill
			// in this loop already counts as occupied.
			for (int i = 0; i < 12; i++) {
				Skill bound = get(i);
				if (bound != null && bound.idTemplate == secret.idTemplate) on = true;
				if (bound == null && free < 0) free = i;
			}
			// When all 12 slots are filled, the skill stays unbound.
			if (!on && free >= 0) {
				p.putInteger(key(free), secret.idTemplate).flush();
			}
		}
	}

	public static void choose(GameSrc source, int slot) {
		syncEquipmentAction();
		selected = slot;
		int size = source.skillList.size();
		// Entry 0 is the unbind option with id 9400, and skill list index i gets id 9401 + i,
		// which assign reverses.
		String[] names = new String[size + 1];
		short[] ids = new short[size + 1];
		names[0] = "Bỏ gán ô " + (slot + 1);
		ids[0] = PriviRio_MainPanel.BIND_MENU_FIRST;
		for (int i = 0; i < size; i++) {
			names[i + 1] = ((Skill) source.skillList.elementAt(i)).getSkillTemplate().name;
			ids[i + 1] = (short) (PriviRio_MainPanel.BIND_MENU_FIRST + 1 + i);
		}
		// Roughly centres the menu, clamped to 0 on small screens.
		source.hud.popup = new PriviRio_PopupMenu(source.hud, source.hud, Math.max(0, DataCenter.gI().widthScreen / 2 - 90),
				Math.max(0, DataCenter.gI().heightScreen / 2 - 65), new PriviRio_MenuData(0, ids, names), null);
	}

	public static boolean eligible(Skill skill) {
		return skill != null && skill.level > 0 && skill.isUsable();
	}

	/** Assigns the skill to the first empty slot unless it is already bound. */
	public static void assignFirstEmpty(Skill skill) {
		if (!eligible(skill)) return;
		int free = -1;
		for (int i = 0; i < 12; i++) {
			Skill bound = get(i);
			// An existing binding ends the search with a message, even if a free slot was already
			// seen.
			if (bound != null && bound.idTemplate == skill.idTemplate) {
				DataCenter.gI().currentScreen.showMessage(
						"Kỹ năng đã được gán vào ô " + (i + 1) + ".", -2560);
				return;
			}
			if (bound == null && free < 0) free = i;
		}
		if (free < 0) {
			DataCenter.gI().currentScreen.showMessage(
					"Đã đủ 12 ô kỹ năng. Hãy bỏ gán một ô trước.", -2560);
			return;
		}
		prefs().putInteger(key(free), skill.idTemplate).flush();
		// Slots 0 to 5 and 6 to 11 are reported as two rows of six, so slot 7 becomes position 2
		// of the second row.
		DataCenter.gI().currentScreen.showMessage(
				"Đã gán vào ô " + (free % 6 + 1) + (free < 6 ? " hàng dưới." : " hàng trên."),
				-2560);
	}

	public static void chooseSlot(PriviRio_Screen host, Skill skill) {
		if (!eligible(skill)) return;
		// Kept until assignSlot runs; the menu ids 9500 + i carry the slot index.
		pendingTemplate = skill.idTemplate;
		short[] ids = new short[12];
		String[] names = new String[12];
		for (int i = 0; i < 12; i++) {
			ids[i] = (short) (9500 + i);
			Skill existing = get(i);
			names[i] = "Hàng " + (i < 6 ? "dưới" : "trên") + " - Ô " + (i % 6 + 1) + ": "
					+ (existing == null ? "Trống" : existing.getSkillTemplate().name);
		}
		host.popup = new PriviRio_PopupMenu(host, host, 5, 20, new PriviRio_MenuData(0, ids, names), null);
	}

	public static void assignSlot(int slot) {
		// The parameter is a slot index from 0 to 11.
		if (slot < 0 || slot >= 12 || pendingTemplate < 0) return;
		boolean learned = false;
		for (int i = 0; i < GameSrc.gI().skillList.size(); i++)
			if (((Skill) GameSrc.gI().skillList.elementAt(i)).idTemplate == pendingTemplate)
				learned = true;
		// Writes only if the template is still in the skill list; the pending value is cleared
		// either way.
		if (learned) prefs().putInteger(key(slot), pendingTemplate).flush();
		pendingTemplate = -1;
	}

	public static void assign(int id) {
		// Id 9400 gives index -1, which stores template -1, so the slot keeps an explicit binding
		// instead of reverting to server order. Ids past the list are rejected without clearing
		// selected.
		int index = id - (PriviRio_MainPanel.BIND_MENU_FIRST + 1);
		if (selected < 0 || selected >= 12 || index >= GameSrc.gI().skillList.size()) return;
		short template = index < 0 ? -1 : ((Skill) GameSrc.gI().skillList.elementAt(index)).idTemplate;
		prefs().putInteger(key(selected), template).flush();
		selected = -1;
	}
}
