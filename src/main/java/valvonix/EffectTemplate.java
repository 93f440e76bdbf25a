/*
 * One row of the effect table: the layers an effect draws, each naming a part of the effect part
 * table.
 */
package valvonix;

public class EffectTemplate {
    /** Its place in the table. */
    public short id;
    public PriviRio_EffectLayer[] layers = new PriviRio_EffectLayer[0];
    /** Above 2, each part loops repeat - 2 more times. */
    public byte repeat;
}
