/*
 * Plays a skill animation built from the template DataCenter.effects[skillId], whose layers (parts)
 * each begin at their own startFrame. frameIndex3 counts frames from -1, and frameCount is learned
 * while running as the latest end of any part (its start frame plus its frame count). There are three ways to
 * drive it. updateFrame hands newly started parts to GameSrc.effects and keeps none. advanceFrame
 * keeps the parts in activeParts and steps them itself. attachTo does the same while following a
 * parent entity and adds the parts to the scene. loopsLeft ends the effect when it reaches 0.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_Effect extends Entity {

    public short skillId;
    /**
     * Loops still to play: -1 means endless, a positive value counts down at the end of each
     * cycle, and 0 makes isFinished true.
     */
    public byte loopsLeft = -1;
    /**
     * Current frame of the whole effect; -1 means the next step shows frame 0.
     */
    public byte frameIndex3 = -1;
    /**
     * Parts currently running; refilled each step from the template.
     */
    private Vector activeParts = new Vector();
    private Vector pendingParts = new Vector();
    /**
     * Stays 0 until the first step, so no wrap check happens before the length is known.
     */
    private int frameCount = 0;

    /**
     * Looked up on every call, so skillId must be a valid index into effects.
     */
    private EffectTemplate template() {
        return DataCenter.gI().effects[skillId];
    }

    public boolean flipped;

    public PriviRio_Effect(int skillId, int cx, int cy) {
        initialize(skillId, cx, cy, 1);
    }
    public PriviRio_Effect(int skillId, int cx, int cy, int loops) {
        initialize(skillId, cx, cy, loops);
    }

    private void initialize(int skillId, int cx, int cy, int loops) {
        this.loopsLeft = (byte) loops;
        this.skillId = (short) skillId;
        setXY(cx, cy);
    }

    @Override
    public int getLeft() {
        // The bounds are a width by height box centred on cx, cy.
        return cx - width / 2;
    }

    @Override
    public int getRight() {
        return cx + width / 2;
    }

    @Override
    public int getTop() {
        return cy - height / 2;
    }

    @Override
    public int getBottom() {
        return cy + height / 2;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    // thời gian tạm dừng ngẫu nhiên của hiệu ứng 273-275
    private int delayTicks;
    /**
     * Steps the effect by one frame, then hands only the parts whose startFrame equals the new
     * frame to GameSrc.effects, which then advances them.
     */
    public void updateFrame() {
        if (skillId >= 273 && skillId <= 275) {
            // For ids 273 to 275, every 20 game ticks an unpaused effect has an even chance of
            // pausing for Utils.nextInt(10, 100) steps; paintBack draws nothing during the pause.
            if (DataCenter.gI().gameTick % 20 == 0 && delayTicks == 0) {
                if (Utils.nextBoolean()) {
                    delayTicks = Utils.nextInt(10, 100);
                }
            }
        }
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        frameIndex3++;
        // At the end of a cycle the frame wraps to 0 and a positive loopsLeft drops by one.
        if (frameCount > 0 && frameIndex3 >= frameCount) {
            frameIndex3 = 0;
            if (loopsLeft > 0) {
                loopsLeft--;
            }
        }
        PriviRio_SkillEffect skillPart;
        for (int i = 0; i < template().layers.length; i++) {
            // When flipped, the part's horizontal offset is mirrored about cx; the vertical offset
            // is unchanged.
            if (flipped) {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx - template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            } else {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx + template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            }
            skillPart.mirrored = flipped;
            if (frameIndex3 == template().layers[i].startFrame) {
                activeParts.addElement(skillPart);
            }

            // A new part is built for every template entry even when it is not started, because
            // its frame data is what extends frameCount.
            if (template().layers[i].startFrame + skillPart.frameData().frames.length > frameCount) {
                frameCount = template().layers[i].startFrame + skillPart.frameData().frames.length;
            }
            // A template repeat above 2 makes each part loop repeat - 2 extra times, e.g. repeat 5
            // gives 3.
            if (template().repeat > 2) {
                skillPart.loopsLeft = (byte) (template().repeat - 2);
            }
        }
        // Once the effect has finished, no new parts are handed out.
        if (loopsLeft != 0) {
            GameSrc.gI().effects.addAll(activeParts);
        }

        // Cleared so the scene, not this object, owns the handed-out parts.
        activeParts.clear();
    }


    /**
     * Skills with these ids keep their current flipped value in attachTo rather than taking the
     * parent's facing.
     */
    private boolean isFlipSkill(){
        return skillId==72
                ||skillId==112
                ||skillId==113
                ||skillId==182
                ||skillId==133
                ||skillId==134
                ;
    }

    /**
     * Steps the effect locally: parts starting on this frame join activeParts, and every running
     * part advances one frame and is dropped when finished.
     */
    public void advanceFrame() {
        frameIndex3++;
        // Only endless effects wrap to 0 here; counted effects wrap through the -1 reset at the
        // end of the method.
        if (frameCount >0 && loopsLeft == -1 && frameIndex3 >= frameCount ) {
            frameIndex3 = 0;
        }
        PriviRio_SkillEffect skillPart;
        for (int i = 0; i < template().layers.length; i++) {
            if (flipped) {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx - template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            } else {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx + template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            }
            skillPart.mirrored = flipped;
            if (frameIndex3 == template().layers[i].startFrame) {
                activeParts.addElement(skillPart);
            }

            if (template().layers[i].startFrame + skillPart.frameData().frames.length > frameCount) {
                frameCount = template().layers[i].startFrame + skillPart.frameData().frames.length;
            }

        }
        // The loop runs backwards so removing a finished part does not skip the next one.
        for (int i = activeParts.size() - 1; i >= 0; i--) {
            skillPart = (PriviRio_SkillEffect) activeParts.elementAt(i);
            skillPart.advanceFrame();
            if (skillPart.isFinished()) {
                activeParts.removeElement(skillPart);
            }
        }
        // Setting -1 makes the next call show frame 0 again, after one loop has been counted off.
        if (frameIndex3 >= frameCount) {
            frameIndex3 = -1;
            if (loopsLeft > 0) {
                loopsLeft--;
            }
        }
    }

    /**
     * Restarts from before frame 0 and drops all running parts; loopsLeft is left unchanged.
     */
    public void reset() {
        frameIndex3 = -1;
        activeParts.clear();
        pendingParts.clear();
    }

    /**
     * Moves the effect to the parent's render position, with per-skill offsets, then steps it like
     * advanceFrame. It also adds the running parts to the scene while the parent is not busy.
     */
    public void attachTo(Entity parent) {
        short targetX = (short) ThanLongMount.renderX(parent);
        short targetY = (short) ThanLongMount.renderY(parent);
        // Skills 112 and 113 sit parent.height + 14 above the anchor, and 10 more above an Npc
        // whose template detail is non-empty.
        if (skillId == 112 || skillId == 113) {
            targetY -= parent.height + 14;
            if (parent instanceof Npc && ((Npc) parent).getNpcTemplate().detail.length() > 0) {
                targetY -= 10;
            }
        }
        if (skillId == 109) {
            targetY -= parent.height;
        }
        if (skillId == 170) {
            if (parent instanceof Char) {
                targetY -= 17;
            } else {
                targetY -= parent.height / 2;
            }
        }
        // Skill 98 is nudged by direction only while parent.status is 2: dir 0 down 4, dir 1 up
        // 12, dir 2 right 12, dir 3 left 12.
        if (skillId == 98 && parent.status == 2) {
            switch (parent.dir) {
                case 0:
                    targetY += 4;
                    break;
                case 1:
                    targetY -= 12;
                    break;
                case 2:
                    targetX += 12;
                    break;
                case 3:
                    targetX -= 12;
                    break;
                default:
                    break;
            }
        }

        // The delta is taken before cx and cy move, so parts already running shift by the same
        // amount and stay with the parent.
        int dx = targetX - cx;
        int dy = targetY - cy;
        if(!isFlipSkill()) flipped = parent.isFacingRight();

        cx = targetX;
        cy = targetY;

        frameIndex3++;

        if (frameCount > 0 && loopsLeft == -1 && frameIndex3 >= frameCount) {
            frameIndex3 = 0;
        }

        // các phần đang chạy đi theo vị trí mới
        for (int i = activeParts.size() - 1; i >= 0; i--) {
            PriviRio_SkillEffect part = (PriviRio_SkillEffect) activeParts.elementAt(i);
            part.cx += dx;
            part.cy += dy;
            part.advanceFrame();
            if (part.isFinished()) {
                activeParts.removeElement(part);
            }
        }
        PriviRio_SkillEffect skillPart;
        for (int i = 0; i < template().layers.length; i++) {
            if (flipped) {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx - template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            } else {
                skillPart = new PriviRio_SkillEffect(template().layers[i].partId, cx + template().layers[i].offsetX,
                        cy + template().layers[i].offsetY);
            }
            skillPart.mirrored = flipped;
            if (template().repeat > 2) {
                skillPart.loopsLeft = (byte) (template().repeat - 2);
            }
            if (frameIndex3 == template().layers[i].startFrame) {
                activeParts.addElement(skillPart);
            }
            if (template().layers[i].startFrame + skillPart.frameData().frames.length > frameCount) {
                frameCount = template().layers[i].startFrame + skillPart.frameData().frames.length;
            }
        }

        for (int i = pendingParts.size() - 1; i >= 0; i--) {
            PriviRio_SkillEffect part = (PriviRio_SkillEffect) pendingParts.elementAt(i);
            if (template().repeat > 2) {
                part.loopsLeft = (byte) (template().repeat - 2);
            }
            part.mirrored = flipped;
            if (part.isFinished()) {
                pendingParts.remove(part);
            }
        }

        // Each running part is passed to addEntity on every step while the parent is not busy.
        for (int i = activeParts.size() - 1; i >= 0; i--) {
            PriviRio_SkillEffect part = (PriviRio_SkillEffect) activeParts.elementAt(i);
            if (template().repeat > 2 && part.loopsLeft > template().repeat - 2) {
                part.loopsLeft = (byte) (template().repeat - 2);
            }
            if (!parent.isBusy()) {
                GameSrc.gI().addEntity(part);
            }
        }

        if (frameIndex3 >= frameCount) {
            frameIndex3 = -1;
            if (loopsLeft > 0) {
                loopsLeft--;
            }
        }
    }

    /**
     * Only an effect created with a positive loop count can reach 0; with -1 it never finishes
     * through these methods.
     */
    public boolean isFinished() {
        return loopsLeft == 0;
    }

    @Override
    public void paintBack(Graphics g) {
        // During a random pause nothing is drawn, even though the parts are kept.
        if (isFinished() || delayTicks > 0) {
            return;
        }
        for (int i = 0; i < activeParts.size(); i++) {
            PriviRio_SkillEffect part = (PriviRio_SkillEffect) activeParts.elementAt(i);
            part.drawFrame(g, 0, 0);
        }
    }

    @Override
    public void paintFront(Graphics g) {
    }

    /**
     * Draws the running parts shifted by x, y; unlike paintBack, it ignores the pause.
     */
    public void drawAt(Graphics g, int x, int y) {
        if (isFinished()) {

            return;
        }
        for (int i = 0; i < activeParts.size(); i++) {
            PriviRio_SkillEffect part = (PriviRio_SkillEffect) activeParts.elementAt(i);
            part.drawFrame(g, x, y);
        }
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
    public int getKind() {
        return 2;
    }
}
