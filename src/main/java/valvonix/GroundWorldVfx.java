/*
 * Draws ground-map effects: the background layer through GroundMapEffects, and combat effects by
 * walking the pass order from GroundVfxPolicy. Ambient has no branch in drawCombat, so its slot in
 * that order draws nothing here.
 */
package valvonix;

import java.util.Vector;

/** Draws ground-map effects in the configured pass order. */
final class GroundWorldVfx {
    private GroundWorldVfx() {}

    static boolean isEffect(Entity entity) {
        return entity instanceof PriviRio_ToggleEffect || entity instanceof PriviRio_SkillEffect ||
            entity instanceof PriviRio_HitEffect || entity instanceof PriviRio_SpellEffect;
    }

    static void drawBackground(Graphics graphics) { GroundMapEffects.draw(graphics); }

    static void drawCombat(Graphics graphics, Vector objects) {
        for (String pass : GroundVfxPolicy.order()) {
            if ("legacy".equals(pass)) {
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.elementAt(i);
                    if (!(object instanceof Entity)) continue;
                    Entity entity = (Entity) object;
                    // Only effect entities whose visible flag is false get paintBack. Toggle
                    // effects are also skipped while Utils.hideOptionalEffects() is true.
                    if (isEffect(entity) && !entity.visible &&
                            (!(entity instanceof PriviRio_ToggleEffect) || !Utils.hideOptionalEffects())) {
                        entity.paintBack(graphics);
                    }
                }
            } else if ("dao".equals(pass)) {
                DaoSpineFx.draw(graphics);
            } else if ("skill70".equals(pass)) {
                Skill70SpineFx.draw(graphics);
            }
        }
    }
}
