/*
 * The one place that reads each incoming message: Session.update hands every message to onMessage
 * on the game thread, and the command picks the code that reads the body. Here: the replies to
 * registration (-120) and login (-101), the character (-102) and the map entry (-103); commands
 * 110-113 are consumed by SocketAssets (the map block reads 111 and 112). A lost connection, or
 * a logout, goes back to the login screen.
 *
 * Login protocol (the client's own): -101 [UTF account][UTF password]; the reply is
 * -101 [bool ok][UTF text], then on success -102 [int id][UTF name][UTF account][byte class]
 * [short level][int hp][int hpFull][int mp][int mpFull][byte gender][byte PK mode] and -103
 * [short map][byte zone][short width][short height][short x][short y], followed by what stands on
 * the map.
 */
package valvonix;

import java.io.IOException;

public class MessageDispatcher implements MessageHandler {
    public static final byte LOGIN = -101, CHARACTER = -102, MAP_ENTER = -103, REGISTER = -120;
    public static final int RED = 0xffff4040, GREEN = 0xff80ff80;

    /** Set by disconnect: the connection was closed on purpose, with this note (null: none). */
    private static volatile boolean closedOnPurpose;
    private static volatile String closeNote;

    /** Sends the login for account on the chosen server, connecting first when needed. */
    public static void login(String account, String password) {
        DataCenter dc = DataCenter.gI();
        Binary.writeUTF(IsolatedGameBridge.savedLoginKey(), account);
        try {
            final Message login = Message.create(LOGIN);
            login.writeUTF(account);
            login.writeUTF(password);
            dc.loggingIn = true;
            TreoLoginIdentity.submitted(account, dc.ipServer, dc.portServer, ++DataCenter.loginEpoch);
            new Thread(() -> {
                if (Session.gI().isConnected()) {
                    login.send();
                } else {
                    login.createSession();
                }
            }, "LoginConnect").start();
        } catch (IOException e) {
            dc.loggingIn = false;
            Utils.println(e);
        }
    }

    /** Leaves the game: the connection closes and the login screen comes back. */
    public static void logout() {
        disconnect("Đã đăng xuất");
    }

    /** Closes an open connection on purpose; note is shown on the login screen when not null. */
    public static void disconnect(String note) {
        if (!Session.gI().isConnected) {
            return;
        }
        closeNote = note;
        closedOnPurpose = true;
        Session.gI().close();
    }

    @Override
    public void onConnected() {
        DataCenter.connectionEpoch++;
        Utils.println("[Session] connected to " + Session.gI().x6ServerIdentity);
    }

    @Override
    public void onMessage(Message message) {
        if (SocketAssets.isAssetCommand(message)) {
            assetMessage(message);
            return;
        }
        try {
            switch (message.cmd) {
                case TITLE:
                case TUNING:
                case FACTION:
                    titleTuningOrFactions(message);
                    break;
                case REGISTER:
                    registered(message);
                    break;
                case LOGIN:
                    loginReply(message);
                    break;
                case CHARACTER:
                    character(message);
                    break;
                case MAP_ENTER:
                    enterMap(message);
                    break;
                case BAG:
                    bag(message);
                    break;
                case BEAST:
                    ViThuState.read(message);
                    break;
                case VISUALS:
                    visuals(message);
                    break;
                case LOOKS:
                    looks(message);
                    break;
                case PK:
                    pk(message);
                    break;
                case CAST_SEEN:
                    castSeen(message);
                    break;
                case ENTRY:
                    entry(message);
                    break;
                case ASSET_SESSION:
                    // The HTTPS origin and bearer token of the Spine asset packages.
                    SpineAssets.configure(message.readUTF(), message.readUTF());
                    break;
                case SKILL_PANEL:
                    ServerSkillPanel.apply(message.reader.dis);
                    break;
                case SKILLS:
                    skills(message);
                    break;
                case TREO_TELEPORT:
                    GameSrc.gI().treoQuai.receiveTeleport(message);
                    break;
                default:
                    if (SmithPanels.read(message) || events(message)) {
                        break;
                    }
                    if (GameSrc.gI().read(message)) {
                        break;
                    }
                    Utils.println("[Dispatch] nothing reads message " + message.cmd + " (" + message.reader.dis.available() + " bytes)");
            }
        } catch (IOException e) {
            Utils.println("[Dispatch] message " + message.cmd + ": " + e);
        }
    }

