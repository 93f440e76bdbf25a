/*
 * Moves a summon projectile on fixed 50 ms ticks, starting from a point offset by the configured
 * origin, and draws its Spine "loop" animation at the current position. The bullet stays alive but
 * invisible until its launch delay passes. It ends on arrival or after 10 seconds of flight.
 */
package valvonix;

/** Bullet that draws a summon projectile's Spine loop while it travels. */
public final class SummonLegacyBullet extends Bullet {
    private final SummonProjectile.Config config;
    private final long launchAt;
    private long tickAt;
    private int destinationX;

    public SummonLegacyBullet(SummonProjectile.Config config, int fromX, int fromY,
                              int destinationX, int destinationY, long now, boolean flipped) {
        // The origin's x is mirrored when flipped, e.g. origin 12 from x 100 starts at 88.
        super(template(config),
                fromX + Math.round(flipped ? -config.originX : config.originX),
                fromY + Math.round(config.originY), XYEntity.create(destinationX, destinationY));
        this.destinationX = destinationX;
        this.config = config;
        launchAt = now + config.delayMillis;
        tickAt = launchAt;
    }

    private static BulletTemplate template(SummonProjectile.Config config) {
        BulletTemplate template = new BulletTemplate();
        template.kind = 0;
        // SummonProjectile.read limits speedPerTick to 1..127, so the byte cast keeps its value.
        template.speed = (byte) config.speedPerTick;
        return template;
    }

    public boolean drawBullet(Graphics g, long now) {
        if (now < launchAt) {
            return true;
        }
        if (now - launchAt > 10000) {
            return false;
        }
        int ticks = 0;
        // ticks is incremented even on the failing check, so it exceeds 5 only when five ticks ran
        // and another was still due. For example, at 400 ms behind, five advances run and tickAt
        // jumps to now plus 50.
        while (now >= tickAt && ticks++ < 5) {
            if (hasArrived()) {
                return false;
            }
            advance();
            tickAt += 50L;
        }
        // Cap catch-up ticks; resume from now instead of replaying the backlog.
        if (ticks > 5) {
            tickAt = now + 50L;
        }
        if (hasArrived()) {
            return false;
        }
        return drawSkin(g, now);
    }

    /**
     * The draw result is ignored, so a frame where the rig is not loaded yet still keeps the
     * bullet alive.
     */
    private boolean drawSkin(Graphics g, long now) {
        SpineVisualRenderer.draw(g, this, config.rig, "loop",
                (now - launchAt) / 1000f, true, currentX, currentY, currentX > targetX());
        return true;
    }

    private int targetX() {
        return destinationX;
    }
}
