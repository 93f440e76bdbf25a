/*
 * One frame of an effect part: the sprite image it shows.
 */
package valvonix;

public class PriviRio_PartFrame {
    public short imageId;
    /** The frame's drawing transform and its offset from the part's point. */
    public byte transform;
    public short dx, dy;
}
