/*
 * The game screen: the map the player is on (id, zone, size, collision polygons) with its NPCs,
 * mobs, other characters, ground items and effects; the focus (the tapped target and its ground
 * marker, the focused NPC); the keys held and the taps on the world; and the update and paint
 * passes. The world is drawn through the camera, which follows the player, at WorldView's zoom;
 * the HUD is drawn over it unscaled.
 */
package valvonix;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Matrix4;

import java.util.Vector;

public class GameSrc extends MainScreen {
    private static GameSrc instance;

    /** Set while a zone change asked for by a party follower is under way. */
    public static boolean changingZone;

    public short mapID = -1;
    public byte zoneID;
    public int maxX, maxY;
    public XYBlockMap blockMap;
    public boolean mapLoaded, changingMap;

    public final Vector vMob = new Vector();
    public final Vector vChar = new Vector();
    public final Vector vNpc = new Vector();
    public final Vector vItemMap = new Vector();
    /** Ground items the player asked to pick up and the server has not answered yet. */
    public final Vector vItemMapPickUp = new Vector();
    /** Short-lived entities drawn in the scene: hit numbers and effect parts. */
    public final Vector effects = new Vector();
    /** What the last paint drew, in paint order. */
    public final Vector sceneObjects = new Vector();

    /** The attack target (a Mob or a Char), with its ground marker. */
    public Entity focusTarget;
    /** The focused non-target object, such as a tapped NPC. */
    public Entity focusedObject;
    public int focusIndex;
    public final PriviRio_TargetMarker targetMarker = new PriviRio_TargetMarker(false, 0, 0, null);
    public final FocusArrow focusMarker = new FocusArrow();

    public final Keys keyboard = new Keys();
    /** 1000 while no action is in progress. */
    public int actionProgress = 1000;
    public boolean autoCombat, autoPaused, autoWalking, screenLocked, hideNames, busy, inputLocked;
    public PriviRio_TravelTarget travelTarget;
    /** The name and template idd 72 shows, set by the server; empty hides that NPC. */
    public String customNpcName = "";
    public int customNpcTemplate;

    /** The HUD (buttons, chat panel, menus over the world) and its parts. */
    public PriviRio_MainPanel hud;
    public PriviRio_Widget chatIcon;
    public PriviRio_Panel chatPanel;
    /** The skill tool bar, when one is shown; the zoom widget centres on it. */
    public PriviRio_Panel toolPanel;
    /** The window open over the game (a dialog or panel), or null. */
    public PriviRio_Layer openDialog;
    /** The player's character once the server has sent it. */
    public Char mainChar;
    /** Sound entries (SoundEntry) playing for this screen. */
    public final Vector activeEntries = new Vector();
    private boolean hudPressed;
    /** The gesture under way: 1 the chat icon (ChatHud), 2 the zoom widget (WorldView), 0 none. */
    private int gesture;

    /** The 12 skill bar slots. */
    public final Skill[] quickSlots = new Skill[12];
    /** The effect shown alone while config flag 11 (show one effect) is on. */
    public PriviRio_SkillEffect currentEffect;

    /** Auto-training (Treo): fights, loots and walks routes while it is on. */
    public TreoQuai treoQuai;

    /** The skills the player has learned: the server's roster, and the list the skill screen shows. */
    public Skill[] skills = new Skill[0];
    public final Vector skillList = new Vector();
    /** The on-screen pad, shown on the ground map (107) beside the keys. */
    public Joystick joystick;
    public static final byte PICK_UP = 9;

    /** The player's party (members in the server's order, the leader first). */
    public final Party party = new Party();
    public static final byte PARTY_INVITE = 12, PARTY_JOIN = 13;

    /** Top-left of the view in map units. */
    public int cameraX, cameraY;
    private int pressX, pressY;
    private boolean pressed;
    private final Matrix4 worldMatrix = new Matrix4(), screenMatrix = new Matrix4();

    public static GameSrc gI() {
        if (instance == null) {
            instance = new GameSrc();
        }
        return instance;
    }

    /** The game screen when one exists, else null (unlike gI, creates none). */
    public static GameSrc current() {
        return instance;
    }

    private GameSrc() {
        treoQuai = new TreoQuai(this);
        hud = new PriviRio_MainPanel(this);
        hud.build();
    }

    /** The party as the server last listed it. */
    public static class Party {
        public final Vector members = new Vector();

        public boolean isEmpty() {
            return members.isEmpty();
        }

        /** The player leads when the party's first member is the player. */
        public boolean isLeader() {
            return !members.isEmpty() && ((PriviRio_PartyMember) members.firstElement()).name.equals(Char.gI().name);
        }

