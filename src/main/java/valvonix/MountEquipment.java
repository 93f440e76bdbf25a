/*
 * Locates the mount item in a character's body-item array. The mount slot is index 19, and the
 * array is padded to 20 entries when it is shorter.
 */
package valvonix;

import java.util.Arrays;

public final class MountEquipment {
	public static final int TYPE = 19;
	public static final int BODY_SIZE = 20;

	private MountEquipment() {
	}

	public static Item slot(Item[] body) {
		// Arrays too short to reach the mount slot yield null instead of throwing.
		return body != null && body.length > TYPE ? body[TYPE] : null;
	}

	public static Item[] ensureCapacity(Item[] body) {
		if (body == null)
			return new Item[BODY_SIZE];
		// Longer arrays are returned as they are; shorter ones are copied with null padding.
		return body.length < BODY_SIZE ? Arrays.copyOf(body, BODY_SIZE) : body;
	}

	public static boolean contains(int itemId) {
		// Four fixed item ids count as mounts alongside catalog entries.
		return itemId == 789 || itemId == 812 || itemId == 855 || itemId == 880 || MountCatalog.contains(itemId);
	}

	/**
	 * Return the locally equipped mount without mutating protocol state.
	 * Falls back to a mount item worn in body slot 16 when the mount slot is empty.
	 */
	public static Item equipped(Char character) {
		if (character == null || character.arrItemBody == null)
			return null;
		if (character.arrItemBody.length > TYPE && character.arrItemBody[TYPE] != null)
			return character.arrItemBody[TYPE];
		Item feet = character.arrItemBody.length > 16 ? character.arrItemBody[16] : null;
		// Slot 16 also accepts item 1072, which contains alone does not recognise.
		return feet != null && (contains(feet.id) || feet.id == 1072 || MountCatalog.contains(feet.id))
				? feet : null;
	}
}
