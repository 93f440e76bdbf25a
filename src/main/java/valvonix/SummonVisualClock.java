/*
 * A state machine for one summon's animation phase. start sets the lifetime window and the first
 * phase, and attack and stop switch to "attack" and "death". phase and sample run once per frame:
 * they expire the summon at endsAt and return one-shot phases to "idle" or "move" once their
 * animation length has passed. lastNow keeps time non-decreasing, so any call with an earlier now
 * is refused. phaseAt marks the start of the current phase and feeds seconds. A null phase means
 * not started or finished.
 */
package valvonix;

public final class SummonVisualClock {
    private long serial = -1L;
    private long endsAt;
    private long phaseAt;
    private long lastNow;
    private int sequence;
    private String phase;
    private boolean stopped;
    private boolean moving;

    public synchronized boolean start(long serial, int remaining, long now, boolean hasSummon) {
        if (serial < 0L || serial <= this.serial || remaining < 1 || remaining > 600000
                || now < 0L || now > Long.MAX_VALUE - remaining) return false;
        this.serial = serial;
        endsAt = now + remaining;
        lastNow = now;
        phaseAt = now;
        sequence = 0;
        stopped = false;
        moving = false;
        phase = hasSummon ? "summon" : "idle";
        return true;
    }

    public synchronized boolean attack(long serial, int sequence, long now) {
        // Sequence numbers must rise strictly within a serial, so duplicate and reordered attacks
        // are dropped. Attacks after endsAt or after a stop are refused.
        if (serial != this.serial || sequence <= this.sequence || phase == null
                || stopped || now < lastNow || now >= endsAt) return false;
        this.sequence = sequence;
        phase = "attack";
        lastNow = now;
        phaseAt = now;
        return true;
    }

    public synchronized boolean stop(long serial, long now) {
        if (serial != this.serial || phase == null || stopped || now < lastNow) return false;
        stopped = true;
        phase = "death";
        lastNow = now;
        phaseAt = now;
        return true;
    }

    public synchronized String phase(long now, boolean moving) {
        if (phase == null || now < lastNow) return null;
        lastNow = now;
        // On expiry phaseAt is set to endsAt rather than now, so death is timed from the real end.
        // With endsAt 5000 and the next frame at 5300, seconds reports 0.3 s into death.
        if (!stopped && now >= endsAt) {
            stopped = true;
            phase = "death";
            phaseAt = endsAt;
        }
        // The idle and move phases follow the moving flag, and phaseAt restarts only when that
        // flag changes.
        if ("idle".equals(phase) || "move".equals(phase)) {
            if (this.moving != moving) {
                phaseAt = now;
                this.moving = moving;
            }
            phase = moving ? "move" : "idle";
        }
        return phase;
    }

    public synchronized String sample(long now, boolean moving, float lastSecond, float speed) {
        String current = phase(now, moving);
        if (current == null) return null;
        if ("idle".equals(current) || "move".equals(current)) return current;
        if (Float.isNaN(lastSecond) || Float.isInfinite(lastSecond) || lastSecond <= 0F
                || Float.isNaN(speed) || Float.isInfinite(speed) || speed <= 0F) {
            return null;
        }
        // Elapsed time is scaled by speed. With phaseAt 1000, now 1500 and speed 2, this gives 1.0
        // s, so a 1.0 s attack returns to idle or move. A finished death sets phase to null, which
        // ends the summon. An invalid length or speed returns null without changing any state.
        if ((now - phaseAt) / 1000.0D * speed >= lastSecond) {
            if (stopped) {
                phase = null;
                return null;
            }
            this.moving = moving;
            phase = moving ? "move" : "idle";
            phaseAt = now;
        }
        return phase;
    }

    public synchronized float seconds(long now) {
        // Unscaled elapsed seconds in the current phase, clamped to 0 before phaseAt.
        return now < phaseAt ? 0F : (now - phaseAt) / 1000F;
    }

    public synchronized boolean loop() {
        return "idle".equals(phase) || "move".equals(phase);
    }

    public synchronized boolean active(long now) {
        return phase != null && !stopped && now >= 0L && now < endsAt;
    }

    public synchronized long serial() {
        return serial;
    }

    public synchronized void reset() {
        serial = -1L;
        lastNow = 0L;
        phaseAt = 0L;
        endsAt = 0L;
        sequence = 0;
        phase = null;
        moving = false;
        stopped = false;
    }
}
