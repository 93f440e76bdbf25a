package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Treo trains on a far mob through a granted teleport (-109), casts at it, and resumes after a lost connection. */
public class TreoTest {
    private final MessageDispatcher dispatcher = new MessageDispatcher();

    /** Logs in as the server would: the character (level 10), its skills and map 1 with a rock and one mob far to the right. */
    static void enter(MessageDispatcher dispatcher) throws IOException {
        dispatcher.onMessage(WorldTest.message(MessageDispatcher.CHARACTER, d -> {
            d.writeInt(42); d.writeUTF("treotest"); d.writeUTF("treoacc"); d.writeByte(0);
            d.writeShort(10); d.writeInt(100); d.writeInt(100); d.writeInt(500); d.writeInt(500); d.writeByte(0); d.writeByte(0);
        }));
        dispatcher.onMessage(SkillDataTest.skills(-1));
        dispatcher.onMessage(WorldTest.message(MessageDispatcher.MAP_ENTER, d -> {
            d.writeShort(1); d.writeByte(0); d.writeShort(1600); d.writeShort(640); d.writeShort(200); d.writeShort(400);
            // A rock (Treo plans its routes around the map's polygons), no NPCs.
            d.writeShort(1); d.writeByte(5);
            for (int[] p : new int[][] {{700, 200}, {820, 200}, {820, 290}, {700, 290}, {700, 200}}) { d.writeShort(p[0]); d.writeShort(p[1]); }
            d.writeShort(0);
            d.writeShort(1);
            d.writeInt(7); d.writeShort(0); d.writeShort(1400); d.writeShort(400); d.writeInt(100); d.writeInt(100); d.writeByte(0);
            d.writeShort(0); d.writeShort(0);
        }));
    }

    /** Runs game ticks and returns the requests sent meanwhile, as {cmd, first fields...}. */
    private static List<int[]> run(int ticks) throws IOException {
        for (int i = 0; i < ticks; i++) WorldTest.step(GameSrc.gI());
        List<int[]> sent = new ArrayList<>();
        for (Message m; (m = PendingRequests.outgoing.poll()) != null; ) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getData()));
            if (m.cmd == MessageDispatcher.TREO_TELEPORT) {
                in.readInt();
                int kind = in.readByte();
                sent.add(kind == 0 ? new int[] {m.cmd, 0} : new int[] {m.cmd, kind, in.readShort(), in.readShort(), in.readShort()});
            } else if (m.cmd == Char.USE_SKILL) {
                sent.add(new int[] {m.cmd, in.readShort(), in.readInt()});
            }
        }
        return sent;
    }

    private static boolean has(List<int[]> sent, int... prefix) {
        for (int[] s : sent) {
            boolean match = s.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) match = s[i] == prefix[i];
            if (match) return true;
        }
        return false;
    }

    private void reply(int kind, int id, boolean ok) throws IOException {
        dispatcher.onMessage(WorldTest.message(MessageDispatcher.TREO_TELEPORT, d -> {
            d.writeInt(TreoTeleportClient.MAGIC); d.writeByte(kind); d.writeShort(id); d.writeBoolean(ok);
        }));
    }

    @Test
    public void teleportCastAndResume() throws Exception {
        SkillDataTest.tables();
        DataCenter.gI().ipServer = "127.0.0.1";
        DataCenter.gI().portServer = 14444;
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        enter(dispatcher);
        GameSrc game = GameSrc.gI();
        PendingRequests.outgoing.clear();
        game.treoQuai.press();
        assertTrue(SettingsTab.gI().autoTrain);
        // The mob is out of reach: Treo asks whether teleports are served, then to go to mob 7.
        assertTrue(has(run(2), MessageDispatcher.TREO_TELEPORT, 0));
        reply(0, 0, true);
        Thread.sleep(1200);
        assertTrue(has(run(2), MessageDispatcher.TREO_TELEPORT, 1, 1, 0, 7));
        // Granted, the server places the player beside the mob, and the skill goes at it.
        reply(1, 7, true);
        game.read(WorldTest.message(GameSrc.CHAR_MOVE, d -> { d.writeInt(42); d.writeShort(1370); d.writeShort(400); }));
        assertEquals(1370, Char.gI().cx);
        // Treo's cast winds up first; released while input is locked, Treo refuses it and nothing goes out.
        for (int i = 0; i < 3 && Char.gI().pendingCast == null; i++) assertFalse(has(run(1), Char.USE_SKILL));
        assertEquals(7, Char.gI().pendingCast.target.idEntity);
        game.keyboard.locked = true;
        assertFalse(has(run(1), Char.USE_SKILL));
        assertEquals(null, Char.gI().pendingCast);
        game.keyboard.locked = false;
        assertTrue(has(run(3), Char.USE_SKILL, 1, 7));

        // The connection is lost: Treo stops but keeps the intent, and starts again once the same
        // character is back on the map.
        dispatcher.onDisconnected();
        assertFalse(SettingsTab.gI().autoTrain);
        enter(dispatcher);
        run(3);
        assertTrue(SettingsTab.gI().autoTrain);
    }

    @Test
    public void theMobMenuClosesWhenTheMapChanges() throws Exception {
        SkillDataTest.tables();
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        enter(dispatcher);
        GameSrc game = GameSrc.gI();
        game.hud.onAction(new PriviRio_Action(PriviRio_MainPanel.TREO_FILTER, 0, 0, 1, 1, null, game.hud), 0, 0);
        assertTrue(game.hud.popup instanceof PriviRio_PopupMenu);
        enter(dispatcher);
        assertEquals(null, game.hud.popup);
    }

    @Test
    public void playersAreTakenOnOnlyInThePkModeTheServerSets() throws Exception {
        SkillDataTest.tables();
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        enter(dispatcher);
        GameSrc game = GameSrc.gI();
        game.read(WorldTest.message(GameSrc.CHAR_ADD, d -> {
            d.writeInt(43); d.writeUTF("rival"); d.writeByte(1); d.writeShort(10); d.writeInt(100); d.writeInt(100);
            d.writeShort(230); d.writeShort(400); d.writeByte(1); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false); d.writeBoolean(false);
        }));
        Char rival = game.findChar(43);
        game.treoQuai.press();
        try {
            run(3);
            assertTrue(game.focusTarget != rival);
            // The server turns the player's PK mode on (-108): Treo takes on the player beside it.
            dispatcher.onMessage(WorldTest.message(MessageDispatcher.PK, d -> { d.writeInt(42); d.writeByte(1); d.writeInt(-1); d.writeBoolean(false); }));
            run(3);
            assertEquals(rival, game.focusTarget);
        } finally {
            game.treoQuai.press();
        }
    }
}
