/*
 * What kind of projectile a Bullet is and how fast it flies: kind 0 flies straight at its target,
 * speed is the distance it covers in one tick.
 */
package valvonix;

public class BulletTemplate {
    public int kind;
    public byte speed;
}
