/*
 * Decodes an optional cooldown block from a data stream and copies the cooldown deadlines onto
 * skills. It also has helpers that carry the selected attack and its cooldown across a roster
 * replacement.
 */
package valvonix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Bounded decoder for the optional cooldown block. */
public final class SkillCooldownState {
	public static final int MAGIC = 0x43445631; // "CDV1"
	public static final int MAX_MILLIS = 24 * 60 * 60 * 1_000;

	private SkillCooldownState() {}

	/** Mutates matched skills only after the whole optional block validates. */
	public static void readOptional(DataInputStream dis, Skill[] skills, long now) throws IOException {
		// Fewer than 4 bytes means no block. A mismatched marker rewinds the stream so the caller
		// reads those bytes as usual.
		if (dis.available() < 4) return;
		dis.mark(8);
		if (dis.readInt() != MAGIC) { dis.reset(); return; }
		int bytes = dis.readInt();
		// The payload is a 1-byte version, a 2-byte count and 6 bytes per entry (a 2-byte id and
		// 4-byte milliseconds), capped at 2048 entries, which gives 3 to 12291 bytes. Two entries
		// need exactly 15.
		if (bytes < 3 || bytes > 3 + 2048 * 6) throw new IOException("Cooldown size");
		byte[] payload = new byte[bytes];
		dis.readFully(payload);
		DataInputStream r = new DataInputStream(new ByteArrayInputStream(payload));
		if (r.readUnsignedByte() != 1) throw new IOException("Cooldown version");
		int count = r.readUnsignedShort();
		if (count > 2048 || bytes != 3 + count * 6) throw new IOException("Cooldown count");
		Map<Integer, Integer> values = new HashMap<Integer, Integer>();
		for (int i = 0; i < count; i++) {
			int id = r.readUnsignedShort();
			int remaining = r.readInt();
			// Repeated ids are rejected because put returns the earlier value.
			if (id > 32767 || remaining < 0 || remaining > MAX_MILLIS
					|| values.put(id, Integer.valueOf(remaining)) != null)
				throw new IOException("Cooldown bounds");
		}
		// Keeps now plus the largest allowed remaining value from overflowing.
		if (now < 0 || now > Long.MAX_VALUE - MAX_MILLIS) throw new IOException("Cooldown clock");
		for (Skill skill : skills)
			if (skill != null && values.containsKey(Integer.valueOf(skill.idTemplate)))
				skill.time = now + values.get(Integer.valueOf(skill.idTemplate)).intValue();
	}

	/**
	 * Returns the usable skill of the same template from the new roster when the selected skill
	 * was in the old roster; otherwise the fallback.
	 */
	public static Skill preserveAttack(Skill selected, Skill[] oldRoster, Skill[] newRoster,
			Skill fallback, int level) {
		if (selected == null || oldRoster == null || newRoster == null) return fallback;
		boolean inOldRoster = false;
		// Membership is checked by identity, so an equal but different instance in the old roster
		// does not count.
		for (Skill old : oldRoster) if (old == selected) inOldRoster = true;
		if (!inOldRoster) return fallback;
		for (Skill skill : newRoster)
			if (skill != null && skill.idTemplate == selected.idTemplate && skill.level > 0
					&& !skill.canCast() && skill.canAutoUse(level, true)) return skill;
		return fallback;
	}

	/**
	 * Copies the cooldown deadline from the first old skill with the same template onto the
	 * renewed one.
	 */
	public static void preserve(Skill[] old, Skill renewed) {
		if (old == null || renewed == null) return;
		for (Skill skill : old)
			if (skill != null && skill.idTemplate == renewed.idTemplate) { renewed.time = skill.time; return; }
	}
}
