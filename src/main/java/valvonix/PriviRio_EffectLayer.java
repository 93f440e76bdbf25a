/*
 * One layer of an effect: the effect part it draws.
 */
package valvonix;

public class PriviRio_EffectLayer {
    public short partId;
}
