/*
 * One row of the projectile table: the sprite frames of its flight, as one list or as one list per
 * direction.
 */
package valvonix;

public class PriviRio_Projectile {
    /** Its place in the table. */
    public short id;
    public short[] frames;
    public short[][] frameSets;
}
