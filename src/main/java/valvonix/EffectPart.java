/*
 * One row of the effect part table: the frames the part shows, in order.
 */
package valvonix;

public class EffectPart {
    /** Its place in the table. */
    public short id;
    public PriviRio_PartFrame[] frames = new PriviRio_PartFrame[0];
    /** The scene kind the part reports while drawn. */
    public int kind = 2;
}
