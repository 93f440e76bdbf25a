/*
 * One frame of an effect part: the sprite image it shows.
 */
package valvonix;

public class PriviRio_PartFrame {
    public short imageId;
}
