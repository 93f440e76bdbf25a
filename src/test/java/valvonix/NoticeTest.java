/*
 * Exercises the notice path: NoticeLinks turns names from a NOTICE message into colour-tagged
 * links, PriviRio_NoticeTicker folds repeated server notices, and a name that is pressed and
 * released opens a popup menu whose first command sends a player-info request. A headless libGDX
 * application with a stubbed GL20 is started once for the class so the fonts can load, and
 * Binary.directory points at a temporary folder.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.weltarex.model.Caption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notices: the name list becomes links, the queue folds repeats, and a tapped name opens the player menu. */
public class NoticeTest {
    static HeadlessApplication app;

    @BeforeClass
    public static void start() throws IOException {
        app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // No display: GL calls answer zero, so the fonts' pages load without a context.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
        Binary.directory = Files.createTempDirectory("notice").toString() + "/";
        Caption.loadVN();
        mFont.init();
    }

    @AfterClass
    public static void stop() {
        app.exit();
    }

    /**
     * The body is 'N', a count byte and the names as UTF strings; with no names the body stays
     * empty.
     */
    static Message notice(String... names) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        if (names.length > 0) {
            d.writeByte('N');
            d.writeByte(names.length);
            for (String n : names) d.writeUTF(n);
        }
        return new Message(GameSrc.NOTICE, raw.toByteArray());
    }

    @Test
    public void namesBecomeLinksLongestFirst() throws IOException {
        // Longest first: in "Alexa hạ Al" the name "Alex" is matched before "Al", leaving "a"
        // plain, and the lone "Al" at the end gets its own link.
        assertEquals("c#playerAlexc#whitea hạ c#playerAlc#white", NoticeLinks.read(notice("Al", "Alex"), "Alexa hạ Al"));
        // A name with a space spoils the list: no links, and old tokens turn plain.
        assertEquals("c#cyanBo x", NoticeLinks.read(notice("B o"), "c#playerBo x"));
        // An empty body leaves the text unchanged.
        assertEquals("plain", NoticeLinks.read(notice(), "plain"));
    }

    @Test
    public void queueFoldsRepeatsAndKeepsPlayerNotices() {
        PriviRio_NoticeTicker ticker = new PriviRio_NoticeTicker();
        ticker.addMessage("Máy chủ bảo trì lúc 10 giờ", null, -1);
        ticker.addMessage("Máy chủ bảo trì lúc 10 giờ", null, -1);
        ticker.addMessage("Máy chủ bảo trì lúc 11 giờ", null, -1);
        assertEquals(1, ticker.messages.size());
        // Identical repeats collapse, and the 11 o'clock text shares the prefix up to "lúc 1", so
        // only its tail "1 giờ" is appended after a comma.
        assertEquals("Máy chủ bảo trì lúc 10 giờ, 1 giờ", ((PriviRio_NoticeMessage) ticker.messages.firstElement()).text);
        ticker.addMessage("c#playerAnc#white lên cấp", null, -1);
        ticker.addMessage("c#playerAnc#white lên cấp", null, -1);
        // Texts carrying player links are not folded, so both stay: 1 + 2 = 3.
        assertEquals(3, ticker.messages.size());
    }

    @Test
    public void tappedNameOpensThePlayerMenu() throws IOException {
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        GameSrc game = GameSrc.gI();
        game.loadMap(1, 0, 1600, 640, null);
        game.hud.popup = null;
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        // Cleared after the handshake so that the next poll returns the menu's request.
        PendingRequests.outgoing.clear();

        // Starts a new frame of link areas before row registers the name's area.
        NoticeLinks.beginFrame();
        NoticeLinks.row("c#playerShikamaruc#white hạ Gấu", mFont.defaultFont, 100, 50, 14, 0, 40, 480, 40);
        // The press at (110, 55) lies inside the name drawn from x 100, y 50, and the release one
        // pixel away still counts as the same tap.
        assertTrue(NoticeLinks.press(110, 55));
        assertTrue(NoticeLinks.release(111, 56));
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) game.hud.popup;
        assertNotNull(menu);
        assertEquals(PriviRio_MainPanel.VIEW_INFO, menu.menu.commandOf(0));
        assertEquals(PriviRio_MainPanel.SEND_MESSAGE, menu.menu.commandOf(1));

        // "Xem thông tin" asks the server about that player.
        menu.listener.perform(menu.menu.commandOf(0), menu.menu, menu);
        Message sent = PendingRequests.outgoing.poll();
        assertEquals(PriviRio_MainPanel.PLAYER_INFO, sent.cmd);
        // The body starts with the bare name, without its colour tags.
        assertEquals("Shikamaru", new DataInputStream(new ByteArrayInputStream(sent.getData())).readUTF());
    }
}
