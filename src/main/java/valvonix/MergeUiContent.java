/*
 * Parses merge dialog strings from a stream: a magic int, version byte 1, a family byte that must
 * be 15 or 19, then ten UTF strings in field order. A mismatch, a string over 1000 chars or
 * containing NUL, or any exception rewinds to the mark and returns the fallback, whose family 0
 * accepts every item.
 */
package valvonix;

import java.io.DataInputStream;

/** Versioned merge dialog text and the item family it applies to. */
public final class MergeUiContent {
	public static final int MAGIC = 0x414D5531; // AMU1
	public final int family;
	public final String title, splitTitle, instruction, progress, gain, limit;
	public final String confirm, splitConfirm, invalid, label;

	private MergeUiContent(int family, String[] values) {
		this.family = family;
		title = values[0]; splitTitle = values[1]; instruction = values[2];
		progress = values[3]; gain = values[4]; limit = values[5];
		confirm = values[6]; splitConfirm = values[7]; invalid = values[8]; label = values[9];
	}

	public static MergeUiContent fallback() {
		return new MergeUiContent(0, new String[]{"Ghép", "Tách", "", "", "", "",
				"Xác nhận ghép?", "Xác nhận tách?", "Vật phẩm không hợp lệ", "Ghép +{current}"});
	}

	public static MergeUiContent read(DataInputStream input) {
		try {
			if (input.available() < 6) return fallback();
			// The mark is set before the header so that every rejection can leave the stream where
			// it started.
			input.mark(25_000);
			if (input.readInt() != MAGIC || input.readUnsignedByte() != 1) { input.reset(); return fallback(); }
			int family = input.readUnsignedByte();
			if (family != 15 && family != 19) { input.reset(); return fallback(); }
			String[] values = new String[10];
			for (int i = 0; i < values.length; ++i) {
				values[i] = input.readUTF();
				if (values[i].length() > 1000 || values[i].indexOf('\0') >= 0) { input.reset(); return fallback(); }
			}
			return new MergeUiContent(family, values);
		} catch (Exception e) { try { input.reset(); } catch (Exception ignored) {} return fallback(); }
	}

	public boolean accepts(Item item) {
		// Family 15 accepts only template type 15, and family 19 accepts every type except 15.
		return item != null && (family == 0 || (item.getItemTemplate().type == 15) == (family == 15));
	}

	public String progress(int current) {
		// Example: with current 4, "{current}/{next}" becomes "4/5".
		return progress.replace("{current}", String.valueOf(current))
				.replace("{next}", String.valueOf(current + 1));
	}
}
