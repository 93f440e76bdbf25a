/*
 * A plain point on the map (cx, cy), such as a polygon corner, a step of a route or the ground
 * found under a position; unlike Entity it is never drawn.
 */
package valvonix;

public class XYEntity extends PriviRio_Positioned {
    public XYEntity() {
    }

    public static XYEntity create(int x, int y) {
        XYEntity point = new XYEntity();
        point.setXY(x, y);
        return point;
    }
}
