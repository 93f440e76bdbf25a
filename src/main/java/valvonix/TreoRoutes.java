/*
 * Plans a walk on a grid laid over the map, from a start point to any point inside the box lying
 * within escapeX, escapeY of the target. It uses A* and asks Terrain for free points and clear
 * straight segments. find builds the grid and searches, then trace turns the parent links into
 * turning points plus the final step into the box. The result is null when inputs are out of
 * bounds or no route is found within the expansion limit. An empty route means the start is
 * already in range.
 */
package valvonix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/** Grid A* router that walks towards the box within range of a target. */
final class TreoRoutes {
  static final class Point {
    final int x, y; Point(int x, int y) { this.x = x; this.y = y; }
  }
  static final class Route { final List<Point> points; final int length;
    Route(List<Point> points, int length) { this.points = points; this.length = length; } }
  interface Terrain { boolean free(int x, int y); boolean clear(int x1, int y1, int x2, int y2); }

  /**
   * Starting grid spacing in map units; it is doubled until the grid fits within MAX_CELLS.
   */
  private static final int STEP = 10;
  private static final int MAX_CELLS = 50000;
  /**
   * Caps the search work; a route needing more expansions returns null.
   */
  private static final int MAX_EXPANDED = 6000;
  private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};
  private static final class Visit implements Comparable<Visit> {
    final int id, distance, estimate;
    Visit(int i, int d, int e) { id = i; distance = d; estimate = e; }
    @Override public int compareTo(Visit o) { int c = Integer.compare(estimate, o.estimate);
      // Ties on estimate favour the visit that has travelled further, pushing deeper before
      // widening.
      return c != 0 ? c : Integer.compare(o.distance, distance); }
  }

  static Route find(Terrain terrain, int width, int height, int startX, int startY,
      int targetX, int targetY, int escapeX, int escapeY) {
    // Points keep a 16-unit margin on three sides and 30 at the top, so smaller maps cannot hold
    // any valid point.
    if (width < 32 || height < 46 || width > 32767 || height > 32767 || escapeX < 0 || escapeY < 0)
      return null;
    if (startX < 16 || startX > width - 16 || startY < 30 || startY > height - 16
        || !terrain.free(startX, startY)) return null;
    if (CombatRange.contains(startX, startY, targetX, targetY, escapeX, escapeY, 0))
      return new Route(Collections.<Point>emptyList(), 0);
    int minX = Math.max(16, targetX - escapeX), maxX = Math.min(width - 16, targetX + escapeX);
    int minY = Math.max(30, targetY - escapeY), maxY = Math.min(height - 16, targetY + escapeY);
    if (minX > maxX || minY > maxY) return null;
    int cell = STEP; long raw = (long) (width / cell + 1) * (height / cell + 1);
    // Example: a 3000 by 2000 map at spacing 10 needs 301*201 = 60501 cells, so spacing becomes
    // 20, giving 151*101 = 15251.
    while (raw > MAX_CELLS) { cell *= 2; raw = (long) (width / cell + 1) * (height / cell + 1); }
    // The grid is shifted so the start falls exactly on a node.
    int originX = 16 + Math.floorMod(startX - 16, cell), originY = 30 + Math.floorMod(startY - 30, cell);
    int columns = (width - 16 - originX) / cell + 1, rows = (height - 16 - originY) / cell + 1;
    int startCell = (startY - originY) / cell * columns + (startX - originX) / cell;
    int[] distance = new int[columns * rows], parent = new int[distance.length];
    Arrays.fill(distance, Integer.MAX_VALUE); Arrays.fill(parent, -1);
    PriorityQueue<Visit> open = new PriorityQueue<Visit>();
    distance[startCell] = 0; open.add(new Visit(startCell, 0, estimate(startX, startY, minX, minY, maxX, maxY)));
    int expanded = 0;
    while (!open.isEmpty() && expanded < MAX_EXPANDED) {
      Visit current = open.remove();
      // Queue entries whose distance was later improved are skipped, since PriorityQueue cannot
      // update entries in place.
      if (current.distance != distance[current.id]) continue;
      expanded++;
      int cx = current.id % columns, cy = current.id / columns;
      int fromX = originX + cx * cell, fromY = originY + cy * cell;
      // The nearest box point is found by clamping this node into the box, and the gap is the
      // Manhattan distance to it.
      int arrivalX = Math.max(minX, Math.min(maxX, fromX));
      int arrivalY = Math.max(minY, Math.min(maxY, fromY));
      int final_gap = Math.abs(arrivalX - fromX) + Math.abs(arrivalY - fromY);
      // Only nodes within one cell of the box try to finish, so the final step may be shorter than
      // a cell.
      if (final_gap <= cell) {
        Point bend = null;
        // A diagonal final step is taken as an L-shaped bend along clear axes.
        if (fromX != arrivalX && fromY != arrivalY) {
          if (terrain.clear(fromX, fromY, arrivalX, fromY) && terrain.clear(arrivalX, fromY, arrivalX, arrivalY))
            bend = new Point(arrivalX, fromY);
          else if (terrain.clear(fromX, fromY, fromX, arrivalY) && terrain.clear(fromX, arrivalY, arrivalX, arrivalY))
            bend = new Point(fromX, arrivalY);
        }
        // A straight final step must be clear; a diagonal one counts only if a bend was found. The
        // length adds the gap to the grid distance.
        if (final_gap == 0 || bend != null || (fromX == arrivalX || fromY == arrivalY)
            && terrain.clear(fromX, fromY, arrivalX, arrivalY))
          return trace(parent, startCell, current.id, columns, cell, originX, originY,
              current.distance + final_gap, bend, final_gap == 0 ? null : new Point(arrivalX, arrivalY));
      }
      for (int d = 0; d < 4; d++) {
        int nx = cx + DX[d], ny = cy + DY[d];
        if (nx < 0 || nx >= columns || ny < 0 || ny >= rows) continue;
        int id = ny * columns + nx, distanceSoFar = current.distance + cell;
        int tx = originX + nx * cell, ty = originY + ny * cell;
        // A move needs a clear segment between node positions, not just a free endpoint.
        if (distanceSoFar >= distance[id] || !terrain.clear(fromX, fromY, tx, ty)) continue;
        distance[id] = distanceSoFar; parent[id] = current.id;
        // The estimate is the Manhattan distance to the box, which never overstates the remaining
        // axis-aligned distance, so the first node to finish is a shortest grid route.
        open.add(new Visit(id, distanceSoFar, distanceSoFar + estimate(tx, ty, minX, minY, maxX, maxY)));
      }
    }
    return null;
  }

  private static int estimate(int x, int y, int minX, int minY, int maxX, int maxY) {
    // Zero inside the box; for example, x 50 against a box spanning x 80..120, with y inside,
    // gives 30.
    return Math.max(0, Math.max(minX - x, x - maxX)) + Math.max(0, Math.max(minY - y, y - maxY));
  }

  private static Route trace(int[] parent, int startCell, int endCell, int columns, int cell,
      int originX, int originY, int length, Point bend, Point arrival) {
    ArrayList<Point> route = new ArrayList<Point>();
    int current = endCell, lastDelta = 0;
    // Walking back from the end, a node is kept only where the step direction changes, so straight
    // runs collapse. The start node itself is never added.
    while (current != startCell) {
      int previous = parent[current], delta = current - previous;
      if (lastDelta != delta)
        route.add(new Point(originX + (current % columns) * cell, originY + (current / columns) * cell));
      lastDelta = delta; current = previous;
    }
    Collections.reverse(route);
    if (bend != null) route.add(bend);
    if (arrival != null) route.add(arrival);
    return new Route(route, length);
  }
}
