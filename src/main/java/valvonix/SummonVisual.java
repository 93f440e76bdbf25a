/*
 * Tracks one owner's summon visual. Events arrive through apply, timing lives in a
 * SummonVisualClock, and draw renders the current animation and any queued projectile shots each
 * frame. A START that arrives before its binding metadata is held as a PendingStart; draw later
 * resolves it through resolvePending, and the clock then starts from the original receive time.
 * All state is tied to a session token and a map id, and a change in either, or the owner reaching
 * status 5, resets everything. Entry points are synchronized on the instance, so event delivery
 * and drawing see consistent fields.
 */
package valvonix;

import java.util.ArrayList;
import java.util.Iterator;

public final class SummonVisual {
    /**
     * Snapshot of a START received without metadata. receivedAt anchors the countdown, so the
     * summon's lifetime runs from arrival rather than from resolution.
     */
    private static final class PendingStart {
        final int bindingId;
        final int remaining;
        final long serial;
        final long receivedAt;

        PendingStart(SummonVisualEvent event, long receivedAt) {
            bindingId = event.bindingId;
            remaining = event.remainingMillis;
            serial = event.serial;
            this.receivedAt = receivedAt;
        }
    }

    /**
     * One TARGET_ATTACK projectile. config and bullet stay null until drawShots can resolve a
     * projectile config, so a shot may wait across frames. flip is true when the owner stands to
     * the right of the target.
     */
    private static final class Shot {
        final Object actor = new Object();
        final SummonVisualEvent event;
        final long received;
        final int x;
        final int y;
        final boolean flip;
        SummonProjectile.Config config;
        SummonLegacyBullet bullet;

        Shot(SummonVisualEvent event, long received, int x, int y, boolean flip) {
            this.event = event;
            this.received = received;
            this.x = x;
            this.y = y;
            this.flip = flip;
        }
    }

    private final SummonVisualClock clock = new SummonVisualClock();
    private final ArrayList<Shot> shots = new ArrayList<Shot>();
    private SpineVisualConfig.Binding binding;
    private PendingStart pending;
    /**
     * Highest START serial accepted, shared by the immediate and pending START paths so an older
     * or replayed START is refused. The value -1 lets serial 0 through.
     */
    private long latestSerial = -1L;
    private boolean firstDraw;
    private Object sessionToken;
    private int map;
    private int x;
    private int y;
    /**
     * Millisecond time of the last observed owner position change. 0 means no movement has been
     * seen since the last start.
     */
    private long movedAt;

    /**
     * Tokens are compared by reference, so a new token from SummonVisualSessions always forces a
     * reset. A map change forces one only while a token is held. reset clears sessionToken, which
     * is why the token and map are recorded again afterwards.
     */
    private void scope(int mapId) {
        Object current = SummonVisualSessions.current();
        if (sessionToken != current || (sessionToken != null && map != mapId)) {
            reset();
            sessionToken = current;
            map = mapId;
        }
    }

    /**
     * The serial must be newer than any accepted START, and the clock applies its own range
     * checks. The first phase is "summon" only if the binding has that animation, otherwise
     * "idle". On success any pending start and queued shots are dropped.
     */
    public synchronized boolean start(SpineVisualConfig.Binding metadata, long serial,
            int remaining, long now, int mapId, int ownerX, int ownerY) {
        if (metadata == null || !"summon".equals(metadata.kind)) return false;
        scope(mapId);
        if (serial <= latestSerial || !clock.start(serial, remaining, now,
                metadata.animations.containsKey("summon"))) return false;
        latestSerial = serial;
        pending = null;
        firstDraw = false;
        Utils.println("Summon START accepted: binding=" + metadata.objectId + " serial=" + serial);
        shots.clear();
        binding = metadata;
        x = ownerX;
        y = ownerY;
        movedAt = 0L;
        return true;
    }

    /**
     * Refused while a START is pending, because the clock has not been started for that serial
     * yet.
     */
    public synchronized boolean attack(long serial, int sequence, long now) {
        return pending == null && clock.attack(serial, sequence, now);
    }

    public synchronized boolean stop(long serial, long now) {
        if (pending != null) {
            // A STOP that matches the pending serial cancels it without touching the clock. A time
            // earlier than receipt is refused.
            if (serial != pending.serial || now < pending.receivedAt) return false;
            pending = null;
            Utils.println("Summon START pending stopped: serial=" + serial);
            return true;
        }
        return clock.stop(serial, now);
    }

    /**
     * A START with metadata must match the event's binding id and then goes through start. Without
     * metadata it is validated and stored as pending. Every other action needs an accepted or
     * pending START.
     */
    public synchronized boolean apply(SummonVisualEvent event, SpineVisualConfig.Binding metadata,
            long now, int mapId, int ownerX, int ownerY) {
        if (event == null) return false;
        scope(mapId);
        if (event.action == SummonVisualEvent.START) {
            if (metadata != null) {
                if (metadata.objectId != event.bindingId) return false;
                return start(metadata, event.serial, event.remainingMillis, now, mapId,
                        ownerX, ownerY);
            }
            // Mirrors the checks in SummonVisualClock.start so that a pending start can later
            // succeed in the clock. The last term keeps now + remaining from overflowing.
            if (event.serial <= latestSerial || event.serial < 0L || event.remainingMillis < 1
                    || event.remainingMillis > 600000 || now < 0L
                    || now > Long.MAX_VALUE - event.remainingMillis) return false;
            latestSerial = event.serial;
            pending = new PendingStart(event, now);
            firstDraw = false;
            binding = null;
            clock.reset();
            shots.clear();
            x = ownerX;
            y = ownerY;
            movedAt = 0L;
            Utils.println("Summon START pending metadata: binding=" + event.bindingId
                    + " serial=" + event.serial);
            return true;
        }
        if (binding == null && pending == null) return false;
        if (event.action == SummonVisualEvent.ATTACK
                || event.action == SummonVisualEvent.TARGET_ATTACK) {
            if (!attack(event.serial, event.sequence, now)) return false;
            if (event.action == SummonVisualEvent.TARGET_ATTACK) {
                // Keeps at most 16 shots by dropping the oldest first.
                if (shots.size() >= 16) shots.remove(0);
                shots.add(new Shot(event, now, ownerX, ownerY, ownerX > event.targetX));
            }
            return true;
        }
        // Any remaining action is handled as STOP; SummonVisualEvent.read produces only four
        // actions.
        boolean stopped = stop(event.serial, now);
        if (stopped) shots.clear();
        return stopped;
    }

