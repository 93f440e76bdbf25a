/*
 * Callers bracket each decode with begin and end. begin clears the spent total whenever the libGDX
 * frame id changes, and it returns 0 once this frame has used its budget; end adds the measured
 * cost.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

/**
 * Caps how much synchronous map decode a render frame may perform, so loading
 * many maps spreads over several frames instead of one long stall. Steps of
 * 12ms or more are logged.
 */
final class MapLoadBudget {
	private static final long BUDGET_NS = 1_000_000L; // ~1ms per frame
	private static long frame = -1;
	private static long spent;

	/** Clock stamp for one map decode, or 0 when over budget this frame. */
	static long begin() {
		long frameId = com.badlogic.gdx.Gdx.graphics.getFrameId();
		if (frameId != frame) { frame = frameId; spent = 0; }
		return spent >= BUDGET_NS ? 0 : System.nanoTime();
	}

	static void end(long start) {
		// A zero stamp means no decode was timed, so nothing is added.
		if (start == 0) return;
		long cost = System.nanoTime() - start;
		spent += cost;
		if (cost >= 12_000_000L)
			com.badlogic.gdx.Gdx.app.log("MapBudget", "stepMs=" + (cost / 1_000_000));
	}

	private MapLoadBudget() {}
}
