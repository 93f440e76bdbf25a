/*
 * A character on the map: the player (Char.gI()) or another player the server shows. It walks
 * along a queue of points (pointMove, then vPointMove) at its movement speed, the player also by
 * held arrow keys, keeping to walkable ground (Entity.canMoveTo and the map's collision polygons).
 * It faces the way it last moved (dir 2 right, 3 left), carries its HP for the HP bar, and is
 * painted as a body, its name and its HP bar.
 */
package valvonix;

import java.util.Vector;

public class Char extends Entity {
    private static Char me;

    public String name = "";
    public String username;
    public int idClass;
    public byte gioiTinh;
    public int clevel = 1;
    public int hp, hpFull, mp, mpFull;
    /** HP bar easing state (NormalMobHpBar.characterFraction); a negative goal means none yet. */
    public float hpBarGoal = -1f, hpBarStart;
    public long hpBarSince;
    public int hpBarMaximum;

    /** The point walked to now, and the points after it. */
    public PointMove pointMove;
    public final Vector vPointMove = new Vector();
    /** Pixels per move frame (the legacy speed); speed carries the server's centi-pixel speed. */
    public int speedMove = 4;
    private final MovementSpeed speed = MovementSpeed.create();
    public short lastX, lastY;
    public byte faceDir = 2;
    public byte walking;
    public int animStep;
    public int actionFrame;

    public Entity target;
    public Entity actionTarget;
    public final Vector vEffect = new Vector();
    public byte typePK;
    public int idCharPk = -1;
    public boolean isCuuSat;
    public boolean hidden, immune, invisible;
    public Item[] arrItemBody;
    /** The skill the player picked to cast, if any; the primary attack the bar starts from. */
    public Skill selectedSkill, primarySkill;
    /** The skill template the server last selected for the player, or -1. */
    public short serverSelectedSkillTemplate = -1;
    /** The cast whose wind-up is playing, and the one waiting for it to end. */
    public PriviRio_CastWindup activeCast, pendingCast;
    /** Updates left in the active cast's wind-up. */
    private int windupSteps;
    static final int WINDUP_STEPS = 6;
    public static final byte USE_SKILL = 20;

    // ---- looks (costume rigs read these; the character message sets them) ----
    /** Body pose for the costume rigs: 0 standing, 1 running, 6 dead (2 jump, 3 fly, 4 fall). */
    public byte actionState;
    public int idChar;
    /** With useCostumeSelect, selectCaiTrang 1 hides the costume, 2 the weapon slot, 3 both. */
    public boolean useCostumeSelect;
    public byte selectCaiTrang;
    public boolean transformed, hideFashion, hidesSlot14, hidesSlot16;
    /** A costume id that replaces the worn one, or -1. */
    public int costumeOverride = -1;
    public boolean stateFlag;
    /** Counted up by each cast, with its time, so the rig plays the attack once. */
    public int costumeCastSequence;
    public long costumeCastNanos;
    /** Whether the worn mount costume shows a mount effect (slot 16 holds a mount item). */
    public boolean hasFashionMountEffect() {
        return mountShown || !hidesSlot16 && arrItemBody != null && arrItemBody.length > 16 && arrItemBody[16] != null;
    }

    public Char() {
        setSize(24, 50);
        dir = 2;
        status = 1;
    }

    public static Char gI() {
        if (me == null) {
            me = new Char();
        }
        return me;
    }

    /** Replaces the player with a fresh character (a new login). */
    public static void setMe(Char c) {
        me = c;
    }

    public boolean isMe() {
        return this == me;
    }

    public int level() {
        return clevel;
    }

    public boolean isHidden() {
        return hidden || status == 6;
    }

    public boolean isFacingLeft() {
        return !isFacingRight();
    }

    /** The server's movement speed in hundredths of a pixel per frame, or -1 before it sent one. */
    public int movementSpeedWire() {
        return speed.wire();
    }

    /** The speed-update message: centi-pixels per frame; the legacy speed follows it. */
    public void setMovementSpeed(int centiPx) {
        speed.set(centiPx);
        speedMove = Math.max(1, speed.ceiling());
    }

    /**
     * The ground point for (x, y): on a map with collision polygons the nearest walkable point
     * straight below (or, failing that, above) it; on a map without them the point itself.
     * Null when the game has no map.
     */
    public static XYEntity groundAt(int x, int y) {
        GameSrc game = GameSrc.gI();
        if (game.maxX <= 0 || game.maxY <= 0) {
            return null;
        }
        if (game.blockMap == null || game.blockMap.blockMaps.length == 0) {
            return XYEntity.create(x, y);
        }
        for (int d = 0; d < game.maxY; d += 2) {
            if (y + d < game.maxY && game.blockMap.isWalkable(x, y + d, game.maxX, game.maxY)) {
                return XYEntity.create(x, y + d);
            }
            if (y - d > 0 && game.blockMap.isWalkable(x, y - d, game.maxX, game.maxY)) {
                return XYEntity.create(x, y - d);
            }
        }
        return null;
    }

