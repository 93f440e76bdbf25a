/*
 * Finds approach routes from a character to a mob target on the ground plane. poll() does this in
 * the background through GroundRouteWorker, and find() does it on the calling thread. poll() keeps
 * one Request per character, recording the inputs it was submitted with. It cancels that request
 * when those inputs drift, and hands back a finished result once. Both paths go through convert(),
 * which rounds the raw points, rejects any segment that fails wireClear, and cuts the route where
 * the target becomes attackable.
 */
package valvonix;

import com.privirio.ground.GroundPlane;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

/**
 * Runs training approach routes on the shared route worker, keeping one pending request per
 * character until its inputs drift too far.
 */
final class GroundTrainingRoute {
    /**
     * Weak keys mean a stored request does not keep its Char reachable.
     */
    private static final Map<Char, Request> requests = new WeakHashMap<>();

    private GroundTrainingRoute() {}

    private static final class Request {
        GroundPlane plane;
        Mob target;
        int sx;
        int sy;
        int tx;
        int ty;
        int rx;
        int ry;
        int epoch;
        Future<List<GroundPlane.Point>> future;
    }

    static boolean pending(Char ch) {
        Request request = requests.get(ch);
        return request != null && request.future != null && !request.future.isDone();
    }

    static void cancel(Char ch) {
        Request old = requests.remove(ch);
        if (old != null && old.future != null) old.future.cancel(true);
    }

    /** Returns null until a result exists, then consumes and validates it exactly once. */
    static TreoRoutes.Route poll(Char ch, Mob target, Skill skill) {
        GroundPlane plane = GroundMapPolicy.plane();
        Request request = requests.get(ch);
        // For example, a request made at sx 100 is dropped once ch.cx reaches 113. The target may
        // move up to 36 horizontally or 18 vertically. Any change of plane instance, epoch, target
        // or skill range also resets the request.
        if (request != null && (request.plane != plane || request.epoch != DataCenter.dataEpoch ||
                request.target != target ||
                Math.abs(ch.cx - request.sx) > 12 || Math.abs(ch.cy - request.sy) > 12 ||
                Math.abs(target.cx - request.tx) > 36 ||
                Math.abs(target.cy - request.ty) > 18 ||
                request.rx != skill.rangeNgang || request.ry != skill.rangeDoc)) {
            cancel(ch);
            request = null;
        }
        if (request == null) {
            request = new Request();
            request.plane = plane;
            request.target = target;
            request.sx = ch.cx;
            request.sy = ch.cy;
            request.tx = target.cx;
            request.ty = target.cy;
            request.rx = skill.rangeNgang;
            request.ry = skill.rangeDoc;
            request.epoch = DataCenter.dataEpoch;
            request.future = GroundRouteWorker.submit(plane, request.sx, request.sy,
                request.tx, request.ty);
            // A busy worker returns null and nothing is stored, so the next poll submits again.
            if (request.future == null) return null;
            requests.put(ch, request);
        }
        if (!request.future.isDone()) return null;
        // The request is removed before get, so each result is consumed once, and a failed or
        // cancelled search yields null. The route is converted against the current positions, not
        // those the search started from.
        requests.remove(ch);
        try {
            return convert(plane, request.future.get(), ch.cx, ch.cy, target.cx, target.cy, skill);
        } catch (Exception failed) {
            return null;
        }
    }

    /** Finds a route synchronously on the calling thread. */
    static TreoRoutes.Route find(Char ch, Mob target, Skill skill) {
        GroundPlane plane = GroundMapPolicy.plane();
        return convert(plane, plane.path(new GroundPlane.Point(ch.cx, ch.cy),
            new GroundPlane.Point(target.cx, target.cy)),
            ch.cx, ch.cy, target.cx, target.cy, skill);
    }

    private static TreoRoutes.Route convert(GroundPlane plane,
            List<GroundPlane.Point> raw, int sx, int sy, int tx, int ty, Skill skill) {
        if (raw == null) return null;
        List<TreoRoutes.Point> nodes = new ArrayList<>();
        int length = 0;
        int cx = sx;
        int cy = sy;
        for (GroundPlane.Point point : raw) {
            int x = (int) Math.round(point.x);
            int y = (int) Math.round(point.y);
            // One blocked segment, measured from the start or from the previous rounded point,
            // discards the whole route.
            if (!plane.wireClear(cx, cy, x, y)) return null;
            // Each segment adds its length rounded up: (0,0) to (3,4) adds 5, and (0,0) to (1,1)
            // adds 2.
            length += (int) Math.ceil(Math.hypot(x - cx, y - cy));
            nodes.add(new TreoRoutes.Point(x, y));
            cx = x;
            cy = y;
            // Stop as soon as the target is within skill range and attackable.
            if (CombatRange.contains(cx, cy, tx, ty, skill.rangeNgang, skill.rangeDoc, 0) &&
                    plane.canAttack(cx, cy, tx, ty, Double.MAX_VALUE)) {
                break;
            }
        }
        // An empty raw path gives a route with no nodes and length 0.
        return new TreoRoutes.Route(nodes, length);
    }
}
