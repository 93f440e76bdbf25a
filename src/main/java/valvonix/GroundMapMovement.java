/*
 * Moves characters over the GroundPlane of GroundMapPolicy while that policy is active. A
 * per-character State, held in a synchronized weak map, keeps the exact double position, the last
 * integer position written back and an asynchronous route. keys drives the local player directly,
 * one step per logic tick. step follows clicked targets along routes from GroundRouteWorker,
 * advancing by speed times clamped elapsed time. Both commit positions through apply, which
 * accepts a point only when it is valid and the segment to it is clear.
 */
package valvonix;

import com.privirio.ground.GroundPlane;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public final class GroundMapMovement {

    /**
     * Rebuilt whenever the map epoch or revision changes, or when the character's integer position
     * no longer matches sentX and sentY, for example after a position set elsewhere.
     */
    private static final class State {

        String revision;
        int epoch;
        /**
         * Starts at Integer.MIN_VALUE so the first tick never matches.
         */
        int keyboardTick = Integer.MIN_VALUE;
        double x;
        double y;
        int sentX;
        int sentY;
        long last;
        PointMove target;
        List<GroundPlane.Point> path;
        Future<List<GroundPlane.Point>> pending;
        int index;
    }

    /**
     * Weak keys let a discarded character's State be collected.
     */
    private static final Map<Char, State> states =
            Collections.synchronizedMap(new WeakHashMap<Char, State>());

    private GroundMapMovement() {
    }

    public static boolean active() {
        return GroundMapPolicy.active();
    }

    private static boolean blocked(Char c) {
        if (c.hp <= 0 || c.status == 4 || c.status == 5) {
            return true;
        }
        for (Effect effect : (Vector<Effect>) c.vEffect) {
            if (effect.id == 12 || effect.id == 36 || effect.id == 38 || effect.id == 75) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when inactive. Otherwise it consumes the click and ignores blocked
     * characters, invalid tiles and repeats of the current target. A repeat would otherwise create
     * a new PointMove, and step compares targets by identity, so the route would restart.
     */
    public static boolean target(Char c, int x, int y) {
        if (!active()) {
            return false;
        }
        if (blocked(c)) {
            return true;
        }
        if (!GroundMapPolicy.plane().valid(x, y)) {
            return true;
        }
        if (c.pointMove != null && c.pointMove.cx == x && c.pointMove.cy == y) {
            return true;
        }
        c.pointMove = new PointMove((short) x, (short) y, c.speedMove);
        c.vPointMove.clear();
        c.status = 2;
        return true;
    }

    /**
     * Sector k covers angles from 45k−22 up to but not including 45k+23. Example: −30 becomes 330,
     * then (330+22)/45 = 7; 338 gives 8, which wraps to 0.
     */
    static int padOctant(int angle) {
        int sector = ((angle % 360 + 360) % 360 + 22) / 45;
        return sector % 8;
    }

    /**
     * Counts as held only while pressed and while the knob sits off the pad's centre.
     */
    static boolean padHeld(GameSrc g) {
        return g.joystick != null && g.joystick.knob != null && g.joystick.pressed()
                && (g.joystick.knob.cx != g.joystick.originX + g.joystick.width / 2
                || g.joystick.knob.cy != g.joystick.originY + g.joystick.height / 2);
    }

    private static final int[] PAD_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] PAD_Y = {0, -1, -1, -1, 0, 1, 1, 1};

    public static boolean keys(GameSrc g) {
        if (!active()) {
            return false;
        }
        Char c = Char.gI();
        // Keys 6 and 4 give +x and −x, and 8 and 2 give +y and −y. Opposing keys cancel. The pad
        // is read only when no key direction is set.
        int x = (g.keyboard.held[6] ? 1 : 0) - (g.keyboard.held[4] ? 1 : 0);
        int y = (g.keyboard.held[8] ? 1 : 0) - (g.keyboard.held[2] ? 1 : 0);
        if (x == 0 && y == 0 && padHeld(g)) {
            int octant = padOctant(g.joystick.knob.angle);
            x = PAD_X[octant];
            y = PAD_Y[octant];
        }
        // Releasing input ends walking only when no clicked target is pending.
        if (x == 0 && y == 0) {
            if (c.pointMove == null && c.status == 2) {
                c.status = 0;
            }
            return true;
        }
        if (blocked(c)) {
            return true;
        }
        // Keyboard input overrides any clicked route and cancels a route still being computed.
        c.pointMove = null;
        c.vPointMove.clear();
        c.status = 2;
        State s = state(c);
        s.target = null;
        s.path = null;
        if (s.pending != null) {
            s.pending.cancel(true);
        }
        s.pending = null;
        // Moves at most once per logic tick, however often keys is called in that tick.
        if (s.keyboardTick == DataCenter.gI().gameTick) {
            // Once per logic tick.
            return true;
        }
        s.keyboardTick = DataCenter.gI().gameTick;
        s.last = System.nanoTime();
        double base = speed(c);
        // Vertical speed is base·135/220, about 0.614× horizontal. For example, base 80 gives
        // about 49.1.
        GroundPlane.Point next = GroundMapPolicy.plane().move(
                s.x, s.y, x, y, 0.025 / PerformanceSettings.speed(), base, base * 135.0 / 220.0);
        apply(c, s, next);
        return true;
    }

    private static double speed(Char c) {
        // A non-negative wire value is in hundredths of a tile, so 150 means 1.5 tiles and 60
        // units per second. Negative speeds clamp to 0.
        double tiles = c.movementSpeedWire() >= 0 ? c.movementSpeedWire() / 100.0 : c.speedMove;
        return Math.max(0.0, tiles) * 40.0;
    }

    private static State state(Char c) {
        String revision = RemoteMapRuntime.revision(GameSrc.gI().mapID);
        State s = states.get(c);
        if (s == null || s.epoch != DataCenter.mapEpoch || !revision.equals(s.revision)
                || s.sentX != c.cx || s.sentY != c.cy) {
            if (s != null && s.pending != null) {
                s.pending.cancel(true);
            }
            s = new State();
            s.revision = revision;
            s.epoch = DataCenter.mapEpoch;
            s.x = c.cx;
            s.y = c.cy;
            s.sentX = c.cx;
            s.sentY = c.cy;
            s.last = System.nanoTime();
            states.put(c, s);
        }
        return s;
    }

    private static double elapsed(State s) {
        long now = System.nanoTime();
        // Clamped to between 0 and 0.05 s, so a 200 ms stall still moves only 0.05 s worth.
        double delta = Math.max(0.0, Math.min(0.05, (now - s.last) / 1000000000.0));
        s.last = now;
        return delta;
    }

    /**
     * Rounds the point and rejects it if the tile is invalid or the segment from the current
     * integer position is blocked, leaving State unchanged. Facing changes only on horizontal
     * movement: 2 for right, 3 for left.
     */
    private static void apply(Char c, State s, GroundPlane.Point next) {
        int nx = (int) Math.round(next.x);
        int ny = (int) Math.round(next.y);
        GroundPlane p = GroundMapPolicy.plane();
        if (!p.valid(nx, ny) || !p.clear(c.cx, c.cy, nx, ny)) {
            return;
        }
        short oldX = c.cx;
        short oldY = c.cy;
        s.x = next.x;
        s.y = next.y;
        c.cx = (short) nx;
        c.cy = (short) ny;
        s.sentX = nx;
        s.sentY = ny;
        c.lastX = c.cx;
        c.lastY = c.cy;
        if (c.cx != oldX) {
            c.faceDir = c.cx > oldX ? (byte) 2 : (byte) 3;
            c.dir = c.faceDir;
        }
        c.walking = c.cx != oldX || c.cy != oldY ? (byte) 1 : (byte) 0;
        c.animStep = 0;
        c.updateFrame();
        if (c.isMe()) {
            SessionMove.update(true);
        }
    }

    /**
     * Always returns false. While the local player holds a key or the pad, keys drives movement
     * and this method does nothing. Time is consumed even while blocked, so there is no catch-up
     * afterwards.
     */
    public static boolean step(Char c) {
        if (!active()) {
            return false;
        }
        if (c.isMe()) {
            GameSrc g = GameSrc.gI();
            if (g.keyboard.held[2] || g.keyboard.held[8] || g.keyboard.held[4] || g.keyboard.held[6] || padHeld(g)) {
                return false;
            }
        }
        State s = state(c);
        double delta = elapsed(s);
        if (blocked(c)) {
            c.pointMove = null;
            c.vPointMove.clear();
            s.path = null;
            if (s.pending != null) {
                s.pending.cancel(true);
            }
            s.pending = null;
            return false;
        }
        if (c.pointMove == null && !c.vPointMove.isEmpty()) {
            c.pointMove = (PointMove) c.vPointMove.remove(0);
        }
        if (c.pointMove == null) {
            s.target = null;
            s.path = null;
            if (s.pending != null) {
                s.pending.cancel(true);
            }
            s.pending = null;
            c.status = 0;
            c.walking = 0;
            return false;
        }
        GroundPlane p = GroundMapPolicy.plane();
        // Compared by identity, so any new PointMove discards the old route and index.
        if (s.target != c.pointMove) {
            if (s.pending != null) {
                s.pending.cancel(true);
            }
            s.pending = null;
            s.target = c.pointMove;
            s.path = null;
            s.index = 0;
        }
        // Returns each frame until the route is done. After a cancellation, pending is cleared and
        // the next call submits again; any other failure drops the target.
        if (s.path == null) {
            if (s.pending == null) {
                s.pending = GroundRouteWorker.submit(
                        p, s.x, s.y, c.pointMove.cx, c.pointMove.cy);
            }
            if (s.pending == null || !s.pending.isDone()) {
                return false;
            }
            try {
                s.path = s.pending.get();
            } catch (CancellationException ignored) {
                return false;
            } catch (Exception ignored) {
                c.pointMove = null;
                c.status = 0;
                return false;
            } finally {
                s.pending = null;
            }
            // No movement happens on the frame the route arrives.
            delta = 0.0;
        }
        if (s.path == null) {
            c.pointMove = null;
            c.status = 0;
            return false;
        }
        double remaining = speed(c) * delta;
        GroundPlane.Point cur = new GroundPlane.Point(s.x, s.y);
        while (remaining > 0 && s.index < s.path.size()) {
            GroundPlane.Point wp = s.path.get(s.index);
            // Vertical distance is weighted by 220/135 to match the slower vertical speed.
            // Example: a waypoint 27 units straight down is about 44 away, so 20 units of budget
            // gives f ≈ 0.455 and a move of about 12.3.
            double d = Math.hypot(wp.x - cur.x, (wp.y - cur.y) * 220.0 / 135.0);
            // Waypoints closer than 0.01 are passed without spending any distance.
            if (d < 0.01) {
                cur = wp;
                s.index++;
                continue;
            }
            double f = Math.min(1.0, remaining / d);
            GroundPlane.Point partial = new GroundPlane.Point(
                    cur.x + (wp.x - cur.x) * f,
                    cur.y + (wp.y - cur.y) * f);
            // Clearance is rechecked on every partial move. When it fails, the route and target
            // are dropped, and apply still moves to the last clear point.
            if (!p.clear(cur.x, cur.y, partial.x, partial.y)) {
                s.path = null;
                c.pointMove = null;
                break;
            }
            cur = partial;
            if (f >= 1.0) {
                remaining = Math.max(0.0, remaining - d);
                s.index++;
            } else {
                remaining = 0;
            }
        }
        apply(c, s, cur);
        // On arrival, status becomes 3 when an action target is waiting and 0 otherwise.
        if (s.path != null && s.index >= s.path.size()) {
            c.pointMove = null;
            s.target = null;
            s.path = null;
            c.status = c.actionTarget == null ? (byte) 0 : (byte) 3;
        }
        return false;
    }

    /**
     * Resets animStep on every call and turns status 7 into idle with no target. Only statuses 0
     * and 2 get their frame set here, and other statuses return false.
     */
    public static boolean animate(Char c) {
        if (!active()) {
            return false;
        }
        c.animStep = 0;
        if (c.status == 7) {
            c.status = 0;
            c.pointMove = null;
        }
        if (c.status != 0 && c.status != 2) {
            return false;
        }
        c.walking = c.status == 2 ? (byte) 1 : (byte) 0;
        c.updateFrame();
        return true;
    }
}
