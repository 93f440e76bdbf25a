/*
 * A mob on the map. The server places it, moves it, and tells its HP; the client walks it to the
 * point it was sent to, eases its HP bar down on damage, shows the damage as a number, and after
 * death keeps the body for hideTime before hiding it until the server revives it. Status 0 is
 * dead, 1 standing, 2 walking, 4..6 busy (4 hit, 5 stunned, 6 gone).
 */
package valvonix;

public class Mob extends Entity {
    /** Template id, an index into DataCenter's MobTemplate table. */
    public short id;
    public int hp, hpFull;
    public int level;
    /** 0 for a normal mob; boss levels (1 undead, 2 super undead, 8 and 9 large bosses). */
    public byte levelBoss;
    public boolean hasBossProfile;
    public boolean hidden;
    /** 2 while the server protects the mob (it cannot be hurt). */
    public byte mode;
    /** Ticks until the mob can be targeted again (a spawn shield). */
    public int timer;
    /** When a dead mob's body is hidden, in Utils.time() milliseconds; 0 while alive. */
    public long hideTime;
    /** HP bar easing state (NormalMobHpBar.fraction); -1 means no state yet. */
    public float barGoal = -1f, barStart;
    public long barSince;
    private short toX, toY;
    private int hitTicks;

    public Mob(int idEntity, int templateId, int x, int y, int hp, int hpFull) {
        this.idEntity = idEntity;
        this.id = (short) templateId;
        setXY(x, y);
        toX = cx;
        toY = cy;
        this.hp = hp;
        this.hpFull = hpFull;
        this.status = (byte) (hp > 0 ? 1 : 0);
        MobTemplate template = getMobTemplate();
        setSize(template.width, template.height);
        this.dir = (byte) (Utils.nextInt(2) == 0 ? 3 : 2);
    }

    public MobTemplate getMobTemplate() {
        return DataCenter.gI().MobTemplate[id];
    }

    public boolean isDead() {
        return hp <= 0 || status == 0;
    }

    public boolean isProtected() {
        return mode == 2;
    }

    public boolean isTargetable() {
        return !hidden && !isDead() && timer <= 0 && status != 6;
    }

    /** The server moved the mob: it walks there. */
    public void moveTo(int x, int y) {
        toX = (short) x;
        toY = (short) y;
    }

    /**
     * The server's HP for the mob. A drop shows the damage number (a critical hit in the
     * critical font) and the hit pose; reaching 0 kills it, and its body hides 1.5 s later.
     */
    public void setHp(int newHp, boolean critical) {
        int damage = hp - newHp;
        hp = Math.max(0, newHp);
        if (damage > 0) {
            GameSrc.gI().effects.addElement(new PriviRio_HitEffect(this, damage, critical));
            if (!isBusy()) {
                status = 4;
                hitTicks = 6;
            }
        }
        if (hp <= 0) {
            status = 0;
            hideTime = Utils.time() + 1500;
        } else if (hidden || status == 0) {
            hidden = false;
            hideTime = 0;
            status = 1;
        }
    }

    public void update() {
        if (timer > 0) {
            timer--;
        }
        if (isDead()) {
            if (!hidden && hideTime > 0 && Utils.time() >= hideTime) {
                hidden = true;
            }
            return;
        }
        if (status == 4 && --hitTicks <= 0) {
            status = 1;
        }
        if (cx != toX || cy != toY) {
            int step = Math.max(1, moveSpeed / 4);
            int dx = Math.max(-step, Math.min(step, toX - cx));
            int dy = Math.max(-step, Math.min(step, toY - cy));
            if (dx != 0) {
                dir = (byte) (dx > 0 ? 2 : 3);
            }
            setXY(cx + dx, cy + dy);
            if (!isBusy()) {
                status = 2;
            }
        } else if (status == 2) {
            status = 1;
        }
        frameIndex = (byte) ((frameIndex + 1) % 16);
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

    /** The body, lying flat once dead; a hit flashes it. */
    @Override
    public void paintBack(Graphics g) {
        if (hidden || Utils.skipEntityPaint()) {
            return;
        }
        GroundSceneDiagnostics.mobDraw();
        if (drawVisual(g)) {
            return;
        }
        g.setColor(0x202020);
        g.setOpacity(50);
        g.fillRect(cx - width / 2, cy - 3, width, 5);
        g.resetOpacity();
        if (isDead()) {
            g.setColor(0x6a5a4a);
            g.fillRect(getLeft(), cy - height / 4, width, height / 4);
            return;
        }
        int bob = status == 2 ? frameIndex / 2 % 2 : frameIndex / 8 % 2;
        g.setColor(status == 4 ? 0xffffff : levelBoss > 0 ? 0x9a3ad8 : 0x4aa84a);
        g.fillRect(getLeft(), getTop() + bob, width, height - bob);
        g.setColor(0x000000);
        int eyeX = isFacingRight() ? getRight() - 8 : getLeft() + 5;
        g.fillRect(eyeX, getTop() + 5 + bob, 3, 3);
    }

    /** The name and, for normal mobs, the HP bar above the body. */
    @Override
    public void paintFront(Graphics g) {
        if (hidden || isDead() || GameSrc.gI().hideNames) {
            return;
        }
        int top = getTop() - 8;
        if (NormalMobHpBar.normal(this)) {
            NormalMobHpBar.draw(g, this, cx - NormalMobHpBar.WORLD_W / 2f, top, false);
        }
        mFont.drawString(mFont.smallFont, g, getName(), cx, top - 2 - mFont.getHeight(mFont.smallFont), 2,
                0xffffff, 0x000000);
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public String getName() {
        return getMobTemplate().name;
    }

    @Override
    public String getTitle() {
        return hp + "/" + hpFull;
    }

    @Override
    public String getTooltip() {
        return "Lv " + level;
    }

    // ---- Spine body ----

    /**
     * The server's Spine rig for this template (SVP1 kind mob), once its package is loaded: walking
     * plays "move", death "death" once, else "idle" (a missing state falls back to "idle"; a body
     * without "death" lies as the plain body). False while there is none, so the plain body stands in.
     */
    private boolean drawVisual(Graphics g) {
        SpineVisualConfig.Binding rig = SpineVisualState.get("mob", id);
        if (rig == null) {
            return false;
        }
        String state = isDead() ? "death" : status == 2 ? "move" : "idle";
        if (!isDead() && !rig.animations.containsKey(state)) {
            state = "idle";
        }
        long since = isDead() ? Utils.time() - (hideTime - 1500) : Utils.time() % 3600000L;
        return SpineVisualRenderer.draw(g, this, rig, state, since / 1000f, !isDead(), cx, cy, !isFacingRight());
    }
}
