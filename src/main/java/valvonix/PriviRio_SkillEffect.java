/*
 * Plays one effect animation whose frames come from DataCenter's effectParts at index skillId,
 * placed around its centre point. Each advanceFrame call steps one frame and one tick, and
 * loopsLeft counts down each time the frames wrap. isFinished ends the effect when that count
 * reaches zero or when the visual start gate reports expiry, and after that both advanceFrame and
 * drawFrame do nothing. drawFrame draws the current frame with an optional tint and mirroring,
 * then stores the drawn size as width and height for the centred bounds.
 */
package valvonix;

public class PriviRio_SkillEffect extends Entity {

    public short skillId;
    byte loopsLeft;
    private byte frameIndex;
    private byte frameTick;
    public byte tint;
    public boolean mirrored;
    private final SkillVisualStartGate visualStart;
    private final int visualRepeats;

    /**
     * Returns null when no effect data is loaded or skillId is past its end, so callers check for
     * null before reading frames.
     */
    public EffectPart frameData() {
        return DataCenter.gI().effectParts == null || this.skillId >= DataCenter.gI().effectParts.length ? null
                : DataCenter.gI().effectParts[this.skillId];
    }

    public PriviRio_SkillEffect(int effectId, int x, int y) {
        this.visualStart = new SkillVisualStartGate();
        this.loopsLeft = -1;
        // Starts before the first frame, so nothing is drawn until advanceFrame has moved it to 0.
        this.frameIndex = -1;
        this.frameTick = 0;
        this.loopsLeft = 1;
        this.visualRepeats = 1;
        this.skillId = (short) effectId;
        this.setXY(x, y);
    }

    public PriviRio_SkillEffect(int effectId, int x, int y, int repeats) {
        this.visualStart = new SkillVisualStartGate();
        this.loopsLeft = -1;
        this.frameIndex = -1;
        this.frameTick = 0;
        // The repeat count is cast to byte, and the same count is given to the start gate through
        // visualRepeats.
        this.loopsLeft = (byte) repeats;
        this.visualRepeats = this.loopsLeft;
        this.skillId = (short) effectId;
        this.setXY(x, y);
    }

    /**
     * The bounds are centred on cx and cy and use the size of the last drawn frame, which is 0
     * before any draw; with cx = 100 and width 40 they run from 80 to 120.
     */
    @Override
    public int getLeft() {
        return this.cx - this.width / 2;
    }

    @Override
    public int getRight() {
        return this.cx + this.width / 2;
    }

    @Override
    public int getTop() {
        return this.cy - this.height / 2;
    }

    @Override
    public int getBottom() {
        return this.cy + this.height / 2;
    }

    public boolean isFinished() {
        EffectPart data = this.frameData();
        // A missing frame list is passed to the gate as zero frames.
        return this.loopsLeft == 0 || this.visualStart.expired(
                System.nanoTime(),
                data != null && data.frames != null ? data.frames.length : 0,
                this.visualRepeats);
    }

    public void advanceFrame() {
        if (this.isFinished()) {
            return;
        }

        // The tick runs 0, 30, 60 and back to 0, because 60 + 30 reaches 90 and is reset.
        this.frameTick = (byte) (this.frameTick + 30);
        if (this.frameTick >= 90) {
            this.frameTick = 0;
        }

        ++this.frameIndex;
        // With 4 frames and loopsLeft 1, calls show frames 0 to 3, and the fifth call wraps to 0
        // and sets loopsLeft to 0, which ends the effect. A negative count is never decreased, so
        // such an effect ends only through the gate.
        if (this.frameData() != null && this.frameIndex >= this.frameData().frames.length) {
            this.frameIndex = 0;
            if (this.loopsLeft > 0) {
                --this.loopsLeft;
            }
        }
    }

    @Override
    public void paintBack(Graphics g) {
        this.drawFrame(g, 0, 0);
    }