        public boolean hasMember(String name) {
            for (int i = 0; i < members.size(); i++) {
                if (((PriviRio_PartyMember) members.elementAt(i)).name.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final byte ACTIVATE_SLOT = 21;

    /** Asks the server to use what the player wears in a body slot ([byte slot]), such as 14's transformation. */
    public static void activateSlot(int slot) {
        try {
            Message m = new Message(ACTIVATE_SLOT);
            m.writeByte(slot);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
        }
    }

    /** Asks the server to invite a player to the party. */
    public static void inviteParty(String name) {
        sendName(PARTY_INVITE, name);
    }

    /** Asks the server to join the party that a player leads. */
    public static void requestJoinParty(String leader) {
        sendName(PARTY_JOIN, leader);
    }

    private static void sendName(byte cmd, String name) {
        try {
            Message m = new Message(cmd);
            m.writeUTF(name);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
        }
    }

    /** An on-screen pad: its box and its knob. */
    public static class Joystick {
        public PriviRio_Knob knob;
        public int originX, originY, width, height;
        private boolean held;

        public boolean pressed() {
            return held;
        }
    }

    /** Which keys are held, by the game's key numbers: 4 left, 6 right, 2 up, 8 down. */
    public static class Keys {
        public final boolean[] held = new boolean[16];
        public boolean locked;
    }

    /** The small arrow shown over the focused NPC's name. */
    public static class FocusArrow extends PriviRio_Positioned {
        public void paint(Graphics g, int dx, int dy) {
            int bob = DataCenter.gI().gameTick / 4 % 2;
            g.setColor(0xffe040);
            for (int i = 0; i < 4; i++) {
                g.fillRect(cx + dx - 4 + i, cy + dy - 6 + i + bob, 8 - 2 * i, 1);
            }
        }
    }

    public boolean isReady() {
        return mapLoaded && !changingMap && DataCenter.gI().currentScreen == this;
    }

    public MapTemplate getMapTemplate() {
        MapTemplate[] maps = DataCenter.gI().MapTemplate;
        return mapID >= 0 && mapID < maps.length && maps[mapID] != null ? maps[mapID] : new MapTemplate(mapID);
    }

    /** Event maps are the map kinds from 16 up. */
    public boolean isEventMap() {
        return getMapTemplate().type >= 16;
    }

    /**
     * Enters a map: the lists are emptied, the map's size and collision set, the map's music
     * started, and this screen shown. The server's lists follow through the add methods.
     */
    public void loadMap(int mapId, int zoneId, int width, int height, XYBlockMap blocks) {
        treoQuai.beginWorldRefresh();
        vMob.removeAllElements();
        vChar.removeAllElements();
        vNpc.removeAllElements();
        vItemMap.removeAllElements();
        vItemMapPickUp.removeAllElements();
        effects.removeAllElements();
        focusTarget = null;
        focusedObject = null;
        focusIndex = 0;
        targetMarker.markerShown = false;
        mapID = (short) mapId;
        zoneID = (byte) zoneId;
        maxX = width;
        maxY = height;
        blockMap = blocks;
        Char.gI().stopMove();
        DataCenter.mapEpoch++;
        SoundManager.getInstance().setStage(mapId);
        mainChar = Char.gI();
        hud.build();
        mapLoaded = true;
        changingMap = false;
        changingZone = false;
        switchToMe();
    }

    /**
     * The map's scenery package changed while the map is shown: the NPCs stand on the new ground
     * and the view is placed again.
     */
    public void reloadMap(int mapId) {
        if (mapId != mapID) {
            return;
        }
        for (int i = 0; i < vNpc.size(); i++) {
            ((Npc) vNpc.elementAt(i)).snapToGround();
        }
        followCamera(Char.gI());
    }

    /** An NPC of the map entry, standing on the ground. */
    public void addNpc(Npc npc) {
        npc.snapToGround();
        vNpc.addElement(npc);
    }

    /** Lays the HUD out again (after the screen or the map's presentation changed). */
    public void refresh() {
        hud.build();
    }


    public Char findChar(int idChar) {
        if (Char.gI().idEntity == idChar) {
            return Char.gI();
        }
        for (int i = 0; i < vChar.size(); i++) {
            Char c = (Char) vChar.elementAt(i);
            if (c.idEntity == idChar) {
                return c;
            }
        }
        return null;
    }

    public Mob findMob(int idEntity) {
        for (int i = 0; i < vMob.size(); i++) {
            Mob m = (Mob) vMob.elementAt(i);
            if (m.idEntity == idEntity) {
                return m;
            }
        }
        return null;
    }

    public void removeChar(int idChar) {
        Char c = findChar(idChar);
        if (c != null && !c.isMe()) {
            vChar.removeElement(c);
            ViThuSpine.clearRider(c);
            ThanLongSpine.clearRider(c);
            if (focusTarget == c) {
                setFocus(null);
            }
        }
    }

    /** An entity to draw in the scene this frame (effect parts re-add themselves each step). */
    public void addEntity(Entity entity) {
        if (!effects.contains(entity)) {
            effects.addElement(entity);
        }
    }

    /** Focuses a target (or nothing) and places the ground marker under it. */
    public void setFocus(Entity target) {
        focusTarget = target;
        focusedObject = null;
        focusIndex = 0;
        if (target == null) {
            targetMarker.markerShown = false;
            return;
        }
        targetMarker.reset(true, target.cx, target.cy, target);
        targetMarker.atMobFoot = target instanceof Mob;
    }

    @Override
    public void update() {
        if (!mapLoaded) {
            return;
        }
        Char me = Char.gI();
        me.update();
        // While walking the position goes out at most every 100 ms; the stop is sent at once.
        SessionMove.update(me.walking == 0);
        for (int i = 0; i < vChar.size(); i++) {
            ((Char) vChar.elementAt(i)).update();
        }
        for (int i = 0; i < vMob.size(); i++) {
            ((Mob) vMob.elementAt(i)).update();
        }
        for (int i = 0; i < vNpc.size(); i++) {
            ((Npc) vNpc.elementAt(i)).update();
        }
        for (int i = activeEntries.size() - 1; i >= 0; i--) {
            SoundEntry entry = (SoundEntry) activeEntries.elementAt(i);
            if (entry.isExpired()) {
                // Its parts' effects leave the scene with it.
                for (EntryPart part : entry.entries) {
                    effects.removeElement(part.shown);
                }
                activeEntries.removeElementAt(i);
            }
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            Object effect = effects.elementAt(i);
            if (effect instanceof PriviRio_HitEffect) {
                PriviRio_HitEffect hit = (PriviRio_HitEffect) effect;
                hit.update();
                if (hit.isFinished()) {
                    effects.removeElementAt(i);
                }
            } else if (effect instanceof PriviRio_SpellEffect) {
                PriviRio_SpellEffect spell = (PriviRio_SpellEffect) effect;
                spell.update();
                if (spell.isFinished()) {
                    effects.removeElementAt(i);
                }
            } else if (effect instanceof PriviRio_ToggleEffect) {
                ((PriviRio_ToggleEffect) effect).update();
            } else if (effect instanceof PriviRio_SkillEffect && ((PriviRio_SkillEffect) effect).isFinished()) {
                // A part an attached effect (PriviRio_Effect.attachTo) steps and hands over to draw.
                effects.removeElementAt(i);
            }
        }
        AutoMount.tick();
        // A dead or vanished target loses its focus.
        if (focusTarget instanceof Mob && (((Mob) focusTarget).isDead() || !vMob.contains(focusTarget))) {
            setFocus(null);
        }
        if (focusTarget != null && targetMarker.markerShown && !targetMarker.atMobFoot) {
            targetMarker.setXY(focusTarget.cx, focusTarget.cy);
        }
        hud.update();
        treoQuai.tick();
        AutoInventory.update(this);
        GroundSceneDiagnostics.frame(this);
        updateTravel(me);
        PriviRio_NoticeTicker.gI().update();
        followCamera(me);
        updateEvents();
    }

    /** Walks a travel on this map to its point; on another map it asks once for the change. */
    private void updateTravel(Char me) {
        PriviRio_TravelTarget travel = travelTarget;
        if (travel == null) {
            return;
        }
        if (travel.mapId != mapID) {
            if (!travel.requested) {
                travel.requested = true;
                changingMap = true;
                SessionMove.requestMap(travel.mapId);
            }
            return;
        }
        int x = travel.x, y = travel.y;
        Npc target = null;
        for (int i = 0; travel.npcId >= 0 && i < vNpc.size(); i++) {
            Npc npc = (Npc) vNpc.elementAt(i);
            if (npc.idd == travel.npcId) {
                target = npc;
                x = npc.cx;
                y = npc.cy;
            }
        }
        if (x <= 0 && y <= 0 || Math.abs(me.cx - x) <= 24 && Math.abs(me.cy - y) <= 24) {
            travelTarget = null;
            // Arriving at the NPC talks to it, as a second tap on it does.
            if (target != null) {
                focusedObject = target;
                SmithPanels.tapped(this, target);
            }
        } else if (me.pointMove == null) {
            me.moveTo(x, y);
        }
    }

    private void followCamera(Char me) {
        int viewW = WorldView.width(), viewH = WorldView.height();
        cameraX = Math.max(0, Math.min(maxX - viewW, me.cx - viewW / 2));
        cameraY = Math.max(0, Math.min(maxY - viewH, me.cy - viewH / 2 - 20));
        if (maxX < viewW) {
            cameraX = (maxX - viewW) / 2;
        }
        if (maxY < viewH) {
            cameraY = (maxY - viewH) / 2;
        }
    }

    @Override
    public void paint(Graphics g) {
        g.clean();
        if (!mapLoaded) {
            return;
        }
        NormalMobHpBar.init();
        followCamera(Char.gI());
        float scale = WorldView.scale();
        screenMatrix.set(g.getSpriteBatch().getTransformMatrix());
        worldMatrix.set(screenMatrix).scale(scale, scale, 1f);
        g.getSpriteBatch().setTransformMatrix(worldMatrix);
        try {
            g.translateX = -cameraX;
            g.translateY = -cameraY;
            paintGround(g);
            paintRemoteScenery(g);
            if (GroundMapPolicy.active()) {
                GroundWorldVfx.drawBackground(g);
            }
            paintScene(g);
            paintRemoteWeather(g);
        } finally {
            g.getSpriteBatch().setTransformMatrix(screenMatrix);
            g.clean();
        }
        paintHud(g);
    }

    /** The floor, and the collision polygons as walls. */
    private void paintGround(Graphics g) {
        g.setColor(0x3c5a34);
        g.fillRect(0, 0, maxX, maxY);
        g.setColor(0x5a7a48);
        for (int x = 0; x < maxX; x += 48) {
            g.fillRect(x, 0, 1, maxY);
        }
        for (int y = 0; y < maxY; y += 48) {
            g.fillRect(0, y, maxX, 1);
        }
        if (blockMap != null) {
            g.setColor(0x2a2a36);
            for (BlockMap block : blockMap.blockMaps) {
                for (int i = 1; i < block.arrayXY.length; i++) {
                    g.drawLine(block.arrayXY[i - 1].cx, block.arrayXY[i - 1].cy, block.arrayXY[i].cx, block.arrayXY[i].cy);
                }
            }
        }
    }

    /** Everything on the map in depth order: backs (bodies) first, then fronts (labels, bars). */
    private void paintScene(Graphics g) {
        sceneObjects.removeAllElements();
        int viewW = WorldView.width(), viewH = WorldView.height();
        int left = cameraX, top = cameraY, right = cameraX + viewW, bottom = cameraY + viewH;
        if (targetMarker.markerShown && focusTarget != null) {
            sceneObjects.addElement(targetMarker);
        }
        sceneObjects.addAll(vNpc);
        for (int i = 0; i < vMob.size(); i++) {
            Mob mob = (Mob) vMob.elementAt(i);
            if (CaveRenderBounds.mob(mob, left, top, right, bottom)) {
                sceneObjects.addElement(mob);
            }
        }
        sceneObjects.addAll(vItemMap);
        sceneObjects.addAll(vChar);
        sceneObjects.addElement(Char.gI());
        java.util.Collections.sort(sceneObjects, Entity.comparator);
        // On the ground map a character is drawn whole, at the map's body scale, in depth order.
        boolean ground = GroundMapPolicy.active();
        for (int i = 0; i < sceneObjects.size(); i++) {
            Entity e = (Entity) sceneObjects.elementAt(i);
            if (ground && e instanceof Char) {
                GroundMobSize.drawCharacter(g, (Char) e);
            } else {
                e.paintBack(g);
            }
        }
        for (int i = 0; i < sceneObjects.size(); i++) {
            Entity e = (Entity) sceneObjects.elementAt(i);
            if (!(ground && e instanceof Char)) {
                e.paintFront(g);
            }
        }
        if (ground) {
            GroundWorldVfx.drawCombat(g, effects);
        }
        for (int i = 0; i < effects.size(); i++) {
            Entity e = (Entity) effects.elementAt(i);
            if (!ground || !GroundWorldVfx.isEffect(e) || e.visible) {
                e.paintBack(g);
            }
        }
        if (!ground) {
            // The Spine skill effects draw after the scene here; on the ground map drawCombat places them.
            DaoSpineFx.draw(g);
            Skill70SpineFx.draw(g);
        }
        SkillFrameSpine.pump(g);
    }

    private void paintHud(Graphics g) {
        ChatHud.layout(this);
        HudIconAtlas.drawing = true;
        try {
            hud.draw(g);
        } finally {
            HudIconAtlas.drawing = false;
        }
        HudIconAtlas.prepare();
        ViThuShieldHud.draw(g);
        paintTarget(g);
        paintSkillBar(g);
        String waiting = treoQuai.waitingMessage();
        if (waiting != null) {
            mFont.drawString(mFont.smallFont, g, waiting, width / 2, height - 48, 2, 0xffe080, 0x000000);
        }
        PriviRio_NoticeTicker.gI().render(g);
        paintPad(g);
        WorldView.draw(g);
    }

    /** The target's panel at the top left: its name and its HP on the HUD bar. */
    private void paintTarget(Graphics g) {
        if (!(focusTarget instanceof Mob) && !(focusTarget instanceof Char)) {
            return;
        }
        int x = 40, y = 8;
        UiArtPanels.drawPanel(g, -1, 1, x, y, 110, 30);
        mFont.drawString(mFont.smallFont, g, focusTarget.getName() + "  " + focusTarget.getTitle(), x + 6, y + 2, 0, 0xffffff);
        if (focusTarget instanceof Mob) {
            NormalMobHpBar.draw(g, (Mob) focusTarget, x + 6, y + 19, true);
        } else {
            NormalMobHpBar.drawCharacter(g, (Char) focusTarget, x + 6, y + 19, 98, true);
        }
    }

    @Override
    public void showPopup(PriviRio_Layer popup) {
        super.showPopup(popup);
        openDialog = popup;
    }

    @Override
    public void closePopup(PriviRio_Layer popup) {
        super.closePopup(popup);
        openDialog = focusedLayer == this ? null : focusedLayer;
    }

    // ---- world messages (the dispatcher hands these over) ----
    public static final byte CHAR_MOVE = 1, CHAR_ADD = 2, CHAR_REMOVE = 3, MOB_HP = 4, CHAR_HP = 5, NOTICE = 6,
            MOB_MOVE = 7, PARTY = 14, SPEED = 15;

    /**
     * What stands on the map, after the map entry's header: the collision polygons
     * ([short n] n x [ubyte points] points x [short x][short y]), the NPCs ([short n] n x
     * [byte status][short idd][short x][short y]), the mobs ([short n] n x [int id][short template]
     * [short x][short y][int hp][int hpFull][byte levelBoss]), the ground items ([short n] n x
     * [int id][short item][short x][short y]) and the other characters ([short n] n x character).
     */
    public void readMapContent(Message m) throws java.io.IOException {
        int polygons = m.readShort();
        BlockMap[] blocks = new BlockMap[polygons];
        for (int i = 0; i < polygons; i++) {
            XYEntity[] points = new XYEntity[m.reader.dis.readUnsignedByte()];
            for (int j = 0; j < points.length; j++) {
                points[j] = XYEntity.create(m.readShort(), m.readShort());
            }
            blocks[i] = new BlockMap(points);
        }
        blockMap = polygons > 0 ? new XYBlockMap(blocks) : null;
        useMapPackageGeometry();
        for (int i = m.readShort(); i > 0; i--) {
            byte status = m.readByte();
            int idd = m.readShort();
            addNpc(new Npc(status, idd, m.readShort(), m.readShort()));
        }
        for (int i = m.readShort(); i > 0; i--) {
            Mob mob = new Mob(m.readInt(), m.readShort(), m.readShort(), m.readShort(), m.readInt(), m.readInt());
            mob.levelBoss = m.readByte();
            vMob.addElement(mob);
            treoQuai.mobSpawned(mob);
        }
        for (int i = m.readShort(); i > 0; i--) {
            vItemMap.addElement(new ItemMap(m.readInt(), new Item(m.readShort()), m.readShort(), m.readShort()));
        }
        for (int i = m.readShort(); i > 0; i--) {
            vChar.addElement(readChar(m));
        }
        SessionMove.placed(Char.gI().cx, Char.gI().cy);
        treoQuai.endWorldRefresh(true);
    }

    /**
     * A character: [int id][UTF name][byte class][short level][int hp][int hpFull][short x][short y]
     * [byte gender][byte PK mode][bool cuu sat][bool hidden][bool immune].
     */
    private static Char readChar(Message m) throws java.io.IOException {
        Char c = new Char();
        c.idEntity = c.idChar = m.readInt();
        c.name = m.readUTF();
        c.idClass = m.readByte();
        c.clevel = m.readShort();
        c.hp = m.readInt();
        c.hpFull = m.readInt();
        c.setXY(m.readShort(), m.readShort());
        c.gioiTinh = m.readByte();
        c.typePK = m.readByte();
        c.isCuuSat = m.readBoolean();
        c.hidden = m.readBoolean();
        c.immune = m.readBoolean();
        c.arrived();
        return c;
    }

    /**
     * Reads a world message, true when it was one: another character moving ([int id][short x]
     * [short y]), arriving (a character) or leaving ([int id]); a mob's HP ([int id][int hp]
     * [bool critical], 0 kills it, a rise revives it) or move ([int id][short x][short y]); a
     * character's HP ([int id][int hp][int hpFull]); a notice ([UTF text], then NoticeLinks' names);
     * a chat line ([UTF from][UTF text]), a player's details (PriviRio_MainPanel.PLAYER_INFO) and a
     * character's walking speed ([int id][short centi-pixels a frame]) and the party
     * ([byte n] n x [int id][UTF name], the leader first), and a party invite ([UTF inviter],
     * PriviRio_MainPanel.partyInvite).
     */
    public boolean read(Message m) throws java.io.IOException {
        switch (m.cmd) {
            case CHAR_MOVE: {
                Char c = findChar(m.readInt());
                int x = m.readShort(), y = m.readShort();
                if (c != null && !c.isMe()) {
                    c.stopMove();
                    c.pointMove = new PointMove((short) x, (short) y, c.speedMove);
                } else if (c != null) {
                    // The server places the player (a granted auto-training teleport).
                    c.stopMove();
                    c.setXY(x, y);
                    SessionMove.placed(x, y);
                }
                return true;
            }
            case CHAR_ADD: {
                Char c = readChar(m);
                removeChar(c.idEntity);
                if (c.idEntity != Char.gI().idEntity) {
                    vChar.addElement(c);
                }
                return true;
            }
            case CHAR_REMOVE:
                removeChar(m.readInt());
                return true;
            case MOB_HP: {
                Mob mob = findMob(m.readInt());
                int hp = m.readInt();
                boolean critical = m.readBoolean();
                if (mob != null) {
                    mob.setHp(hp, critical);
                }
                return true;
            }
            case MOB_MOVE: {
                Mob mob = findMob(m.readInt());
                int x = m.readShort(), y = m.readShort();
                if (mob != null) {
                    GroundSceneDiagnostics.correction();
                    mob.moveTo(x, y);
                }
                return true;
            }
            case CHAR_HP: {
                Char c = findChar(m.readInt());
                int hp = m.readInt(), hpFull = m.readInt();
                if (c != null) {
                    if (hp < c.hp) {
                        effects.addElement(new PriviRio_HitEffect(c, c.hp - hp, false));
                    }
                    c.hp = hp;
                    c.hpFull = hpFull;
                }
                return true;
            }
            case SPEED: {
                Char c = findChar(m.readInt());
                int centiPx = m.readShort();
                if (c != null) {
                    c.setMovementSpeed(centiPx);
                }
                return true;
            }
            case PARTY_INVITE:
                hud.partyInvite(m.readUTF());
                return true;
            case PARTY: {
                party.members.removeAllElements();
                for (int i = m.readByte(); i > 0; i--) {
                    party.members.addElement(new PriviRio_PartyMember(m.readInt(), m.readUTF()));
                }
                return true;
            }
            case NOTICE: {
                String text = m.readUTF();
                PriviRio_NoticeTicker.gI().addMessage(NoticeLinks.read(m, text), mFont.defaultFont, 0xffffffff);
                return true;
            }
            case PICK_UP: {
                int id = m.readInt();
                for (int i = vItemMap.size() - 1; i >= 0; i--) {
                    ItemMap item = (ItemMap) vItemMap.elementAt(i);
                    if (item.idEntity == id) {
                        vItemMap.removeElementAt(i);
                        vItemMapPickUp.removeElement(item);
                    }
                }
                return true;
            }
            case PriviRio_MainPanel.CHAT: {
                String from = m.readUTF(), text = m.readUTF();
                hud.heard(from, text);
                // An NPC of the map that speaks says it in a bubble over its head.
                for (int i = 0; i < vNpc.size(); i++) {
                    Npc npc = (Npc) vNpc.elementAt(i);
                    if (from.equals(npc.getName())) {
                        npc.bubble = new PriviRio_ChatBubble(text);
                    }
                }
                return true;
            }
            case PriviRio_MainPanel.PLAYER_INFO:
                hud.showPlayerInfo(m.readUTF(), m.readShort(), m.readByte(), m.readInt(), m.readInt(), m.readShort());
                return true;
            default:
                return false;
        }
    }

    /** The menu or dialog open over the world: the HUD's popup, else the focused window, else null. */
    public Object currentDialog() {
        return hud.popup != null ? hud.popup : focusedLayer != this ? focusedLayer : null;
    }

    public void closePopup(PriviRio_Popup popup) {
        hud.closePopup(popup);
    }

    /**
     * Entities the player leaves alone: members of the party, items dropped for someone else,
     * hidden mobs.
     */
    public boolean isExcluded(Entity e) {
        if (e instanceof Char) {
            return party.hasMember(((Char) e).name);
        }
        if (e instanceof ItemMap) {
            int owner = ((ItemMap) e).ownerId;
            return owner != -1 && owner != Char.gI().idEntity;
        }
        return e instanceof Mob && ((Mob) e).hidden;
    }

    /** Whether the player may attack another player here: not a party member, and on map 41 only the other faction. */
    public boolean canAttack(Char c) {
        return c != null && !c.isMe() && !party.hasMember(c.name) && (mapID != 41 || BattlefieldFaction.permits(c));
    }

    /** Whether auto-loot wants an item: loot is on and the item lies within the loot radius of the player. */
    public static boolean wantsGroundLoot(Char me, SettingsTab tab, ItemMap item) {
        return tab.lootEnabled() && item != null && Utils.getRange(me, item) <= tab.lootRadius();
    }

    /** Asks the server to pick an item up ([int item id]); it waits in vItemMapPickUp for the answer. */
    public boolean sendTreoPickup(ItemMap item, Char me, SettingsTab tab) {
        if (item == null || vItemMapPickUp.contains(item) || !Session.gI().isConnected()) {
            return false;
        }
        try {
            Message m = new Message(PICK_UP);
            m.writeInt(item.idEntity);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
            return false;
        }
        vItemMapPickUp.addElement(item);
        return true;
    }

    /** Map units under a screen point. */
    public int worldX(int screenX) {
        return WorldView.unproject(screenX) + cameraX;
    }

    public int worldY(int screenY) {
        return WorldView.unproject(screenY) + cameraY;
    }

    /** The entity a tap at map point (x, y) lands on: mobs first, then characters and NPCs. */
    public Entity entityAt(int x, int y) {
        for (int i = vMob.size() - 1; i >= 0; i--) {
            Mob m = (Mob) vMob.elementAt(i);
            if (m.isTargetable() && hits(m, x, y)) {
                return m;
            }
        }
        for (int i = vChar.size() - 1; i >= 0; i--) {
            Char c = (Char) vChar.elementAt(i);
            if (!c.isHidden() && hits(c, x, y)) {
                return c;
            }
        }
        for (int i = vNpc.size() - 1; i >= 0; i--) {
            Npc n = (Npc) vNpc.elementAt(i);
            if (n.status != 6 && hits(n, x, y)) {
                return n;
            }
        }
        return null;
    }

    /** Bounds grown by 6 units, so small bodies are easy to tap. */
    private static boolean hits(Entity e, int x, int y) {
        return x >= e.getLeft() - 6 && x <= e.getRight() + 6 && y >= e.getTop() - 6 && y <= e.getBottom() + 6;
    }

    /**
     * A tap on the world: a mob or character becomes the target, an NPC the focused object, and
     * the ground a walk there.
     */
    public void tap(int x, int y) {
        Entity hit = entityAt(x, y);
        if (hit instanceof Npc) {
            if (hit == focusedObject) SmithPanels.tapped(this, (Npc) hit); // the smith's menu
            focusedObject = hit;
        } else if (hit != null && !(hit instanceof Char && mapID == 41 && !canAttack((Char) hit))) {
            // On the battlefield (map 41) only a player of the other faction can be targeted.
            setFocus(hit);
            Char.gI().setDir(hit);
        } else if (!GroundMapMovement.target(Char.gI(), x, y)) {
            Char.gI().moveTo(x, y);
        }
        SoundManager.getInstance().playTapSound();
    }

    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case Input.Keys.LEFT:
                return 4;
            case Input.Keys.RIGHT:
                return 6;
            case Input.Keys.UP:
                return 2;
            case Input.Keys.DOWN:
                return 8;
            default:
                return -1;
        }
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (keyCode == Input.Keys.F8) {
            WorldView.toggle();
            return true;
        }
        if (skillKey(keyCode) >= 0) {
            useSkillSlot(skillKey(keyCode));
            return true;
        }
        int key = gameKey(keyCode);
        if (key < 0) {
            return false;
        }
        keyboard.held[key] = true;
        Char.gI().stopMove();
        travelTarget = null;
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0) {
            return false;
        }
        keyboard.held[key] = false;
        return true;
    }

