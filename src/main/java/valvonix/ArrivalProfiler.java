/*
 * Per-thread state is a four-element array: [0] holds the current entity, or -1 when there is
 * none, and the other three hold decode, upload and rig totals in nanoseconds. Callers take a
 * start value from begin, call character, report each step with asset and close with finish.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

/** Per-thread timing of character loading, logged when a step is slow. */
public final class ArrivalProfiler {
    private static final ThreadLocal<long[]> state = new ThreadLocal<long[]>() {
        @Override
        protected long[] initialValue() {
            return new long[] {-1, 0, 0, 0};
        }
    };

    /**
     * Returns 0 when profiling is off, and a start of 0 makes asset and finish skip timing.
     */
    public static long begin() {
        return FrameProfiler.enabled ? System.nanoTime() : 0;
    }

    public static void character(int entity) {
        long[] s = state.get();
        s[0] = entity;
        s[3] = s[2] = s[1] = 0;
    }

    public static void asset(String part, long start) {
        if (start == 0) {
            return;
        }
        // Elapsed time is in nanoseconds. A single step of 2_000_000 ns (2 ms) or more is logged
        // at once, together with the totals so far.
        long elapsed = System.nanoTime() - start;
        long[] s = state.get();
        // When no character is current, the totals restart on every call, so a log reflects only
        // this step.
        if (s[0] == -1) {
            s[3] = s[2] = s[1] = 0;
        }
        if (part.equals("decode")) {
            s[1] += elapsed;
        } else if (part.startsWith("upload")) {
            s[2] += elapsed;
        } else if (part.equals("rig")) {
            s[3] += elapsed;
        }
        // Slow steps are logged right away.
        if (elapsed >= 2_000_000) {
            log(part, elapsed, s);
        }
    }

    public static void finish(long start) {
        long[] s = state.get();
        try {
            // A whole character is logged when it takes 4 ms or more. The finally block always
            // clears the entity, even if logging throws.
            if (start != 0 && System.nanoTime() - start >= 4_000_000) {
                log("character", System.nanoTime() - start, s);
            }
        } finally {
            s[0] = -1;
        }
    }

    private static void log(String part, long total, long[] s) {
        Gdx.app.log("Arrival", part + " entity=" + s[0]
                + " frame=" + Canvas.renderFrame
                + " thread=" + Thread.currentThread().getName()
                + " totalUs=" + total / 1000L
                + " decodeUs=" + s[1] / 1000L
                + " uploadUs=" + s[2] / 1000L
                + " rigUs=" + s[3] / 1000L);
    }

    private ArrivalProfiler() {
    }
}
