/*
 * A projectile flying from where it was launched to a target point: each advance (one tick) moves
 * it the template's speed along the straight line to the target, and it has arrived once it stands
 * on the target.
 */
package valvonix;

public class Bullet {
    public final BulletTemplate template;
    public int currentX, currentY;
    public final XYEntity target;

    public Bullet(BulletTemplate template, int x, int y, XYEntity target) {
        this.template = template;
        this.currentX = x;
        this.currentY = y;
        this.target = target;
    }

    public boolean hasArrived() {
        return currentX == target.cx && currentY == target.cy;
    }

    /** One tick of flight; the last step lands exactly on the target. */
    public void advance() {
        int dx = target.cx - currentX, dy = target.cy - currentY;
        double distance = Math.sqrt((double) dx * dx + (double) dy * dy);
        int speed = Math.max(1, template.speed);
        if (distance <= speed) {
            currentX = target.cx;
            currentY = target.cy;
            return;
        }
        currentX += (int) Math.round(dx * speed / distance);
        currentY += (int) Math.round(dy * speed / distance);
    }
}