    /** A touch on the HUD (a button, the chat panel, an open menu) goes to it, not the world. */
    @Override
    public boolean pointerPressed(int x, int y) {
        gesture = ChatHud.input(0, x, y, 0) ? 1 : WorldView.pointerDown(x, y, 0, 0) ? 2 : padDown(x, y) ? 3 : 0;
        if (gesture != 0) {
            pressed = hudPressed = false;
            return true;
        }
        if (hud.popup == null && skillSlotAt(x, y) >= 0) {
            pressed = hudPressed = false;
            tapSkillSlot(skillSlotAt(x, y));
            return true;
        }
        hudPressed = hud.popup != null || hud.contains(x, y);
        if (hudPressed) {
            pressed = false;
            return hud.pointerPressed(x, y);
        }
        pressed = true;
        pressX = x;
        pressY = y;
        return true;
    }

    @Override
    public boolean pointerDragged(int x, int y) {
        if (gesture == 1) {
            return ChatHud.input(1, x, y, 0);
        }
        if (gesture == 2) {
            return WorldView.pointerDrag(x, 0);
        }
        if (gesture == 3) {
            return padDrag(x, y);
        }
        if (hudPressed) {
            return hud.pointerDragged(x, y);
        }
        return pressed;
    }

    @Override
    public boolean pointerReleased(int x, int y) {
        if (gesture == 3) {
            // The pad lets go even when a window opened over the game while it was held.
            gesture = 0;
            return padUp();
        }
        if (focusedLayer != this) {
            return super.pointerReleased(x, y);
        }
        int ended = gesture;
        gesture = 0;
        if (ended == 1) {
            return ChatHud.input(2, x, y, 0);
        }
        if (ended == 2) {
            return WorldView.pointerUp(x, 0);
        }
        if (hudPressed) {
            hudPressed = false;
            hud.refreshBounds();
            return hud.pointerReleased(x, y);
        }
        boolean tap = pressed && Math.abs(x - pressX) < 8 && Math.abs(y - pressY) < 8;
        pressed = false;
        if (tap && mapLoaded && !inputLocked) {
            tap(worldX(x), worldY(y));
        }
        return tap;
    }