    /** Whether this character may stand at (x, y): the Entity rule and the collision polygons. */
    public boolean walkable(int x, int y) {
        if (!canMoveTo(x, y)) {
            return false;
        }
        GameSrc game = GameSrc.gI();
        return game.blockMap == null || game.blockMap.isWalkable(x, y, game.maxX, game.maxY);
    }

    /**
     * Walks to (x, y): around the collision polygons when a route exists, else straight. The
     * points are queued; update walks them.
     */
    public void moveTo(int x, int y) {
        Vector path = MoveSmart.findPath(this, XYEntity.create(x, y), true);
        if (path == null) {
            path = new Vector();
            path.addElement(XYEntity.create(cx, cy));
            path.addElement(XYEntity.create(x, y));
        }
        stopMove();
        for (int i = 1; i < path.size(); i++) {
            XYEntity p = (XYEntity) path.elementAt(i);
            vPointMove.addElement(new PointMove(p.cx, p.cy, speedMove));
        }
        if (!vPointMove.isEmpty()) {
            pointMove = (PointMove) vPointMove.firstElement();
            vPointMove.removeElementAt(0);
        }
    }

    public void stopMove() {
        pointMove = null;
        vPointMove.removeAllElements();
        walking = 0;
        if (status == 2) {
            status = 1;
        }
    }

    /**
     * Casts a skill at a target (null for a skill cast on oneself): the character faces the
     * target and the cast waits (pendingCast, the latest replacing an earlier one) until no
     * wind-up plays; then it is released.
     */
    public void useSkill(Skill skill, Entity target) {
        if (skill == null) {
            return;
        }
        setDir(target);
        pendingCast = new PriviRio_CastWindup(skill, target);
    }

    /**
     * One update of the casts: the active wind-up plays on for WINDUP_STEPS updates; once it is
     * over the waiting cast is released if Treo allows it (TreoQuai.allowWindup), and its
     * wind-up starts. A released cast tells the server ([short skill id][int target id][byte
     * target kind: 0 none, 1 mob, 2 character]), plays its visuals and waits out its cooldown.
     */
    private void updateCast() {
        if (activeCast != null && --windupSteps > 0) {
            return;
        }
        activeCast = null;
        PriviRio_CastWindup cast = pendingCast;
        pendingCast = null;
        if (cast == null || !GameSrc.gI().treoQuai.allowWindup(this, cast)) {
            return;
        }
        activeCast = cast;
        windupSteps = WINDUP_STEPS;
        Skill skill = cast.skill;
        Entity target = cast.target;
        setDir(target);
        // The cast's sound by its skill (the action), full volume for the player's own casts.
        SoundManager.getInstance().playEventSound(idClass, skill.idTemplate, isMe());
        skill.time = Utils.time() + skill.coolDown;
        mp = Math.max(0, mp - skill.mpUse);
        castVisuals(skill.idTemplate, target);
        try {
            Message m = new Message(USE_SKILL);
            m.writeShort(skill.id);
            m.writeInt(target == null ? -1 : target.idEntity);
            m.writeByte(target instanceof Mob ? 1 : target instanceof Char ? 2 : 0);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
        }
    }

    /** Turns to face dx (positive right, negative left); zero keeps the facing. */
    public void face(int dx) {
        if (dx != 0) {
            dir = faceDir = (byte) (dx > 0 ? 2 : 3);
        }
    }

