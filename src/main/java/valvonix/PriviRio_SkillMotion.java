/*
 * How a skill plays: its own effect, and for each level the steps per direction, each with an
 * effect and a projectile. The table is keyed by the skill's base template id.
 */
package valvonix;

public class PriviRio_SkillMotion {
    /** The base template id the table keys it by. */
    public short id;
    public short effectId;
    public PriviRio_MotionStep[][] steps = new PriviRio_MotionStep[0][];
}