    // ---- windows and the bag ----

    /** Opens a window over the game and gives it the focus. */
    public void openDialog(PriviRio_Layer window) {
        showDialog(window);
    }

    /** The HUD's bag button: the bag panel, which asks the server for the bag as it opens. */
    public void openBag() {
        openDialog(new PriviRio_BagPanel(this, null));
    }

    /**
     * Asks the server for an array of the character again (type 0, the bag, is the one this
     * client keeps): -56 with the number of filled slots held here; the answer is the bag.
     */
    public void sendBagRequest(int type) {
        if (type != 0) return;
        int filled = 0;
        for (int i = 0; i < Char.gI().arrItemBag.length; i++) if (Char.gI().arrItemBag[i] != null) filled++;
        try {
            Message m = new Message(MessageDispatcher.BAG);
            m.writeShort(filled);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
        }
    }

    /** Asks the server to open one of its functions (98: more bag slots): 122 [byte function]. */
    public void openFunc(int function) {
        try {
            Message m = new Message(MessageDispatcher.FUNCTION);
            m.writeByte(function);
            m.send();
        } catch (java.io.IOException e) {
            Utils.println(e);
        }
    }

    // ---- ground pad ----

    /** The pad's box on the ground map: bottom left, above the emoji rows. */
    private static final int PAD = 80, PAD_REACH = 30;

