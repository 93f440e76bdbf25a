/*
 * Models walkable ground as a union of polygon regions, each flat or a stair whose level varies
 * with y, and answers where a body of the given radius may stand, move, attack and path. A point
 * is valid when it and 16 points on a circle of that radius all lie in some region. Segment checks
 * sample valid points, move slides along walls in sub-steps, and path runs A* over a lazily filled
 * 6-unit grid, then skips waypoints a direct line can bypass.
 */
package com.privirio.ground;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * World-unit walkable elevation plane.
 */
public final class GroundPlane {
    public static final class Point { public final double x, y; public Point(double x, double y) { this.x = x; this.y = y; } }
    public static final class Region {
        public final String id; public final double level, lowY, highY, toLevel;
        private final double[][] points;
        /** Flat convenience constructor. */
        public Region(String id, double level, double[][] points) { this(id, level, points, 0d, 0d, level); }
        /** Axis-top-to-bottom stair: lowY has fromLevel, highY has toLevel. */
        public Region(String id, double fromLevel, double[][] points, double lowY, double highY, double toLevel) {
            if (id == null || id.isEmpty() || points == null || points.length < 3 || points.length > 256 || !finite(fromLevel) || !finite(toLevel) || !finite(lowY) || !finite(highY)) throw new IllegalArgumentException("Invalid region");
            this.id = id; level = fromLevel; this.lowY = lowY; this.highY = highY; this.toLevel = toLevel; this.points = new double[points.length][2];
            for (int i = 0; i < points.length; i++) {
                if (points[i] == null || points[i].length != 2 || !finite(points[i][0]) || !finite(points[i][1])) throw new IllegalArgumentException("Invalid vertex"); this.points[i] = points[i].clone();
            }
            // A stair needs lowY strictly greater than highY, so fromLevel lies at the larger y;
            // this keeps the divisor lowY - highY in at() positive.
            if (fromLevel != toLevel && !(lowY > highY)) throw new IllegalArgumentException("Invalid stair height");
        }
        /** Inclusive boundary, then even-odd ray casting. */
        boolean contains(double x, double y) {
            boolean inside = false;
            for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
                double ax = points[j][0], ay = points[j][1], bx = points[i][0], by = points[i][1];
                // A point within 1e-7 of an edge, collinear and inside its bounding box, counts as
                // inside, so edges and vertices belong to the region.
                if (Math.abs((x - ax) * (by - ay) - (y - ay) * (bx - ax)) < 1.0e-7 && x >= Math.min(ax, bx) - 1.0e-7 && x <= Math.max(ax, bx) + 1.0e-7 && y >= Math.min(ay, by) - 1.0e-7 && y <= Math.max(ay, by) + 1.0e-7) return true;
                // The edge counts only when it straddles the horizontal line through y, which also
                // guarantees by != ay before the division; each crossing right of x flips parity.
                if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) inside = !inside;
            }
            return inside;
        }
        /** Level at lowY, toLevel at highY, linear and clamped in between. */
        double at(double y) { if (level == toLevel) return level; return level + (toLevel - level) * Math.max(0d, Math.min(1d, (lowY - y) / (lowY - highY))); }
    }
    private final int width, height; private final double radius; private final List<Region> regions;
    private static boolean finite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }
    public GroundPlane(int width, int height, double radius, List<Region> regions) {
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || !finite(radius) || radius < 1 || radius > 20 || regions == null || regions.isEmpty() || regions.size() > 128) throw new IllegalArgumentException("Invalid plane"); this.width = width; this.height = height; this.radius = radius; this.regions = Collections.unmodifiableList(new ArrayList<Region>(regions)); Set<String> ids = new HashSet<String>();
        for (Region r : regions) { if (r == null || !ids.add(r.id)) throw new IllegalArgumentException("Duplicate region"); for (double[] p : r.points) if (p[0] < 0 || p[1] < 0 || p[0] > width || p[1] > height) throw new IllegalArgumentException("Vertex outside plane"); }
        // Grid points are 6 units apart: width 800 gives 800 / 6 + 1 = 134 columns, the last at x
        // = 798. cells holds one byte per point, 0 meaning not yet tested.
        cols = width / grid + 1; rows = height / grid + 1; if ((long)cols * rows > 2_000_000) throw new IllegalArgumentException("Plane grid budget"); cells = new byte[cols * rows];
    }
    public boolean contains(double x, double y) { if (!finite(x) || !finite(y) || x < 0 || y < 0 || x > width || y > height) return false; for (Region r : regions) if (r.contains(x, y)) return true; return false; }
    private final ConcurrentHashMap<Long, Boolean> quantizedValidity = new ConcurrentHashMap<Long, Boolean>();
    /**
     * Only coordinates that are multiples of 0.5 inside the plane are cached, qx in the high 32
     * bits and qy in the low. (10.5, 3) becomes qx 21, qy 6 and is cached; (10.25, 3) is always
     * recomputed. Past 150000 entries results are no longer stored.
     */
    public boolean valid(double x, double y) { long qx = Math.round(x * 2), qy = Math.round(y * 2); boolean indexable = finite(x) && finite(y) && Math.abs(x * 2 - qx) < 1.0e-9 && Math.abs(y * 2 - qy) < 1.0e-9 && x >= 0 && y >= 0 && x <= width && y <= height; if (!indexable) return validUncached(x, y); long key = (qx << 32) | (qy & 0xffffffffL); Boolean cached = quantizedValidity.get(key); if (cached != null) return cached; boolean result = validUncached(x, y); if (quantizedValidity.size() < 150000) quantizedValidity.putIfAbsent(key, result); return result; }
    /**
     * Rim points sit at π/8 steps; each may fall in a different region, so a body can straddle
     * adjoining regions.
     */
    private boolean validUncached(double x, double y) { if (!contains(x, y)) return false; for (int i = 0; i < 16; i++) { double a = Math.PI * i / 8; if (!contains(x + Math.cos(a) * radius, y + Math.sin(a) * radius)) return false; } return true; }
    public double level(double x, double y) {
        for (Region r : regions) if (r.level == r.toLevel && r.contains(x, y)) return r.level;
        // Stairs are consulted only when no flat region contains the point. With lowY 100, highY
        // 60 and levels 0 to 2, y = 80 gives 0 + 2 × 0.5 = 1.
        for (Region r : regions) if (r.contains(x, y)) return r.at(y);
        return Double.NaN;
    }
    public boolean clear(double x0, double y0, double x1, double y1) {
        // Samples about one unit apart: a segment of length 3.2 gives n = 4, testing points at
        // 1/4, 2/4 and 3/4 besides both ends.
        if (!valid(x0, y0) || !valid(x1, y1)) return false; int n = Math.max(1, (int)Math.ceil(Math.hypot(x1 - x0, y1 - y0)));
        for (int i = 1; i < n; i++) if (!valid(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n)) return false; return true;
    }
    public boolean canAttack(double x0, double y0, double x1, double y1, double range) { return finite(range) && range >= 0 && Math.hypot(x1 - x0, y1 - y0) <= range && Math.abs(level(x0, y0) - level(x1, y1)) <= .25 && clear(x0, y0, x1, y1); }
    public Point move(double x, double y, double dx, double dy, double seconds, double speedX, double speedY) {
        // An invalid start returns the same position. Direction is normalised only when longer
        // than 1, and seconds is clamped to 0..0.05. With speed 200 and 0.05 s the move is 10
        // units, split into n = 5 sub-steps of 2.
        if (!valid(x, y) || !finite(dx) || !finite(dy) || !finite(seconds) || !finite(speedX) || !finite(speedY) || speedX < 0 || speedY < 0) return new Point(x, y); double len = Math.hypot(dx, dy); if (len > 1) { dx /= len; dy /= len; } double limited = Math.max(0, Math.min(.05, seconds)); dx = dx * speedX * limited; dy = dy * speedY * limited; int n = Math.max(1, (int)Math.ceil(Math.hypot(dx, dy) / 2d));
        double stepX = dx / n, stepY = dy / n;
        // A blocked sub-step tries x and y separately, so the body slides along a wall instead of
        // stopping.
        for (int i = 0; i < n; i++) { if (clear(x, y, x + stepX, y + stepY)) { x += stepX; y += stepY; } else { if (clear(x, y, x + stepX, y)) x += stepX; if (clear(x, y, x, y + stepY)) y += stepY; } }
        return new Point(x, y);
    }
    /**
     * Besides clear, it walks rounded integer points about half a unit apart, testing each new one
     * and the midpoint to the previous, whose coordinates are multiples of 0.5 and so reach the
     * validity cache.
     */
    public boolean wireClear(double x0, double y0, double x1, double y1) { if (!clear(x0, y0, x1, y1)) return false; int n = Math.max(1, (int)Math.ceil(Math.hypot(x1 - x0, y1 - y0) * 2d)); int lx = (int)Math.round(x0), ly = (int)Math.round(y0); if (!valid(lx, ly)) return false; for (int i = 1; i <= n; i++) { int x = (int)Math.round(x0 + (x1 - x0) * i / n), y = (int)Math.round(y0 + (y1 - y0) * i / n); if (x == lx && y == ly) continue; if (!valid(x, y) || !valid((lx + x) * .5, (ly + y) * .5)) return false; lx = x; ly = y; } return true; }
    private static final int PATH_EXPANSION_LIMIT = 120000;
    private final int grid = 6, cols, rows; private final byte[] cells;
    private Point point(int id) { return new Point((id % cols) * grid, (id / cols) * grid); }
    /**
     * Lazily caches 1 for valid and -1 for invalid; it is reached only through path, which holds
     * the object lock.
     */
    private boolean cell(int id) { if (cells[id] == 0) { Point p = point(id); cells[id] = (byte)(valid(p.x, p.y) ? 1 : -1); } return cells[id] == 1; }
    private List<Integer> near(Point p) {
        List<Integer> result = new ArrayList<Integer>(); int cx = (int)Math.round(p.x / grid), cy = (int)Math.round(p.y / grid);
        for (int y = cy - 2; y <= cy + 2; y++) for (int x = cx - 2; x <= cx + 2; x++) if (x >= 0 && y >= 0 && x < cols && y < rows) { int id = y * cols + x; Point cp = point(id); if (cell(id) && wireClear(p.x, p.y, cp.x, cp.y)) result.add(id); }
        return result;
    }
    public synchronized List<Point> path(Point start, Point goal) {
        // Returns null for invalid ends or when no grid point near either end is reachable, and
        // just the goal when a direct wire-clear line exists.
        if (start == null || goal == null || !valid(start.x, start.y) || !valid(goal.x, goal.y)) return null; if (wireClear(start.x, start.y, goal.x, goal.y)) return Collections.singletonList(goal); List<Integer> starts = near(start), goals = near(goal); if (starts.isEmpty() || goals.isEmpty()) return null;
        PriorityQueue<Node> q = new PriorityQueue<Node>(new Comparator<Node>() { public int compare(Node a, Node b) { return Double.compare(a.cost, b.cost); } }); Map<Integer, Double> cost = new HashMap<Integer, Double>(); Map<Integer, Integer> from = new HashMap<Integer, Integer>(); Set<Integer> closed = new HashSet<Integer>(); Set<Integer> target = new HashSet<Integer>(goals);
        // Each start cell seeds the queue with its distance from start, with -1 in from ending the
        // chain. The priority adds straight-line distance to goal, which never exceeds any route's
        // length.
        for (int id : starts) { double c = distance(start, point(id)); cost.put(id, c); from.put(id, -1); q.add(new Node(id, c + distance(point(id), goal))); }
        int found = -1;
        while (!q.isEmpty()) { if (Thread.currentThread().isInterrupted()) return null; Node n = q.poll(); if (!closed.add(n.id)) continue; if (target.contains(n.id)) { found = n.id; break; } if (closed.size() > PATH_EXPANSION_LIMIT) return null; Point cp = point(n.id); int x0 = n.id % cols, y0 = n.id / cols;
            // A neighbour is relaxed only if valid and wire-clear from the current cell; a cheaper
            // cost re-queues it, and the stale copy is later skipped by closed.add.
            for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) { if (x == 0 && y == 0) continue; int nx = x0 + x, ny = y0 + y; if (nx < 0 || ny < 0 || nx >= cols || ny >= rows) continue; int id = ny * cols + nx; if (closed.contains(id) || !cell(id)) continue; Point np = point(id); if (!wireClear(cp.x, cp.y, np.x, np.y)) continue; double c = cost.get(n.id) + distance(cp, np); if (!cost.containsKey(id) || c < cost.get(id)) { cost.put(id, c); from.put(id, n.id); q.add(new Node(id, c + distance(np, goal))); } } }
        // The search stops at the first popped cell near the goal; the chain is collected
        // goal-first, then reversed to run start, grid points, goal.
        if (found < 0) return null; List<Point> raw = new ArrayList<Point>(); raw.add(goal); for (int id = found; id != -1; id = from.get(id)) raw.add(point(id)); raw.add(start); Collections.reverse(raw); List<Point> waypoints = new ArrayList<Point>();
        // From each kept point it jumps to the farthest following point still wire-clear, so the
        // list omits start and ends with goal; if start sees raw[3] directly, raw[3] is the first
        // waypoint.
        for (int i = 0; i < raw.size() - 1;) { int j = i + 1; Point a = raw.get(i); while (j + 1 < raw.size() && wireClear(a.x, a.y, raw.get(j + 1).x, raw.get(j + 1).y)) j++; waypoints.add(raw.get(j)); i = j; }
        return Collections.unmodifiableList(waypoints);
    }
    private static double distance(Point a, Point b) { return Math.hypot(a.x - b.x, a.y - b.y); }
    private static final class Node { final int id; final double cost; Node(int id, double cost) { this.id = id; this.cost = cost; } }
}
