/*
 * The one place that reads each incoming message: Session.update hands every message to onMessage
 * on the game thread, and the command picks the code that reads the body. Here: the replies to
 * registration (-120) and login (-101), the character (-102) and the map entry (-103); commands
 * 110-113 are consumed by SocketAssets (the asset block reads 110 and 111). A lost connection, or
 * a logout, goes back to the login screen.
 *
 * Login protocol (the client's own): -101 [UTF account][UTF password]; the reply is
 * -101 [bool ok][UTF text], then on success -102 [int id][UTF name][UTF account][byte class]
 * [short level][int hp][int hpFull][int mp][int mpFull] and -103 [short map][byte zone]
 * [short width][short height][short x][short y], followed by what stands on the map.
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
            Utlis.println(e);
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
        Utlis.println("[Session] connected to " + Session.gI().x6ServerIdentity);
    }

    @Override
    public void onMessage(Message message) {
        if (SocketAssets.receive(message)) {
            assetMessage(message);
            return;
        }
        try {
            switch (message.cmd) {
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
                default:
                    if (GameSrc.gI().read(message)) {
                        break;
                    }
                    Utlis.println("[Dispatch] nothing reads message " + message.cmd + " (" + message.reader.dis.available() + " bytes)");
            }
        } catch (IOException e) {
            Utlis.println("[Dispatch] message " + message.cmd + ": " + e);
        }
    }

    @Override
    public void onDisconnected() {
        DataCenter dc = DataCenter.gI();
        boolean wasIn = dc.currentScreen instanceof GameSrc || dc.loggingIn;
        dc.loggingIn = false;
        String text = closedOnPurpose ? closeNote : wasIn ? "Mất kết nối với máy chủ" : "Không kết nối được máy chủ";
        int color = closedOnPurpose ? -1 : RED;
        closedOnPurpose = false;
        assetsClosed();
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
        Char.setMe(me);
        TreoLoginIdentity.characterReceived(me);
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
        DataCenter.sessionEpoch++;
        DataCenter.gI().loggingIn = false;
    }

    // ---- bag (ui) ----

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
    }

    // ---- asset and map sessions (assets) ----

    public static final byte ASSET_SESSION = 110, MAP_CATALOG = 111;

    /**
     * The asset commands SocketAssets consumes (110-113). 110: the Spine asset session,
     * [UTF origin][UTF token] (an empty origin ends it); SpineAssets downloads from it and starts
     * the background prefetch. 111: the map session, [UTF origin][UTF token] and the MAP1 catalog;
     * every catalogued map is then downloaded in the background (each acknowledged with 108).
     * 112 and 113 (the old socket image chunks) are dropped.
     */
    private static void assetMessage(Message message) {
        try {
            if (message.cmd == ASSET_SESSION) {
                String origin = message.readUTF(), token = message.readUTF();
                if (origin.isEmpty()) {
                    SpineAssets.close();
                } else {
                    SpineAssets.configure(origin, token);
                }
            } else if (message.cmd == MAP_CATALOG) {
                RemoteMapCatalog.configure(message.readUTF(), message.readUTF(), message.reader.dis);
                RemoteMapDownloads.start();
            }
        } catch (IOException | RuntimeException e) {
            Utlis.println("[Dispatch] asset message " + message.cmd + ": " + e);
        }
    }

    /** The connection ended: the asset and map sessions end with it. */
    private static void assetsClosed() {
        SpineAssets.close();
        RemoteMapCatalog.clear();
        RemoteMapRuntime.clearSession();
    }
}