    /** On the ground map (107) the pad is shown; a press in it takes the knob. */
    private boolean padDown(int x, int y) {
        if (!GroundMapPolicy.active()) {
            return false;
        }
        layOutPad();
        if (x < joystick.originX || x >= joystick.originX + PAD || y < joystick.originY || y >= joystick.originY + PAD) {
            return false;
        }
        joystick.held = true;
        return padDrag(x, y);
    }

    /** The knob follows the pointer within its reach; its angle (0 right, 90 up) picks one of eight ways. */
    private boolean padDrag(int x, int y) {
        int mx = joystick.originX + PAD / 2, my = joystick.originY + PAD / 2;
        double dx = x - mx, dy = y - my, d = Math.hypot(dx, dy);
        double f = d > PAD_REACH ? PAD_REACH / d : 1;
        joystick.knob.cx = (short) (mx + Math.round(dx * f));
        joystick.knob.cy = (short) (my + Math.round(dy * f));
        joystick.knob.angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return true;
    }

    private boolean padUp() {
        joystick.held = false;
        joystick.knob.cx = (short) (joystick.originX + PAD / 2);
        joystick.knob.cy = (short) (joystick.originY + PAD / 2);
        return true;
    }

    private void layOutPad() {
        if (joystick == null) {
            joystick = new Joystick();
            joystick.knob = new PriviRio_Knob();
        }
        joystick.originX = 40;
        joystick.originY = height - 150;
        joystick.width = joystick.height = PAD;
    }