    @Override
    public void onDisconnected() {
        DataCenter dc = DataCenter.gI();
        boolean wasIn = dc.currentScreen instanceof GameSrc || dc.loggingIn;
        dc.loggingIn = false;
        // The asset session ends with the connection; the next login's server names its own.
        SpineAssets.close();
        String text = closedOnPurpose ? closeNote : wasIn ? "Mất kết nối với máy chủ" : "Không kết nối được máy chủ";
        int color = closedOnPurpose ? -1 : RED;
        closedOnPurpose = false;
        assetsClosed();
        GameSrc.gI().treoQuai.connectionLost(false);
        MainScreen login = dc.currentScreen instanceof ScreenLogin ? dc.currentScreen : new ScreenLogin();
        login.switchToMe();
        if (text != null) {
            login.showMessage(text, color);
        }
    }

    private static void registered(Message message) throws IOException {
        boolean ok = message.readBoolean();
        String text = message.readUTF();
        MainScreen screen = DataCenter.gI().currentScreen;
        RegisterScreen form = RegisterScreen.getInstance();
        if (ok && form != null) {
            // The new account goes straight into the login form.
            form.close();
            screen.showDialog(new LoginDialog(screen, form.getUsername(), form.getPassword()));
        }
        screen.showMessage(text, ok ? GREEN : RED);
    }

    private static void loginReply(Message message) throws IOException {
        boolean ok = message.readBoolean();
        String text = message.readUTF();
        if (!ok) {
            DataCenter.gI().loggingIn = false;
            DataCenter.gI().currentScreen.showMessage(text, RED);
        }
    }

    private static void character(Message message) throws IOException {
        Char me = new Char();
        me.idEntity = message.readInt();
        me.name = message.readUTF();
        me.username = message.readUTF();
        me.idClass = message.readByte();
        me.clevel = message.readShort();
        me.hp = message.readInt();
        me.hpFull = message.readInt();
        me.mp = message.readInt();
        me.mpFull = message.readInt();
        me.gioiTinh = message.readByte();
        me.typePK = message.readByte();
        Char.setMe(me);
        me.arrived();
        // A new character is a new session: what ran in the last one (Treo's run) is told apart by this.
        DataCenter.sessionEpoch++;
        TreoLoginIdentity.characterReceived(me);
        GameSrc.gI().treoQuai.identityLoaded();
    }

    /** The player enters the map the server names, at the place it names, and the game shows. */
    private static void enterMap(Message message) throws IOException {
        int map = message.readShort();
        int zone = message.readByte();
        int width = message.readShort();
        int height = message.readShort();
        int x = message.readShort();
        int y = message.readShort();
        GameSrc src = GameSrc.gI();
        src.loadMap(map, zone, width, height, null);
        Char.gI().setXY(x, y);
        src.readMapContent(message);
        DataCenter.gI().loggingIn = false;
    }

    // ---- bag ----

    public static final byte BAG = -56;

    /**
     * -56: the bag (as Item.readBag reads it) and then the purse, four longs: silver, locked
     * silver, gold, locked gold. An open bag panel shows the new array on its next frame.
     */
    private static void bag(Message message) throws IOException {
        Char me = Char.gI();
        me.arrItemBag = Item.readBag(message);
        if (message.reader.dis.available() >= 32) {
            me.bac = message.readLong();
            me.bacKhoa = message.readLong();
            me.vang = message.readLong();
            me.vangKhoa = message.readLong();
        }
        AutoInventory.bagArrived();
    }

    // ---- beast, visual metadata and looks ----

    public static final byte BEAST = -118, VISUALS = -117, LOOKS = -116, CAST_SEEN = -114, ASSET_SESSION = -115;
    public static final int SVP1 = 0x53565031, SMV1 = 0x534D5631, MNT1 = 0x4D4E5431, SCP1 = 0x53435031,
            CST1 = 0x43535431, SRG1 = 0x53524731;

    /**
     * -117: one block that starts with its magic, each read by its own reader: Spine visual
     * bindings (SVP1), a summon event (SMV1), the mount catalog (MNT1), costume rigs (SCP1), the
     * costume catalog with its item contents (CST1, ITC1) or the skill VFX rigs (SRG1).
     */
    static void visuals(Message message) throws IOException {
        java.io.DataInputStream in = message.reader.dis;
        in.mark(8);
        int magic = in.readInt();
        in.reset();
        if (magic == SVP1) SpineVisualState.apply(message.reader);
        else if (magic == SMV1) SummonVisualDispatch.read(in);
        else if (magic == MNT1) MountCatalog.apply(in);
        else if (magic == SCP1) CostumeSpine.apply(message.reader);
        else if (magic == CST1) CostumeCatalog.read(DataCenter.gI(), in);
        else if (magic == SRG1) SpineRigs.apply(message.reader);
        else throw new IOException("unknown visual block " + Integer.toHexString(magic));
    }

