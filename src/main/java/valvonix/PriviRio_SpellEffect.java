/*
 * A spell's animation played once where it was cast (PriviRio_Effect, one loop); finished when
 * the animation is.
 */
package valvonix;

/**
 * Plays a spell's animation once at a fixed point where it was cast: update advances the effect's
 * frames, paintBack draws them, and isFinished reports when the single loop ends. The bounds are
 * the bare point cx, cy, since the effect never moves.
 */
public class PriviRio_SpellEffect extends Entity {
    public final PriviRio_Effect effect;

    public PriviRio_SpellEffect(int effectId, int x, int y) {
        // The last argument 1 asks for one loop, so isFinished can turn true.
        this.effect = new PriviRio_Effect(effectId, x, y, 1);
        setXY(x, y);
    }

    public void update() {
        effect.advanceFrame();
    }

    public boolean isFinished() {
        return effect.isFinished();
    }

    @Override
    public int getLeft() {
        // Left, right, top and bottom are all the cast point, giving a zero-size box.
        return cx;
    }

    @Override
    public int getRight() {
        return cx;
    }

    @Override
    public int getTop() {
        return cy;
    }

    @Override
    public int getBottom() {
        return cy;
    }

    @Override
    public void paintBack(Graphics g) {
        effect.paintBack(g);
    }

    @Override
    public void paintFront(Graphics g) {
    }

    @Override
    public int getKind() {
        // Kind 2 is the same kind PriviRio_ToggleEffect reports.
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