    private void paintPad(Graphics g) {
        if (!GroundMapPolicy.active()) {
            return;
        }
        layOutPad();
        g.setColor(0x000000);
        g.setOpacity(35);
        g.fillRect(joystick.originX, joystick.originY, PAD, PAD);
        g.resetOpacity();
        int kx = joystick.held ? joystick.knob.cx : joystick.originX + PAD / 2;
        int ky = joystick.held ? joystick.knob.cy : joystick.originY + PAD / 2;
        g.setColor(0xe0e0e0);
        g.fillRect(kx - 12, ky - 12, 24, 24);
    }

    // ---- map packages ----

    /**
     * A map whose package is active (RemoteMapRuntime) draws its scenery over the plain ground;
     * map 86 draws the preview folder's layers when privirio.konoha.preview or .scenery names one.
     */
    private void paintRemoteScenery(Graphics g) {
        KonohaLayerPreview.draw(g);
        if (!KonohaLayerPreview.active()) {
            RemoteMapScenery.draw(g, mapID);
        }
    }

    /**
     * The package's weather, lights and animated objects, over the actors, unless the map keeps its
     * legacy weather (RemoteMapPolicy: no active package, or runtime.legacyWeather in its map.json).
     */
    void paintRemoteWeather(Graphics g) {
        if (!KonohaLayerPreview.active() && !RemoteMapPolicy.legacyWeather(mapID)) {
            RemoteMapWeather.draw(g);
        }
    }