    /**
     * -114: another character cast a skill: [int caster][short skill id][int target][byte kind: 0
     * none, 1 mob, 2 character]. It turns to the target and the skill's visuals play.
     */
    static void castSeen(Message message) throws IOException {
        Char caster = GameSrc.gI().findChar(message.readInt());
        int skillId = message.readShort(), target = message.readInt(), kind = message.readByte();
        Skill[] skills = DataCenter.gI().Skill;
        if (caster == null || caster.isMe() || skillId < 0 || skillId >= skills.length || skills[skillId] == null) return;
        Entity on = kind == 1 ? GameSrc.gI().findMob(target) : kind == 2 ? GameSrc.gI().findChar(target) : null;
        caster.setDir(on);
        caster.castVisuals(skills[skillId].idTemplate, on);
    }

    /**
     * -116: what a character wears and whether its mount shows: [int id][byte n] n x [short item,
     * -1 none] for body slots 0..n-1, [bool mount shown], the options of worn items that carry
     * them ([byte k] k x [byte slot][UTF options], a talisman's level), and how the costume shows
     * ([bool useCostumeSelect][byte selectCaiTrang][bool hideFashion][bool transformed]). The
     * costume and mount rigs draw from it.
     */
    static void looks(Message message) throws IOException {
        Char c = GameSrc.gI().findChar(message.readInt());
        int n = message.reader.dis.readUnsignedByte();
        Item[] body = new Item[Math.max(MountEquipment.BODY_SIZE, n)];
        for (int i = 0; i < n; i++) {
            short id = message.readShort();
            body[i] = id < 0 ? null : new Item(id);
        }
        boolean mountShown = message.readBoolean();
        for (int k = message.readByte(); k > 0; k--) {
            int slot = message.readByte();
            body[slot].strOptions = message.readUTF();
        }
        boolean select = message.readBoolean();
        byte selectCaiTrang = message.readByte();
        boolean hideFashion = message.readBoolean(), transformed = message.readBoolean();
        if (c != null) {
            c.arrItemBody = body;
            c.mountShown = mountShown;
            c.useCostumeSelect = select;
            c.selectCaiTrang = selectCaiTrang;
            c.hideFashion = hideFashion;
            c.transformed = transformed;
            // The slots the costume hides, as CostumeSpine.selected reads the same flags.
            c.hidesSlot14 = select ? selectCaiTrang == 1 || selectCaiTrang == 3 : transformed;
            c.hidesSlot16 = select ? selectCaiTrang == 2 || selectCaiTrang == 3 : hideFashion;
            c.arrived();
        }
    }

    public static final byte PK = -108;

    /**
     * -108: a character's PK mode: [int id][byte mode, 0 peaceful][int PK target id, -1 none]
     * [bool cuu sat]. Treo's player rules read them.
     */
    static void pk(Message message) throws IOException {
        Char c = GameSrc.gI().findChar(message.readInt());
        byte mode = message.readByte();
        int target = message.readInt();
        boolean cuuSat = message.readBoolean();
        if (c != null) {
            c.typePK = mode;
            c.idCharPk = target;
            c.isCuuSat = cuuSat;
        }
    }

    // ---- timed entries ----

    public static final byte ENTRY = -107;

    /**
     * -107: a timed entry for a character: [int char id][short entry id][byte variant][byte n]
     * n x [short effect id][short dx][short dy]. Its sound plays (SoundEntry, music 28 for variant
     * 7, else 26), and each part's effect loops at the character's place plus (dx, dy) until the
     * entry expires after 5 s.
     */
    static void entry(Message message) throws IOException {
        GameSrc src = GameSrc.gI();
        Char owner = src.findChar(message.readInt());
        short id = message.readShort();
        int variant = message.readByte();
        EntryPart[] parts = new EntryPart[message.readByte()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new EntryPart(message.readShort(), message.readShort(), message.readShort());
        }
        if (owner == null) return;
        for (EntryPart part : parts) {
            part.shown = new PriviRio_SpellEffect(part.effectId, owner.cx + part.dx, owner.cy + part.dy);
            part.shown.effect.loopsLeft = -1;
            src.addEntity(part.shown);
        }
        src.activeEntries.addElement(new SoundEntry(id, System.currentTimeMillis(), parts, variant));
    }

