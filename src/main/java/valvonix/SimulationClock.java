/*
 * Converts timestamps into a count of fixed simulation steps plus an interpolation fraction. Each
 * advance adds clamped elapsed time to an accumulator, removes as many whole steps as fit and
 * keeps the remainder, which alpha reports as a fraction of the last step length.
 */
package valvonix;

/**
 * Accumulates elapsed time into fixed gameplay steps.
 *
 * <p>The base step is 25 ms (40Hz), scaled by the performance speed setting.
 * Elapsed time per call is clamped to at most 50 ms.</p>
 */
public final class SimulationClock {
    private static final long BASE_STEP = 25_000_000L;

    private long previous = Long.MIN_VALUE;
    private long accumulator;
    private long lastStep = BASE_STEP;

    /** Returns the number of fixed gameplay steps due at {@code nanos}. */
    public int advance(long nanos) {
        return advance(nanos, PerformanceSettings.speed());
    }

    int advance(long nanos, float speed) {
        // The first call after construction or reset only records the time and grants one step.
        if (previous == Long.MIN_VALUE) {
            previous = nanos;
            return 1;
        }
        // A clock that goes backwards counts as 0 and gaps above 50 ms are cut to 50 ms, so at
        // speed 1 one call yields at most 2 steps.
        long elapsed = Math.max(0L, Math.min(50_000_000L, nanos - previous));
        previous = nanos;
        accumulator += elapsed;
        // At speed 2 the step is 12.5 ms; a 30 ms gap then gives 2 steps with 5 ms left over and
        // alpha 0.4.
        long step = Math.round(BASE_STEP / (double) speed);
        if (step <= 0L) step = 1L;
        lastStep = step;
        int iterations = (int) (accumulator / step);
        accumulator %= step;
        return iterations;
    }

    /** Fractional progress to the next gameplay tick. */
    public float alpha() {
        return accumulator / (float) lastStep;
    }

    /**
     * lastStep is kept, so alpha stays defined before the next advance.
     */
    public void reset() {
        previous = Long.MIN_VALUE;
        accumulator = 0L;
    }
}