    /**
     * On entering a map whose package is active (or map 86 with the preview folder), the package's
     * geometry replaces the server's: [short 0][short 0][short width][short height], [byte n] n
     * polygons of [byte k] k x ([short x][short y]), then the one-way surfaces and [short 0][short 0]
     * (RemoteMapGeometry's layout). The polygons are the solid ground; the size is the map's.
     */
    void useMapPackageGeometry() {
        try {
            Reader reader = KonohaLayerPreview.enabled() ? KonohaLayerPreview.mapReader()
                    : RemoteMapRuntime.active(mapID) ? RemoteMapRuntime.reader(mapID) : null;
            if (reader == null) {
                return;
            }
            java.io.DataInputStream in = reader.dis;
            in.readShort();
            in.readShort();
            int width = in.readShort(), height = in.readShort();
            BlockMap[] blocks = new BlockMap[in.readUnsignedByte()];
            for (int i = 0; i < blocks.length; i++) {
                XYEntity[] points = new XYEntity[in.readUnsignedByte()];
                for (int j = 0; j < points.length; j++) {
                    points[j] = XYEntity.create(in.readShort(), in.readShort());
                }
                blocks[i] = new BlockMap(points);
            }
            maxX = width;
            maxY = height;
            blockMap = blocks.length > 0 ? new XYBlockMap(blocks) : null;
        } catch (java.io.IOException | RuntimeException e) {
            Utils.println("[Map package] geometry of map " + mapID + ": " + e);
        }
    }

    // ---- visuals ----

    /** Map units per tile of the legacy map grid (the thumbnails' scale). */
    public int tileSize = 24;

    // ---- skill bar ----

    /** A bar slot's size and the gap between slots; slots 0-5 are the lower row, 6-11 the upper. */
    public static final int SLOT = 28, SLOT_GAP = 4;
    static final String SLOT_KEYS = "1234567890-=";

    /** The top-left corner of a bar slot on the screen, the two rows centred at the bottom. */
    public int[] skillSlotBox(int slot) {
        return new int[] {width / 2 - 3 * (SLOT + SLOT_GAP) + slot % 6 * (SLOT + SLOT_GAP),
                height - (slot < 6 ? 1 : 2) * (SLOT + SLOT_GAP) - 2};
    }

    /** The bar slot under a screen point, or -1. */
    public int skillSlotAt(int x, int y) {
        for (int i = 0; mapLoaded && i < 12; i++) {
            int[] box = skillSlotBox(i);
            if (x >= box[0] && x < box[0] + SLOT && y >= box[1] && y < box[1] + SLOT) {
                return i;
            }
        }
        return -1;
    }

    /** The bar slot of a key: 1-9, 0, - and = are slots 0-11; -1 for other keys. */
    static int skillKey(int keyCode) {
        String name = Input.Keys.toString(keyCode);
        return name == null || name.length() != 1 ? -1 : SLOT_KEYS.indexOf(name);
    }

    /** A tapped slot: in binding mode it opens the slot's skill menu (SkillBindings.choose), else it is used. */
    public void tapSkillSlot(int slot) {
        if (SkillBindings.editing) {
            SkillBindings.choose(this, slot);
        } else {
            useSkillSlot(slot);
        }
    }

    /**
     * Uses a bar slot: its skill becomes the selected skill and the primary attack, and is cast at
     * the target (a buff on the player) once it is ready; Susano activates the costume.
     */
    public void useSkillSlot(int slot) {
        Skill skill = SkillBindings.get(slot);
        Char me = Char.gI();
        if (skill instanceof SusanoAction) {
            SusanoAction.activate();
            return;
        }
        if (!SkillBindings.eligible(skill)) {
            return;
        }
        me.selectedSkill = skill;
        SkillBindings.selectPrimary(skill);
        Entity target = skill.isSelfCast() ? null : focusTarget;
        if (!skill.isSelfCast() && !(target instanceof Mob || target instanceof Char && canAttack((Char) target))) {
            showMessage("Hãy chọn mục tiêu trước.", -2560);
        } else if (!TrainingAttackPolicy.ready(skill, me, Utils.time())) {
            showMessage("Chiêu chưa sẵn sàng.", -2560);
        } else {
            me.useSkill(skill, target);
        }
    }

    /** A slot's short label: the initials of a skill's words, numbers whole ("Kỹ năng 20" is "KN20"), or a one-word name's first three letters. */
    static String slotLabel(String name) {
        String[] words = name.trim().split("\\s+");
        if (words.length == 1) {
            return name.length() > 3 ? name.substring(0, 3) : name;
        }
        StringBuilder label = new StringBuilder();
        for (String w : words) {
            label.append(Character.isDigit(w.charAt(0)) ? w : w.substring(0, 1).toUpperCase());
        }
        return label.toString();
    }

