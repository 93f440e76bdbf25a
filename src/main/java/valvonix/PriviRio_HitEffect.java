/*
 * The number that rises from an entity that took damage: drawn in the damage font (the critical
 * one for critical hits), it floats up for 24 ticks and fades over the last 8, then is finished.
 */
package valvonix;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * A hit popup lives for LIFE update calls: update only increments age, and getTop derives the
 * rising height from age, so the popup climbs one unit per call, while paintBack reads the same
 * age for both the lift and the fade, and draws nothing once finished.
 */
public class PriviRio_HitEffect extends Entity {
    static final int LIFE = 24;
    public final int damage;
    public final boolean critical;
    private int age;

    public PriviRio_HitEffect(Entity target, int damage, boolean critical) {
        this.damage = damage;
        this.critical = critical;
        // The start point is fixed at creation, 4 units above the target's top, so the popup does
        // not follow a target that moves afterwards.
        setXY(target.cx, target.getTop() - 4);
    }

    public void update() {
        age++;
    }

    public boolean isFinished() {
        return age >= LIFE;
    }

    @Override
    public int getLeft() {
        return cx;
    }

    @Override
    public int getRight() {
        return cx;
    }

    @Override
    public int getTop() {
        return cy - age;
    }

    @Override
    public int getBottom() {
        return cy - age;
    }

    @Override
    public void paintBack(Graphics g) {
        if (isFinished()) {
            return;
        }
        BitmapFont font = DamagePopupFont.get(critical ? 1.3f : 1f, critical);
        int zoom = DataCenter.gI().zoomLevel;
        // Full opacity until age 16, then a linear drop: age 16 gives 8/8 = 1.0, age 20 gives 0.5,
        // age 23 gives 0.125.
        float fade = age < LIFE - 8 ? 1f : (LIFE - age) / 8f;
        font.setColor(critical ? new Color(1f, 0.85f, 0.2f, fade * g.alpha) : new Color(1f, 0.3f, 0.25f, fade * g.alpha));
        String text = "-" + damage;
        // Text is centred on cx, and the position is scaled by zoomLevel after the graphics
        // translation is added.
        font.draw(g.getSpriteBatch(), text, (cx + g.translateX) * zoom, (getTop() + g.translateY) * zoom, 0,
                com.badlogic.gdx.utils.Align.center, false);
        font.setColor(Color.WHITE);
    }

    @Override
    public void paintFront(Graphics g) {
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }
}