    // ---- titles, Spine tuning and battlefield factions ----

    public static final byte TITLE = -112, TUNING = -111, FACTION = -110;

    /**
     * -112 [int char id][int title id, -1 none]: the title a character wears (its SVP1 title rig
     * draws over the name). -111: the Spine effect tuning (SpineTuning's block). -110: the
     * battlefield's faction snapshot (BFS1) for map 41.
     */
    static void titleTuningOrFactions(Message message) throws IOException {
        if (message.cmd == TITLE) {
            Char c = GameSrc.gI().findChar(message.readInt());
            int title = message.readInt();
            if (c != null) {
                c.titleId = title;
            }
        } else if (message.cmd == TUNING) {
            SpineTuning.apply(message.reader);
        } else {
            BattlefieldFaction.read(message.reader.dis);
        }
    }

    // ---- map session ----

    public static final byte MAP_CATALOG = 111, MAP_GEOMETRY = 112;

    /**
     * The asset commands SocketAssets consumes (110-113); 111 is the map session: [UTF origin]
     * [UTF token] and the MAP1 catalog. Every catalogued map is then downloaded in the background
     * (each acknowledged with 108). 112 is a catalogued map's geometry over the socket: [u16 map]
     * [UTF revision][float scale] and, to the end of the body, the UTF-8 JSON {"map":…,
     * "collision":…}, sent before the map's entry; the map is selected at once and its entry is
     * shaped by it.
     * 110 and 113 (the old socket assets) are dropped; the Spine asset session is -115.
     */
    private static void assetMessage(Message message) {
        try {
            if (message.cmd == MAP_CATALOG) {
                RemoteMapCatalog.configure(message.readUTF(), message.readUTF(), message.reader.dis);
                RemoteMapDownloads.start();
            } else if (message.cmd == MAP_GEOMETRY) {
                java.io.DataInputStream in = message.reader.dis;
                int map = in.readUnsignedShort();
                String revision = in.readUTF();
                float scale = in.readFloat();
                byte[] payload = new byte[in.available()];
                in.readFully(payload);
                RemoteMapRuntime.bootstrap(map, revision, scale, payload,
                        com.badlogic.gdx.Gdx.files.local("map-package-cache").file());
            }
        } catch (IOException | RuntimeException e) {
            Utils.println("[Dispatch] asset message " + message.cmd + ": " + e);
        }
    }

    /** The connection ended: the map session ends with it (the asset session ends above). */
    private static void assetsClosed() {
        RemoteMapCatalog.clear();
        RemoteMapRuntime.clearSession();
    }

    // ---- skills ----

    public static final byte SKILL_PANEL = 30, SKILLS = 31, TREO_TELEPORT = -109;

    /**
     * 31: the player's skills: [short template the server selected][ubyte n] n x [short skill id]
     * (rows of the skill table), then the optional cooldown block (CDV1). The new list keeps the
     * deadlines and the picked attacks of the old one; the bar's order is the server's.
     */
    private static void skills(Message message) throws IOException {
        Char me = Char.gI();
        GameSrc game = GameSrc.gI();
        Skill[] table = DataCenter.gI().Skill;
        me.serverSelectedSkillTemplate = message.readShort();
        Skill[] old = game.skills, renewed = new Skill[message.reader.dis.readUnsignedByte()];
        for (int i = 0; i < renewed.length; i++) {
            int id = message.readShort();
            if (id < 0 || id >= table.length || table[id] == null) {
                throw new IOException("Unknown skill " + id);
            }
            renewed[i] = table[id].cloneSkill();
            SkillCooldownState.preserve(old, renewed[i]);
        }
        SkillCooldownState.readOptional(message.reader.dis, renewed, Utils.time());
        me.selectedSkill = SkillCooldownState.preserveAttack(me.selectedSkill, old, renewed, null, me.level());
        me.primarySkill = SkillCooldownState.preserveAttack(me.primarySkill, old, renewed, null, me.level());
        game.skills = renewed;
        game.skillList.removeAllElements();
        for (Skill skill : renewed) {
            game.skillList.addElement(skill);
        }
        SkillBindings.restorePrimary();
        SkillBindings.ensureSecretSkillBindings();
    }

    // ---- events, offers, schedules and rankings ----

