/*
 * Answers walkability queries for route finding against the collision polygons of an XYBlockMap.
 * Each polygon is copied into a Solid that caches its bounding box, so point and segment tests
 * skip distant polygons cheaply. free checks the map-edge margin and containment, while clear
 * needs both ends free and the segment to touch no polygon edge.
 */
package valvonix;

final class TreoTerrain implements TreoRoutes.Terrain {
    private final int width;
    private final int height;
    private final Solid[] solids;

    TreoTerrain(XYBlockMap map, int width, int height) {
        this.width = width;
        this.height = height;
        BlockMap[] maps = map.blockMaps;
        // An empty array is accepted, and then every point inside the margin is free.
        if (maps == null) throw new IllegalArgumentException("Missing collision geometry");
        solids = new Solid[maps.length];
        for (int i = 0; i < maps.length; i++) solids[i] = new Solid(maps[i]);
    }

    @Override public boolean free(int x, int y) {
        // A point is free when it keeps a margin from the map edges and lies in no solid.
        if (x < 16 || x > width - 16 || y < 30 || y > height - 16) return false;
        // The cheap box test runs first, so the edge walk in contains only runs for nearby
        // polygons.
        for (Solid solid : solids) if (solid.intersectsBounds(x, y, x, y) && solid.contains(x, y)) return false;
        return true;
    }

    @Override public boolean clear(int ax, int ay, int bx, int by) {
        if (!free(ax, ay) || !free(bx, by)) return false;
        int left = Math.min(ax, bx), top = Math.min(ay, by);
        int right = Math.max(ax, bx), bottom = Math.max(ay, by);
        for (Solid solid : solids) {
            // Solids whose box misses the segment's own box cannot be crossed, so their edges are
            // skipped.
            if (!solid.intersectsBounds(left, top, right, bottom)) continue;
            for (int i = 1; i < solid.x.length; i++)
                if (intersects(ax, ay, bx, by, solid.x[i - 1], solid.y[i - 1], solid.x[i], solid.y[i]))
                    return false;
        }
        return true;
    }

    private static final class Solid {
        final int[] x;
        final int[] y;
        /**
         * The extremes start at the opposite limits, so the first vertex sets all four.
         */
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        Solid(BlockMap map) {
            if (map == null || map.arrayXY == null || map.arrayXY.length < 2)
                throw new IllegalArgumentException("Invalid solid polygon");
            x = new int[map.arrayXY.length];
            y = new int[map.arrayXY.length];
            for (int i = 0; i < map.arrayXY.length; i++) {
                XYEntity p = map.arrayXY[i];
                x[i] = p.cx;
                y[i] = p.cy;
                left = Math.min(left, x[i]);
                right = Math.max(right, x[i]);
                top = Math.min(top, y[i]);
                bottom = Math.max(bottom, y[i]);
            }
        }

        boolean intersectsBounds(int l, int t, int r, int b) {
            // Bounds are inclusive, so a point or segment exactly on the box edge still counts as
            // overlapping.
            return r >= left && l <= right && b >= top && t <= bottom;
        }

        boolean contains(int px, int py) {
            // The point counts as inside unless it lies strictly on the negative side of some
            // consecutive-vertex edge, so points on an edge count as inside.
            for (int i = 1; i < x.length; i++)
                if (cross(x[i - 1], y[i - 1], x[i], y[i], px, py) < 0L) return false;
            return true;
        }
    }

    private static long cross(int ax, int ay, int bx, int by, int cx, int cy) {
        // The cast to long before multiplying keeps large coordinate differences from overflowing
        // int; a(0,0), b(10,0) and c(0,5) give 10*5 - 0*0 = 50.
        return (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
    }

    private static boolean intersects(int ax, int ay, int bx, int by,
                                      int cx, int cy, int dx, int dy) {
        // Disjoint bounding boxes are rejected early, which also settles collinear segments that
        // do not overlap.
        if (Math.max(ax, bx) < Math.min(cx, dx) || Math.max(cx, dx) < Math.min(ax, bx)
                || Math.max(ay, by) < Math.min(cy, dy) || Math.max(cy, dy) < Math.min(ay, by)) return false;
        long o1 = cross(ax, ay, bx, by, cx, cy), o2 = cross(ax, ay, bx, by, dx, dy);
        long o3 = cross(cx, cy, dx, dy, ax, ay), o4 = cross(cx, cy, dx, dy, bx, by);
        // Each segment's ends must lie on opposite sides of, or on, the other's line; zeros are
        // allowed, so touching or overlapping counts as intersecting.
        return ((o1 <= 0L && o2 >= 0L) || (o1 >= 0L && o2 <= 0L))
                && ((o3 <= 0L && o4 >= 0L) || (o3 >= 0L && o4 <= 0L));
    }
}