    /** One logic tick: walk the queued points or, for the player, the held keys. */
    public void update() {
        updateCast();
        lastX = cx;
        lastY = cy;
        int step = Math.max(1, speed.next(speedMove));
        // On the ground map the plane walks every character; the legacy walk below waits.
        GroundMapMovement.step(this);
        if (GroundMapMovement.active()) {
            // The player's held keys (or pad) walk the plane; step leaves a held direction to keys.
            if (isMe() && !GameSrc.gI().keyboard.locked) {
                GroundMapMovement.keys(GameSrc.gI());
            }
            if (!GroundMapMovement.animate(this)) {
                updateFrame();
            }
            return;
        }
        if (pointMove != null) {
            walkTowards(pointMove.cx, pointMove.cy, step);
            if (pointMove != null && cx == pointMove.cx && cy == pointMove.cy) {
                if (vPointMove.isEmpty()) {
                    pointMove = null;
                } else {
                    pointMove = (PointMove) vPointMove.firstElement();
                    vPointMove.removeElementAt(0);
                }
            }
        } else if (isMe() && !GameSrc.gI().keyboard.locked && !GroundMapMovement.keys(GameSrc.gI())) {
            GameSrc game = GameSrc.gI();
            int dx = (game.keyboard.held[6] ? 1 : 0) - (game.keyboard.held[4] ? 1 : 0);
            int dy = (game.keyboard.held[8] ? 1 : 0) - (game.keyboard.held[2] ? 1 : 0);
            if (dx != 0 || dy != 0) {
                face(dx);
                int nx = cx + dx * step, ny = cy + dy * step;
                // Slides along a wall: when the diagonal is blocked, each axis is tried alone.
                if (walkable(nx, ny)) {
                    setXY(nx, ny);
                } else if (dx != 0 && walkable(nx, cy)) {
                    setXY(nx, cy);
                } else if (dy != 0 && walkable(cx, ny)) {
                    setXY(cx, ny);
                }
            }
        }
        boolean moved = cx != lastX || cy != lastY;
        walking = (byte) (moved ? 1 : 0);
        actionState = (byte) (hp <= 0 && hpFull > 0 ? 6 : moved ? 1 : 0);
        if (!isBusy()) {
            status = (byte) (moved ? 2 : 1);
        }
        updateFrame();
    }

    /** Steps straight towards (x, y) by at most step pixels on each axis, stopping at walls. */
    private void walkTowards(int x, int y, int step) {
        int dx = Math.max(-step, Math.min(step, x - cx));
        int dy = Math.max(-step, Math.min(step, y - cy));
        face(dx);
        int nx = cx + dx, ny = cy + dy;
        if (!isMe() || walkable(nx, ny)) {
            setXY(nx, ny);
        } else {
            // Blocked: the rest of the walk is dropped.
            stopMove();
        }
    }

    /** Advances the body animation: walking cycles four frames, standing breathes on two. */
    public void updateFrame() {
        animStep++;
        actionFrame = walking != 0 ? animStep / 2 % 4 : animStep / 8 % 2;
    }

    @Override
    public int getLeft() {
        return cx - width / 2;
    }

    @Override
    public int getRight() {
        return cx + width / 2;
    }

    @Override
    public int getTop() {
        return cy - height;
    }

    @Override
    public int getBottom() {
        return cy;
    }

    public void paint(Graphics g) {
        paintBack(g);
        paintFront(g);
    }

    /**
     * Draws this character's body somewhere else (a preview): at x, y, facing left when flip,
     * without its name or bar; the effects, height and frame are the preview's.
     */
    public void paint(Graphics g, int x, int y, Vector effects, int h, int frame, boolean flip) {
        short oldX = cx, oldY = cy;
        byte oldDir = dir;
        int oldFrame = actionFrame;
        try {
            setXY(x, y);
            dir = (byte) (flip ? 3 : 2);
            actionFrame = frame;
            paintBack(g);
            for (int i = 0; effects != null && i < effects.size(); i++) {
                ((Entity) effects.elementAt(i)).paintBack(g);
            }
        } finally {
            setXY(oldX, oldY);
            dir = oldDir;
            actionFrame = oldFrame;
        }
    }

    /** The body: a shadow at the feet and the figure, bobbing with the animation frame. */
    @Override
    public void paintBack(Graphics g) {
        if (isHidden() || invisible && !isMe()) {
            return;
        }
        // Behind the body: the summon, the mount and the companion beast; a rider sits on the seat.
        summonVisual.draw(g, this);
        ThanLongSpine.draw(g, this);
        ViThuSpine.draw(g, this);
        int seatX = ThanLongMount.renderX(this) - cx, seatY = ThanLongMount.renderY(this) - cy;
        g.translateX += seatX;
        g.translateY += seatY;
        try {
            paintBody(g);
        } finally {
            g.translateX -= seatX;
            g.translateY -= seatY;
        }
    }

    private final Vector looks = new Vector();

    /**
     * A worn costume (and a dead body) is drawn by its rig; a character without one is drawn in
     * the default looks of its appearance's layers (gender and class), with its wings.
     */
    private void paintBody(Graphics g) {
        if (CostumeSpine.visible(this) || actionState == 6) {
            CostumeSpine.draw(g, this, cx, cy, isFacingLeft());
            return;
        }
        looks.removeAllElements();
        DataCenter.gI().appearances[PriviRio_Appearance.index(0, gioiTinh, idClass, idChar, 0, 0)].fillLayers(looks, 0);
        CostumeSpine.drawDefaultLayers(g, this, looks, cx, cy, isFacingLeft());
    }