    /** The 12 slots: the bound skill's name and key, the cooldown left as a shade, the primary attack framed. */
    private void paintSkillBar(Graphics g) {
        long now = Utils.time();
        Skill primary = Char.gI().primarySkill;
        for (int i = 0; i < 12; i++) {
            Skill skill = quickSlots[i] = SkillBindings.get(i);
            int[] box = skillSlotBox(i);
            g.setColor(0x202830);
            g.fillRect(box[0], box[1], SLOT, SLOT);
            if (skill != null) {
                SkillTemplate t = skill.getSkillTemplate();
                mFont.drawString(mFont.smallFont, g, slotLabel(t == null ? "#" + skill.idTemplate : t.name),
                        box[0] + SLOT / 2, box[1] + 11, 2, 0xffffff, 0x000000);
                if (skill.time > now && skill.coolDown > 0) {
                    int shade = (int) Math.min(SLOT, (skill.time - now) * SLOT / skill.coolDown);
                    g.setOpacity(60);
                    g.setColor(0x000000);
                    g.fillRect(box[0], box[1] + SLOT - shade, SLOT, shade);
                    g.resetOpacity();
                }
            }
            g.setColor(skill != null && primary != null && skill.idTemplate == primary.idTemplate ? 0xffe040
                    : SkillBindings.editing ? 0x60c0ff : 0x8090a0);
            g.drawRect(box[0], box[1], SLOT, SLOT);
            mFont.drawString(mFont.smallFont, g, SLOT_KEYS.substring(i, i + 1), box[0] + 3, box[1] + 1, 0, 0xc0c0c0, 0x000000);
        }
    }

    // ---- events, offers and login popups ----

    /** The first top-up state the server last sent: 1 the rewards wait to be claimed, 2 done. */
    public int firstTopupState;
    public final CoinCharacterOffers coinOffers = new CoinCharacterOffers();
    public FirstTopupLogin<PriviRio_FirstTopupDialog> firstTopup = new FirstTopupLogin<>();
    public final LoginPopupTimer<PriviRio_Layer> loginPopups = new LoginPopupTimer<>();
    /** No activity of the schedule runs now (the HUD's activity button shows no badge). */
    public boolean noActivityRunning = true;
    private int eventsChar = Integer.MIN_VALUE;

    /**
     * Each frame: after a login the first top-up dialog is asked for once and shown when it
     * comes; the coin offers refresh and may open the login offer while no first top-up dialog
     * is awaited or held; a login popup shown 3 s without a touch closes.
     */
    void updateEvents() {
        long now = System.nanoTime();
        if (eventsChar != Char.gI().idEntity) {
            eventsChar = Char.gI().idEntity;
            firstTopup = new FirstTopupLogin<>();
            loginPopups.clear();
        }
        if (Session.gI().isConnected() && firstTopup.takeRequest(firstTopupState, now)) {
            try {
                Message m = new Message(MessageDispatcher.FUNCTION);
                m.writeByte(89);
                m.writeByte(0);
                m.send();
            } catch (java.io.IOException e) {
                Utils.println(e);
            }
        }
        PriviRio_FirstTopupDialog topup = firstTopup.takePanel(firstTopupState);
        if (topup != null) {
            openDialog(topup);
        }
        coinOffers.update(this, !firstTopup.blocksCoin(firstTopupState, now));
        hud.hinata.updateOffer(coinOffers.hasOffers(), coinOffers.hasHinataOffer());
        hud.updateOfferIcons();
        PriviRio_Layer expired = loginPopups.update(focused(), now);
        if (expired instanceof PriviRio_Screen) {
            ((PriviRio_Screen) expired).close();
        }
    }

    /** A first top-up dialog from the server: held for the login when asked for, else shown. */
    public void receiveFirstTopup(PriviRio_FirstTopupDialog dialog) {
        if (!firstTopup.receive(dialog, firstTopupState) && focused() == this) {
            openDialog(dialog);
        }
        if (CoinOfferTanThuLayout.ENABLED && CoinOfferTanThuLayout.eligible(coinOffers.hasHinataOffer(), Char.gI().username,
                Char.gI().idEntity, firstTopupState)) {
            HinataRemoteAssets.Bundle art = HinataRemoteAssets.bundled();
            openDialog(new CoinOfferTanThuPreview(this, CoinOfferTanThuLayout.width(width, height), art == null ? null : art.layout,
                    art == null ? null : art.png));
        }
    }

    /** The login offer may open: the map is in and no window is over the game. */
    public boolean loginPanelReady() {
        return mapLoaded && focused() == this;
    }

    /** A popup opened at login closes by itself after 3 s on screen unless touched. */
    public void timedLoginPopup(PriviRio_Layer popup) {
        loginPopups.add(popup);
    }

    public void loginPopupInteracted(PriviRio_Layer popup) {
        loginPopups.remove(popup);
    }

    /** The first top-up's "top up" button: asks the server for its top-up function (122/88). */
    public static void openTopup() {
        gI().openFunc(88);
    }

    /** The slot's dispose: the gift and offer art go. */
    public static void disposeEventArt() {
        HinataHudButton.disposeIcon();
        CoinOfferTanThuPreview.disposeSkin();
    }

    // ---- player actions from lists ----

    public static final byte FRIEND_ADD = 16;

    /** Opens the box for writing to the player. */
    public void chatWith(String name) {
        showDialog(new PriviRio_MainPanel.MessageDialog(this, hud, name));
    }

    /** Asks the server to add the player as a friend: 16 [UTF name]; the answer is a notice. */
    public void addFriend(String name) {
        sendName(FRIEND_ADD, name);
    }

    /** Asks for the player's details (PriviRio_Selection.player), which the HUD shows. */
    public void viewInfo(String name, PriviRio_MainPanel shownBy) {
        shownBy.onCommand(PriviRio_MainPanel.VIEW_INFO, name, null);
    }

    /**
     * Walks to an NPC of this map (updateTravel finds it by id); an NPC not on the map gives a
     * message.
     */
    public static void moveToNpc(int npcId) {
        GameSrc src = gI();
        for (int i = 0; i < src.vNpc.size(); i++) {
            if (((Npc) src.vNpc.elementAt(i)).idd == npcId) {
                src.travelTarget = new PriviRio_TravelTarget(npcId, -1, -1, src.mapID, 0, 0);
                return;
            }
        }
        src.showMessage("Không có NPC này ở bản đồ hiện tại", -1);
    }

    /** The mouse wheel: scrolls the rows of a Halloween panel on top of the game. */
    public static boolean wheel(int amount) {
        PriviRio_Layer top = instance == null ? null : instance.focusedLayer;
        return top instanceof HalloweenPanel && ((HalloweenPanel) top).scrollRewards(amount);
    }
}
