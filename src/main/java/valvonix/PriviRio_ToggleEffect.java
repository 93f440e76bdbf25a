/*
 * An effect that stays on an entity while it is switched on, such as a buff's aura: it loops
 * its animation (PriviRio_Effect) following the entity. It is optional: low graphics modes leave
 * it out.
 */
package valvonix;

public class PriviRio_ToggleEffect extends Entity {
    public final Entity owner;
    public final PriviRio_Effect effect;
    public boolean on = true;

    public PriviRio_ToggleEffect(Entity owner, int effectId) {
        this.owner = owner;
        this.effect = new PriviRio_Effect(effectId, owner.cx, owner.cy, -1);
        setXY(owner.cx, owner.cy);
    }

    public void update() {
        setXY(owner.cx, owner.cy);
        if (on) {
            effect.attachTo(owner);
        }
    }

    @Override
    public int getLeft() {
        return owner.getLeft();
    }

    @Override
    public int getRight() {
        return owner.getRight();
    }

    @Override
    public int getTop() {
        return owner.getTop();
    }

    @Override
    public int getBottom() {
        return owner.getBottom();
    }

    @Override
    public void paintBack(Graphics g) {
        if (on && !Utils.hideOptionalEffects()) {
            effect.paintBack(g);
        }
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
