/*
 * Computes a projectile's position and animation time for a straight flight that starts
 * delayMillis after launch and lasts flightMillis. The constructor rejects non-finite points and
 * out-of-range timings, so the time window is never empty.
 */
package valvonix;

/** Linear flight between two points over a delayed time window. */
public final class SummonProjectileFlight {
    public final float fromX;
    public final float fromY;
    public final float toX;
    public final float toY;
    public final long launchAt;
    public final long endAt;

    public SummonProjectileFlight(float fromX, float fromY, float toX, float toY,
                                  long launchedAt, int delayMillis, int flightMillis) {
        if (!finite(fromX) || !finite(fromY) || !finite(toX) || !finite(toY)
                || launchedAt < 0 || delayMillis < 0 || delayMillis > 5000
                || flightMillis < 1 || flightMillis > 10000
                || launchedAt > Long.MAX_VALUE - delayMillis - flightMillis) {
            // The last check keeps launchedAt plus delay plus flight from overflowing a long.
            throw new IllegalArgumentException("Projectile flight");
        }
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.launchAt = launchedAt + delayMillis;
        this.endAt = launchAt + flightMillis;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public boolean visible(long now) {
        return now >= launchAt && now < endAt;
    }

    public float progress(long now) {
        // Example: launched at 1000 with delay 200 and flight 500, the window is 1200..1700. At
        // 1450 progress is 0.5, and times outside the window clamp to 0 or 1.
        return Math.max(0f, Math.min(1f, (now - launchAt) / (float) (endAt - launchAt)));
    }

    public float x(long now) {
        return fromX + (toX - fromX) * progress(now);
    }

    public float y(long now) {
        return fromY + (toY - fromY) * progress(now);
    }

    public float seconds(long now) {
        // Zero before launch, then seconds elapsed since launchAt, and not capped at endAt.
        return Math.max(0L, now - launchAt) / 1000f;
    }
}
