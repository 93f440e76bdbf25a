/*
 * The collision geometry of a map: the solid polygons that walking and routes keep out of.
 * isWalkable answers for one point with the rule the route finder uses (TreoTerrain), built once
 * per map size.
 */
package valvonix;

public class XYBlockMap {
    public BlockMap[] blockMaps;
    private TreoTerrain terrain;
    private int terrainW, terrainH;

    public XYBlockMap(BlockMap[] blockMaps) {
        this.blockMaps = blockMaps;
    }

    /** A point is walkable when it keeps the map-edge margin and lies in no polygon. */
    public boolean isWalkable(int x, int y, int maxX, int maxY) {
        if (terrain == null || terrainW != maxX || terrainH != maxY) {
            terrain = new TreoTerrain(this, maxX, maxY);
            terrainW = maxX;
            terrainH = maxY;
        }
        return terrain.free(x, y);
    }
}