    /** The name (a rival of the other faction on the battlefield, map 41, in red), the title and the HP bar above the head. */
    @Override
    public void paintFront(Graphics g) {
        if (isHidden() || invisible && !isMe() || GameSrc.gI().hideNames) {
            return;
        }
        int top = getTop() - 8;
        NormalMobHpBar.drawCharacter(g, this, getLeft(), top, width, false);
        mFont.drawString(mFont.defaultFont, g, name, cx, top - 2 - mFont.getHeight(mFont.defaultFont), 2,
                isMe() ? 0xffffff : GameSrc.gI().mapID == 41 && BattlefieldFaction.permits(this) ? 0xff6060 : 0xffe080, 0x000000);
        drawTitle(g, top - 4 - mFont.getHeight(mFont.defaultFont));
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return hp + "/" + hpFull;
    }

    @Override
    public String getTooltip() {
        return "Lv " + clevel;
    }

    // ---- bag and purse ----

    /** The bag's slots as the server last sent them (-56); empty until then. */
    public Item[] arrItemBag = new Item[0];
    /** Silver, locked silver, gold and locked gold, as the bag reply carries them. */
    public long bac, bacKhoa, vang, vangKhoa;

    // ---- title ----

    /** The title the server gave this character (-112), or -1 for none. */
    public int titleId = -1;

    /** The title's Spine rig (SVP1 kind title) looping over the name, once its package is loaded; a summon on stage hides it. */
    private void drawTitle(Graphics g, int y) {
        if (titleId >= 0 && !summonVisual.hidesOwnerTitle(this)) {
            SpineVisualRenderer.draw(g, this, SpineVisualState.get("title", titleId), "loop",
                    Utils.time() % 3600000L / 1000f, true, cx, y, false);
        }
    }

    // ---- companion beast, summon and mount ----

    /** The beast the server last showed for this character (-118), or null. */
    public ViThuState viThuState;
    /** When the beast's shield ends (System.currentTimeMillis); the mob idEntity or -2-player the beast attacks, -1 none. */
    public long viThuShieldUntil;
    public int viThuTarget = -1;
    /** The details of a beast item in the bag, from the last -118 type 7/8 reply. */
    public ViThuBagDetails bagBeastDetails;
    /** The summon the server started for this character (SMV1), drawn behind it. */
    public final SummonVisual summonVisual = new SummonVisual();
    /**
     * A cast's visuals: the costume plays its attack, the composite effect of the skill's motion
     * (Skill70Registry.baseId) starts at the caster, and the Spine effects play: Dao (41) on the
     * caster and a splash on the target, the level-70, PvP, Moc Long and Daikokuten skills (42-51)
     * on the caster and on the mob hit, or their impact on a character target.
     */
    public void castVisuals(int template, Entity target) {
        CostumeSpine.cast(this);
        DataCenter dc = DataCenter.gI();
        PriviRio_SkillMotion motion = dc.skillMotions.get(Skill70Registry.baseId(template));
        // The catalog may hide a skill's cast (flag 1); book-only (PvP) skills hide it by default.
        if (motion != null && !DynamicSkillCatalog.hideCast(template, PvpSkillRegistry.isPvpOnly(template)) && motion.effectId >= 0 && motion.effectId < dc.effects.length && dc.effects[motion.effectId] != null) {
            PriviRio_SpellEffect spell = new PriviRio_SpellEffect(motion.effectId, cx, cy - height / 2);
            spell.effect.flipped = isFacingLeft();
            GameSrc.gI().addEntity(spell);
        }
        if (template == DaoSkill70.TEMPLATE_ID) {
            DaoSpineFx.cast(this, target);
            DaoSpineFx.splash(target);
        } else if (template >= 42 && template <= 51 && target instanceof Char) {
            Skill70SpineFx.bossAttack(this, target, template);
        } else if (template >= 42 && template <= 51) {
            Skill70SpineFx.cast(this, target, template);
            if (target instanceof Mob) Skill70SpineFx.hit((Mob) target, template);
        }
    }

    /**
     * The server shows this character (it arrives, or its looks change): its costume, or the
     * default rig of its looks, starts loading, and the costume catalogs are prefetched.
     */
    public void arrived() {
        CostumeSpine.preload(this);
        SpineAssets.prefetchCharacter("costume_weapons");
    }

    /** The server shows this character on its mount (the looks message -116, after a mount request). */
    public boolean mountShown;

    // ---- item arrays by type ----

    /** The character's array that items of this TYPE_TEMP come from: 0 is the bag, the one kept here. */
    public Item[] getItemsByType(int type) {
        if (type != 0) throw new IllegalArgumentException("no item array of type " + type);
        return arrItemBag;
    }
}
