/*
 * Represents a map NPC whose look and animation come from a shared template table indexed by idd.
 * The constructor sizes the entity from the template, picks a random facing and may attach an
 * effect, and snapToGround then sets its height on the map. Each tick, update advances the frame
 * through the template sequence for the current status and prunes finished effects. paintBack
 * draws that frame's parts, and paintFront stacks name, detail, focus marker and bubble above the
 * top edge. Status 6 suppresses animation and drawing, and idd 72 takes its name and frames from
 * GameSrc's custom fields.
 */
package valvonix;

import java.util.Vector;

public class Npc extends Entity {
    /**
     * Index into DataCenter's NpcTemplate array; every template lookup goes through it, so it must
     * be a valid index for the loaded table.
     */
    public short idd;
    /**
     * Index into the template's frames, refreshed each update from sequences[status][idleTicks].
     */
    public byte frame;
    /**
     * Effects carried by this NPC; update attaches each one to it and removes it once finished.
     */
    public Vector effects = new Vector();
    public PriviRio_ChatBubble bubble;
    /**
     * Created on the first paint of the fixed-name template and reused after that, with only its
     * position and action frame reset each paint.
     */
    private Char tobiramaVisual;

    public Npc(byte status, int npcId, int x, int y) {
        this.status = status;
        this.idd = (short) npcId;
        this.setXY(x, y);
        // Width and height come from the template, and the bounds methods below use them with cx
        // as the horizontal centre and cy as the feet.
        this.setSize(this.getNpcTemplate().width, this.getNpcTemplate().height);
        // nextInt(2) yields 0 or 1, which maps to dir 3 or 2.
        this.dir = (byte) (Utils.nextInt(2) == 0 ? 3 : 2);
        if (npcId == 28) {
            this.effects.addElement(new PriviRio_Effect(182, 0, 0, -1));
        }

    }

    public NpcTemplate getNpcTemplate() {
        return DataCenter.gI().NpcTemplate[this.idd];
    }

    /**
     * A preview mode positions the NPC itself, and map 86 with a non-empty privirio.konoha.scenery
     * property leaves it unchanged; otherwise cy moves to the ground found at cx,cy unless status
     * is 6.
     */
    public void snapToGround() {
        if (KonohaLayerPreview.enabled()) {
            KonohaLayerPreview.positionNpc(this);
            return;
        }
        if (GameSrc.gI().mapID == 86 && !System.getProperty("privirio.konoha.scenery", "").isEmpty()) {
            return;
        }
        XYEntity ground;
        if (this.status != 6 && (ground = Char.groundAt(this.cx, this.cy)) != null) {
            this.cy = ground.cy;
        }

        this.setXY(this.cx, this.cy);
    }

