/*
 * Finds a walk from a character to a point. On a map with collision polygons it asks the grid
 * router (TreoRoutes over TreoTerrain) for the turning points around the solids; without
 * polygons, or when told not to use them, the walk is the straight line. The returned Vector
 * starts with the character's own position; null means no route exists.
 */
package valvonix;

import java.util.Vector;

public final class MoveSmart {
    private MoveSmart() {
    }

    public static Vector findPath(Char c, XYEntity target, boolean useBlocks) {
        Vector path = new Vector();
        path.addElement(XYEntity.create(c.cx, c.cy));
        GameSrc game = GameSrc.gI();
        if (!useBlocks || game.blockMap == null || game.blockMap.blockMaps.length == 0) {
            path.addElement(XYEntity.create(target.cx, target.cy));
            return path;
        }
        TreoRoutes.Route route = TreoRoutes.find(new TreoTerrain(game.blockMap, game.maxX, game.maxY),
                game.maxX, game.maxY, c.cx, c.cy, target.cx, target.cy, 0, 0);
        if (route == null) {
            return null;
        }
        for (TreoRoutes.Point point : route.points) {
            path.addElement(XYEntity.create(point.x, point.y));
        }
        return path;
    }
}
