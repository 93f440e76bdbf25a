/*
 * One layer of an effect: the effect part it draws.
 */
package valvonix;

public class PriviRio_EffectLayer {
    public short partId;
    /** Where the part is drawn from the effect's point, and the effect frame it starts on. */
    public short offsetX, offsetY, startFrame;
}