    /**
     * With width 40 at cx 100, left is 80 and right is 120; with height 60 at cy 300, top is 240
     * and bottom is 300.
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
        return this.cy - this.height;
    }

    @Override
    public int getBottom() {
        return this.cy;
    }

    /**
     * Any exception, such as an index outside a template array, is swallowed and the tick simply
     * ends early.
     */
    public void update() {
        try {
            // For idd 72, visibility follows GameSrc.customNpcName: a non-empty name gives status
            // 0, otherwise status 6, which skips animation and drawing.
            if (this.idd == 72) {
                if (GameSrc.gI().customNpcName.length() > 0) {
                    this.status = 0;
                } else {
                    this.status = 6;
                }
            }

            // Non-positive hp or mp is reset to 100 on the shared template, so every NPC using
            // that template sees the change.
            if (this.getNpcTemplate().hp <= 0) {
                this.getNpcTemplate().hp = 100;
            }

            if (this.getNpcTemplate().mp <= 0) {
                this.getNpcTemplate().mp = 100;
            }

            if (this.status != 6) {
                // The bubble is anchored just above the top edge and is dropped once its update
                // returns true.
                if (this.bubble != null && this.bubble.update(this.getCenterX(), this.cy - this.height + 2)) {
                    this.bubble = null;
                }

                // idleTicks wraps at the length of the current status sequence, so a 4-entry
                // sequence cycles 0,1,2,3,0; the entry found there is the frame index.
                ++this.idleTicks;
                if (this.idleTicks >= this.getNpcTemplate().sequences[this.status].length) {
                    this.idleTicks = 0;
                }

                this.frame = this.getNpcTemplate().sequences[this.status][this.idleTicks];

                // Walks backwards so that removing a finished effect does not shift elements not
                // yet visited.
                for (int i = this.effects.size() - 1; i >= 0; --i) {
                    PriviRio_Effect effect = (PriviRio_Effect) this.effects.elementAt(i);
                    effect.attachTo(this);
                    if (effect.isFinished()) {
                        this.effects.removeElement(effect);
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Draws nothing when status is 6 or skipEntityPaint is true, and any exception ends the paint
     * silently.
     */
    @Override
    public void paintBack(Graphics g) {
        try {
            if (this.status != 6 && !Utils.skipEntityPaint()) {
                int k;
                // A template with one fixed name is first offered to CostumeSpine.drawBoss through
                // the reused Char; when that returns true, the frame-part drawing is skipped.
                if ("Senju Tobirama".equalsIgnoreCase(this.getNpcTemplate().name.trim())) {
                    if (tobiramaVisual == null) {
                        tobiramaVisual = new Char();
                        tobiramaVisual.idEntity = this.idEntity;
                        tobiramaVisual.arrItemBody = new Item[19];
                        CostumeSpine.preloadBoss(529);
                    }
                    tobiramaVisual.cx = this.cx;
                    tobiramaVisual.cy = this.cy;
                    tobiramaVisual.actionFrame = 0;
                    if (CostumeSpine.drawBoss(g, tobiramaVisual, this.cx, this.cy, !this.isFacingRight(), 529)) {
                        // The name label stands over the rig's own height.
                        this.height = CostumeSpine.bossVisualHeight(tobiramaVisual);
                        return;
                    }
                }

                // For idd 72 the same frame index is read from the custom template instead, so it
                // must be valid in both tables.
                PriviRio_Frame frame = this.getNpcTemplate().frames[this.frame];
                if (this.idd == 72) {
                    frame = DataCenter.gI().NpcTemplate[GameSrc.gI().customNpcTemplate].frames[this.frame];
                }

                // Parts are drawn at offsets from cx,cy with anchor 33. idd 72 always uses the
                // plain transform. Others keep it only when not facing right and indexData isn't
                // 235; otherwise the transform is mirrored and dx negated, so a part at dx 10
                // lands at cx-10.
                for (k = 0; k < frame.parts.length; ++k) {
                    if (this.idd == 72) {
                        PriviRio_Sprites.drawImage(g, frame.parts[k].imageId, Utils.transform(frame.parts[k].transform), this.cx + frame.parts[k].dx, this.cy + frame.parts[k].dy, 33);
                        continue;
                    }

                    if (!this.isFacingRight() && this.getNpcTemplate().indexData != 235 && this.idd != 72) {
                        PriviRio_Sprites.drawImage(g, frame.parts[k].imageId, Utils.transform(frame.parts[k].transform), this.cx + frame.parts[k].dx, this.cy + frame.parts[k].dy, 33);
                    } else {
                        PriviRio_Sprites.drawImage(g, frame.parts[k].imageId, Utils.mirrorTransform(frame.parts[k].transform), this.cx - frame.parts[k].dx, this.cy + frame.parts[k].dy, 33);
                    }
                }

                // idd 47 gets one extra image 30 pixels right of cx at the feet.
                if (this.idd == 47) {
                    PriviRio_Sprites.drawImage(g, 4139, 0, this.cx + 30, this.cy, 33);
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * idd 72 reports the custom name from GameSrc; all others use the template name.
     */
    @Override
    public String getName() {
        return this.idd == 72 ? GameSrc.gI().customNpcName : this.getNpcTemplate().name;
    }

    /**
     * Uses the template hp on both sides of the slash, so hp 100 gives "100/100".
     */
    @Override
    public String getTitle() {
        return this.getNpcTemplate().hp + "/" + this.getNpcTemplate().hp;

    }

    /**
     * Same form as getTitle, built from the template mp.
     */
    @Override
    public String getTooltip() {
        return this.getNpcTemplate().mp + "/" + this.getNpcTemplate().mp;

    }

    /**
     * Cycles 1 to 5 by idd; for example idd 12 gives 12%5+1 = 3.
     */
    public int getStyle() {
        return this.idd % 5 + 1;
    }

    /**
     * Labels are skipped for indexData 235, when names are hidden, and for status 4 or 6. Text
     * stacks upward in 10-pixel steps from just above the top edge.
     */
    @Override
    public void paintFront(Graphics g) {
        if (this.getNpcTemplate().indexData != 235 && !GameSrc.gI().hideNames) {
            if (this.status != 4 && this.status != 6) {
                int y = this.cy - this.height + 2;
                // idd 0 and 1 get no name text but can still show the focus marker and bubble.
                if (this.idd >= 2) {
                    if (this.idd == 72) {
                        y -= 10;
                        // The custom name goes on the lower line, with the template name above it
                        // in the bold face, outlined and shadowed.
                        mFont.drawString(g, GameSrc.gI().customNpcName, this.cx, y, 2, -1);
                        y -= 10;
                        mFont.drawStyledString(mFont.bold, g, this.getNpcTemplate().name, this.cx, y, 2, -16648198, 3, 0);
                    } else {
                        y -= 10;
                        mFont.drawString(g, this.getNpcTemplate().name, this.cx, y, 2, -1);
                        if (this.getNpcTemplate().detail.length() > 0) {
                            y -= 10;
                            mFont.drawString(g, this.getNpcTemplate().detail, this.cx, y, 2, -7812062);
                        }
                    }
                }

                if (GameSrc.gI().focusedObject != null && GameSrc.gI().focusedObject.equals(this)) {
                    y -= 10;
                    GameSrc.gI().focusMarker.setXY(this.cx, y);
                    GameSrc.gI().focusMarker.paint(g, 0, 0);
                }

                if (this.bubble != null) {
                    this.bubble.paint(g);
                }
            }

        }
    }

    /**
     * idd 47 reports kind 4; every other NPC reports 3.
     */
    @Override
    public int getKind() {
        return this.idd == 47 ? 4 : 3;
    }
}
