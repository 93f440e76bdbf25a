/*
 * Latches once the start delay, counted in 25 ms ticks, has passed since creation.
 */
package valvonix;

/** Tracks whether a skill visual's start delay has elapsed. */
final class SkillVisualStartGate {
	static final long TICK_NS = 25_000_000L;
	private final long created;
	private boolean expired;

	SkillVisualStartGate() {
		this(System.nanoTime());
	}

	SkillVisualStartGate(long created) {
		this.created = created;
	}

	/** The effective wait is the configured delay plus one tick. */
	boolean expired(long now, int configuredFrames, int millisPerFrame) {
		if (expired) return true;
		if (configuredFrames <= 0 || millisPerFrame <= 0) return false;
		// For example, 2 frames at 3 gives 7 ticks, which is 175 ms. Very large products clamp to
		// Long.MAX_VALUE.
		long delay = 1L + (long) configuredFrames * millisPerFrame;
		long delayNanos = delay > Long.MAX_VALUE / TICK_NS ? Long.MAX_VALUE : delay * TICK_NS;
		if (now - created >= delayNanos) expired = true;
		return expired;
	}
}
