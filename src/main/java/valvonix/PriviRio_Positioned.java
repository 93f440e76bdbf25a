/*
 * Base of every object placed on the map: a point (cx is the horizontal centre, cy the feet), a
 * size, and the pixel offset (ipx, ipy) at which it is drawn away from that point, for example
 * while a move is eased in.
 */
package valvonix;

public class PriviRio_Positioned {
    public short cx;
    public short cy;
    public int width;
    public int height;
    public int ipx;
    public int ipy;

    public void setXY(int x, int y) {
        this.cx = (short) x;
        this.cy = (short) y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