    public static final byte EVENT = 53, FUNCTION = 122, ACTIVITY = 124, RANKING = -22, REWARD_CATALOG = -57;
    public static final int HALLOWEEN = 30001, CHEST_CHOICE = 30003;

    /** The HUD's event button: asks for the Halloween panel, 53 [short 30001] with nothing more. */
    public static void requestHalloween() {
        try {
            Message m = new Message(EVENT);
            m.writeShort(HALLOWEEN);
            m.send();
        } catch (IOException e) {
            Utils.println(e);
        }
    }

    /** The HUD's activity and update buttons: 124 [byte view], 0 the schedule, 1 the update notes. */
    public static void requestActivity(int view) {
        try {
            Message m = new Message(ACTIVITY);
            m.writeByte(view);
            m.send();
        } catch (IOException e) {
            Utils.println(e);
        }
    }

    /**
     * The event messages; false for other commands.
     * 53 [short 30001][HWP1 panel]: the Halloween panel. 53 [short 30003][UTF json]: a chest's
     * reward choice. 122 [byte 89][first top-up]: the first top-up dialog. 122 [byte 111][byte 0]
     * [CCO1 list], [byte 1][UTF status], [byte 2][Hinata descriptor]: the coin offers.
     * 124 [byte view][UTF note][ACT1]: the activity schedule (view 0) or the update notes (1).
     * -22 [byte enabled][byte n] n x ([UTF name][short level][long score][byte class][UTF clan]
     * [byte bonus]): the rows of the open ranking. -57 [catalog]: its reward catalog.
     */
    static boolean events(Message message) throws IOException {
        GameSrc src = GameSrc.gI();
        MainScreen screen = DataCenter.gI().currentScreen;
        switch (message.cmd) {
            case EVENT: {
                // Other sub-commands are left, unread, to the readers after this one.
                message.reader.dis.mark(0);
                int sub = message.readShort();
                if (sub == HALLOWEEN) {
                    // Its counts and silver come from the bag and purse, which the -56 answer fills.
                    src.sendBagRequest(0);
                    screen.showDialog(HalloweenPanel.read(screen, message.reader.dis));
                } else if (sub == CHEST_CHOICE) {
                    screen.showDialog(new HalloweenChestChoice(message.readUTF()));
                } else {
                    message.reader.dis.reset();
                    return false;
                }
                return true;
            }
            case FUNCTION: {
                message.reader.dis.mark(0);
                int function = message.readByte();
                if (function == 89) {
                    src.receiveFirstTopup(new PriviRio_FirstTopupDialog(src, message));
                } else if (function == 111) {
                    int action = message.readByte();
                    if (action == 0) src.coinOffers.read(message);
                    else if (action == 1) src.coinOffers.result(message);
                    else if (action == 2) src.coinOffers.readHinata(message);
                } else {
                    message.reader.dis.reset();
                    return false;
                }
                return true;
            }
            case ACTIVITY:
                if (message.readByte() == 0) src.openDialog(new PriviRio_ScheduleScreen(src, message));
                else src.openDialog(new PriviRio_ActivityScreen(src, message));
                return true;
            case RANKING: {
                PriviRio_RankingScreen ranking = openRanking();
                boolean enabled = message.readBoolean();
                PriviRio_RankEntry[] rows = new PriviRio_RankEntry[message.reader.dis.readUnsignedByte()];
                for (int i = 0; i < rows.length; i++) {
                    PriviRio_RankEntry r = rows[i] = new PriviRio_RankEntry();
                    r.name = message.readUTF();
                    r.level = message.readShort();
                    r.score = message.readLong();
                    r.classIndex = message.readByte();
                    r.clan = message.readUTF();
                    r.bonus = message.readByte();
                }
                if (ranking != null) {
                    ranking.enabled = enabled;
                    ranking.rewards = rows;
                    ranking.initRewardList();
                }
                return true;
            }
            case REWARD_CATALOG: {
                PriviRio_RankingScreen ranking = openRanking();
                if (ranking != null) ranking.loadRewards(message);
                return true;
            }
            default:
                return false;
        }
    }

    /** The ranking window open over the game, or null. */
    private static PriviRio_RankingScreen openRanking() {
        GameSrc src = GameSrc.gI();
        for (int i = src.layers.size() - 1; i >= 0; i--) {
            if (src.layers.elementAt(i) instanceof PriviRio_RankingScreen) return (PriviRio_RankingScreen) src.layers.elementAt(i);
        }
        return null;
    }
}