    public void drawFrame(Graphics graphics, int offsetX, int offsetY) {
        try {
            // When config flag 11 is set, only the effect whose skillId matches GameSrc's current
            // effect is drawn.
            if (mConfig.gI().readBoolean(11)
                    && this.skillId != GameSrc.gI().currentEffect.skillId) {
                return;
            }
            if (this.isFinished()) {
                return;
            }
            if (this.frameData() == null) {
                return;
            }
            if (this.frameIndex < 0
                    || this.frameIndex >= this.frameData().frames.length) {
                return;
            }
            byte tintIndex;
            byte anchor;
            // Frames with this image id are sized and drawn with the frame tick instead of a
            // transform, with drawingSpecialFrame set only around that call, and they are never
            // mirrored.
            if (this.frameData().frames[this.frameIndex].imageId == 5672) {
                tintIndex = this.tint;
                anchor = 3;
                if (tintIndex > 0) {
                    // Tint values 1 to 5 each pick a colour filter, and any other positive value
                    // sets none; whenever tint is positive the filter is cleared after drawing.
                    switch (tintIndex) {
                        case 1:
                            graphics.setColorFilter(-2303742);
                            break;
                        case 2:
                            graphics.setColorFilter(-16663468);
                            break;
                        case 3:
                            graphics.setColorFilter(-16744706);
                            break;
                        case 4:
                            graphics.setColorFilter(-2031616);
                            break;
                        case 5:
                            graphics.setColorFilter(-9942667);
                    }
                }
                graphics.drawingSpecialFrame = true;

                short[] size = SkillFrameSpine.resolveFrameSize(graphics,
                        this.frameData().frames[this.frameIndex].imageId,
                        this.frameTick,
                        offsetX + this.cx + this.frameData().frames[this.frameIndex].dx,
                        offsetY + this.cy + this.frameData().frames[this.frameIndex].dy,
                        anchor);
                graphics.drawingSpecialFrame = false;
                this.width = size[0];
                this.height = size[1];
                if (tintIndex > 0) {
                    graphics.clearColorFilter();
                }
            } else {
                tintIndex = this.tint;
                anchor = 3;
                if (tintIndex > 0) {
                    switch (tintIndex) {
                        case 1:
                            graphics.setColorFilter(-2303742);
                            break;
                        case 2:
                            graphics.setColorFilter(-16663468);
                            break;
                        case 3:
                            graphics.setColorFilter(-16744706);
                            break;
                        case 4:
                            graphics.setColorFilter(-2031616);
                            break;
                        case 5:
                            graphics.setColorFilter(-9942667);
                    }
                }

                short[] size;
                // Mirroring flips the sign of the horizontal offset and uses the mirrored
                // transform, while the vertical offset stays the same.
                if (this.mirrored) {
                    size = SkillFrameSpine.resolveFrameSize(graphics,
                            this.frameData().frames[this.frameIndex].imageId,
                            Utils.mirrorTransform(this.frameData().frames[this.frameIndex].transform),
                            offsetX + this.cx - this.frameData().frames[this.frameIndex].dx,
                            offsetY + this.cy + this.frameData().frames[this.frameIndex].dy,
                            anchor);
                } else {
                    size = SkillFrameSpine.resolveFrameSize(graphics,
                            this.frameData().frames[this.frameIndex].imageId,
                            Utils.transform(this.frameData().frames[this.frameIndex].transform),
                            offsetX + this.cx + this.frameData().frames[this.frameIndex].dx,
                            offsetY + this.cy + this.frameData().frames[this.frameIndex].dy,
                            anchor);
                }
                // Keeps the drawn size so that the centred bounds follow the current frame.
                this.width = size[0];
                this.height = size[1];
                if (tintIndex > 0) {
                    graphics.clearColorFilter();
                }
            }
        } catch (Exception e) {
            // Any exception while drawing is printed and swallowed, so the caller's painting
            // continues.
            Utils.println(e);
        }

    }

    @Override
    public int getKind() {
        // Without effect data the part reports kind 2, the default of EffectPart.kind.
        EffectPart data = this.frameData();
        return data == null ? 2 : data.kind;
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

    @Override
    public void paintFront(Graphics g) {
    }
}
