package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The HUD chat: the chat icon drags (and keeps its place), a tap opens the chat panel, an emoji is said in the chat. */
public class ChatHudTest {
    @Test
    public void dragTapAndEmoji() throws IOException {
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        try {
            DataCenter.gI().widthScreen = 480;
            DataCenter.gI().heightScreen = 320;
            GameSrc game = GameSrc.gI();
            game.loadMap(1, 0, 1600, 640, null);
            game.hud.popup = null;
            PriviRio_Widget icon = game.chatIcon;
            int x = icon.cx + 5, y = icon.cy + 5;

            // A drag moves the icon and saves where it was left.
            game.pointerPressed(x, y);
            game.pointerDragged(x - 60, y - 40);
            game.pointerReleased(x - 60, y - 40);
            assertEquals(x - 5 - 60, icon.cx);
            assertEquals(icon.cx, Gdx.app.getPreferences("privirio-chat-hud").getInteger("x"));
            assertTrue(game.chatPanel.hidden);

            // A tap opens the chat panel beside the icon; another closes it.
            game.pointerPressed(icon.cx + 5, icon.cy + 5);
            game.pointerReleased(icon.cx + 5, icon.cy + 5);
            assertFalse(game.chatPanel.hidden);
            assertEquals(icon.cx, game.chatPanel.cx + game.chatPanel.width);

            // An emoji button says its emoji in the chat.
            Session.gI().isConnected = true;
            new Message(Session.HANDSHAKE).send();
            PendingRequests.outgoing.clear();
            PriviRio_Widget smile = null;
            for (Object o : game.hud.components) {
                if (((PriviRio_Widget) o).id == PriviRio_MainPanel.EMOJI) smile = (PriviRio_Widget) o;
            }
            game.pointerPressed(smile.cx + 3, smile.cy + 3);
            game.pointerReleased(smile.cx + 3, smile.cy + 3);
            Message sent = PendingRequests.outgoing.poll();
            assertEquals(PriviRio_MainPanel.CHAT, sent.cmd);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.getData()));
            assertEquals("", in.readUTF());
            assertEquals(":)", in.readUTF());
            assertTrue(((String) game.chatPanel.lines.lastElement()).endsWith(": :)"));
        } finally {
            app.exit();
        }
    }
}
