/*
 * One collision polygon of a map: its points in order, closed (the first point is repeated at the
 * end), as the map geometry writes them.
 */
package valvonix;

public class BlockMap {
    public XYEntity[] arrayXY;

    public BlockMap(XYEntity[] arrayXY) {
        this.arrayXY = arrayXY;
    }
}
