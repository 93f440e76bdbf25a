/*
 * The knob of an on-screen pad: where it sits (cx, cy) and the angle it is pushed to, in degrees.
 */
package valvonix;

public class PriviRio_Knob {
    public short cx, cy;
    public int angle;
}
