/*
 * Tests whether a target lies inside a box around the attack point, widened by the tolerance on
 * both axes, with edges included.
 */
package valvonix;

/** Inclusive rectangular range check with a tolerance on both axes. */
public final class CombatRange {
	private CombatRange() {}

	public static boolean contains(int attackX, int attackY, int targetX, int targetY,
			int halfWidth, int halfHeight, int tolerance) {
		// Any negative size or tolerance always gives false.
		if (halfWidth < 0 || halfHeight < 0 || tolerance < 0)
			return false;
		// Long arithmetic keeps differences and sums from overflowing int; attack 0, target 12,
		// halfWidth 10, tolerance 2 is inside.
		return Math.abs((long) targetX - attackX) <= (long) halfWidth + tolerance
				&& Math.abs((long) targetY - attackY) <= (long) halfHeight + tolerance;
	}

}
