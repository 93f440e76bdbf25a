/*
 * One step of a walk: the point a character moves to next and the speed it moves at.
 */
package valvonix;

public class PointMove {
    public short cx;
    public short cy;
    public int speed;

    public PointMove(short cx, short cy, int speed) {
        this.cx = cx;
        this.cy = cy;
        this.speed = speed;
    }
}
