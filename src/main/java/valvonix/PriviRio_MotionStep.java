/*
 * One step of a skill motion in one direction: the effect it shows and the projectile it throws.
 */
package valvonix;

public class PriviRio_MotionStep {
    public short effectId;
    public short projectileId;
}