    /**
     * The clock starts at receivedAt with the full remaining time, so waiting counts against the
     * lifetime. For example, received at 1000 with 5000 remaining and resolved at 3000, the summon
     * still ends at 6000. A call at 6000 or later drops the pending start instead.
     */
    synchronized boolean resolvePending(SpineVisualConfig.Binding metadata, long now, int mapId) {
        if (sessionToken != SummonVisualSessions.current() || map != mapId) {
            reset();
            return false;
        }
        if (pending == null) return false;
        PendingStart start = pending;
        if (now < start.receivedAt) return false;
        if (now >= start.receivedAt + start.remaining) {
            pending = null;
            Utils.println("Summon START pending expired: serial=" + start.serial);
            return false;
        }
        if (metadata == null || !"summon".equals(metadata.kind)
                || metadata.objectId != start.bindingId) return false;
        if (!clock.start(start.serial, start.remaining, start.receivedAt,
                metadata.animations.containsKey("summon"))) return false;
        binding = metadata;
        pending = null;
        Utils.println("Summon START metadata ready: binding=" + start.bindingId
                + " serial=" + start.serial);
        return true;
    }

    public synchronized boolean draw(Graphics g, Char owner) {
        long now = System.nanoTime() / 1000000L;
        short mapId = GameSrc.gI().mapID;
        if (sessionToken != SummonVisualSessions.current() || map != mapId
                || owner.status == 5) {
            reset();
            return false;
        }
        if (pending != null) {
            resolvePending(SpineVisualState.get("summon", pending.bindingId), now, mapId);
        }
        if (binding == null) return false;
        SpineVisualConfig.Binding current = SpineVisualState.get("summon", binding.objectId);
        // A newer config revision is adopted only when asset, revision, path and animations are
        // unchanged, so tuning can change without switching rigs.
        if (current != null && current.configRevision > binding.configRevision
                && current.assetId.equals(binding.assetId)
                && current.revision.equals(binding.revision)
                && current.path.equals(binding.path)
                && current.animations.equals(binding.animations)) binding = current;
        binding = SummonVisualJson.resolve(binding);
        SummonProjectile.Config projectile = SummonProjectile.resolve(binding);
        if (projectile != null) SpineVisualRenderer.duration(projectile.rig, "loop");
        // Counts as moving while the last position change is under 120 ms old. A move at 1000
        // counts as moving at 1100 but not at 1120.
        if (x != owner.cx || y != owner.cy) movedAt = now;
        x = owner.cx;
        y = owner.cy;
        boolean moving = movedAt > 0L && now - movedAt < 120L;
        drawShots(g, now);
        String name = clock.phase(now, moving);
        // A null phase means the death phase has played out or time ran backwards, and pending
        // shots are discarded.
        if (name == null) {
            shots.clear();
            return false;
        }
        // A negative duration is treated as the animation being unavailable for this frame.
        float duration = SpineVisualRenderer.duration(binding, name);
        if (duration < 0F) return false;
        String animation = clock.sample(now, moving, duration, binding.speed);
        if (animation == null) return false;
        boolean drawn = SpineVisualRenderer.draw(g, this, binding, animation,
                clock.seconds(now), clock.loop(), owner.cx, owner.cy, owner.isFacingLeft());
        if (drawn && !firstDraw) {
            firstDraw = true;
            Utils.println("Summon first draw: binding=" + binding.objectId + " serial="
                    + latestSerial);
        }
        return drawn;
    }

    /**
     * Drops shots older than 15 s. A shot whose config cannot be resolved stays queued and is
     * retried next frame. A shot is removed once drawBullet returns false. The iterator's remove
     * lets the list shrink while it is being walked.
     */
    private void drawShots(Graphics g, long now) {
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            if (now - s.received > 15000L) {
                it.remove();
                continue;
            }
            if (s.config == null) {
                s.config = SummonProjectile.resolve(binding);
                if (s.config == null) continue;
                s.bullet = new SummonLegacyBullet(s.config, s.x, s.y,
                        s.event.targetX, s.event.targetY, s.received, s.flip);
            }
            if (!s.bullet.drawBullet(g, now)) it.remove();
        }
    }

    /**
     * True only while a binding is set, the character is present and not at status 5, the session
     * and map match, and the clock is active.
     */
    public synchronized boolean hidesOwnerTitle(Char character) {
        return binding != null && character != null && character.status != 5
                && sessionToken == SummonVisualSessions.current()
                && map == GameSrc.gI().mapID && clock.active(System.nanoTime() / 1000000L);
    }

    /**
     * map is left as it is. With sessionToken null, draw keeps resetting and returning false until
     * start or apply calls scope again.
     */
    public synchronized void reset() {
        binding = null;
        pending = null;
        latestSerial = -1L;
        firstDraw = false;
        sessionToken = null;
        clock.reset();
        movedAt = 0L;
        shots.clear();
    }
}
