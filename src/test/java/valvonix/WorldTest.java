package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Map entry with its mobs, items and characters; a walking character; mob HP; taps and keys send moves. */
public class WorldTest {
    interface Body { void write(DataOutputStream d) throws IOException; }

    static Message message(byte cmd, Body body) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        body.write(d);
        return new Message(cmd, raw.toByteArray());
    }

    @Before
    public void setUp() {
        DataCenter dc = DataCenter.gI();
        dc.widthScreen = 480;
        dc.heightScreen = 320;
        NpcTemplate elder = new NpcTemplate("0,0,1,1/0", "216:0:0:0/216:0:0:-1");
        elder.name = "Trưởng làng";
        elder.width = 20;
        elder.height = 48;
        dc.NpcTemplate = new NpcTemplate[] {null, null, elder};
        MobTemplate rabbit = new MobTemplate();
        rabbit.name = "Thỏ";
        rabbit.width = 24;
        rabbit.height = 20;
        dc.MobTemplate = new MobTemplate[] {rabbit};
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
    }

    private static int[] lastMove() throws IOException {
        int[] at = null;
        for (Message m; (m = PendingRequests.outgoing.poll()) != null; ) {
            if (m.cmd == SessionMove.MOVE) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getData()));
                at = new int[] {in.readShort(), in.readShort()};
            }
        }
        return at;
    }

    @Test
    public void enterWalkHitAndTap() throws IOException {
        GameSrc game = GameSrc.gI();
        game.loadMap(1, 0, 1600, 640, null);
        Char me = Char.gI();
        me.setXY(240, 420);
        game.readMapContent(message(MessageDispatcher.MAP_ENTER, d -> {
            d.writeShort(1);
            d.writeByte(5);
            for (int[] p : new int[][] {{700, 200}, {820, 200}, {820, 290}, {700, 290}, {700, 200}}) {
                d.writeShort(p[0]);
                d.writeShort(p[1]);
            }
            d.writeShort(1);
            d.writeByte(0); d.writeShort(2); d.writeShort(180); d.writeShort(300);
            d.writeShort(1);
            d.writeInt(7); d.writeShort(0); d.writeShort(300); d.writeShort(470); d.writeInt(100); d.writeInt(100); d.writeByte(0);
            d.writeShort(1);
            d.writeInt(50); d.writeShort(3); d.writeShort(260); d.writeShort(560);
            d.writeShort(1);
            d.writeInt(900); d.writeUTF("Shikamaru"); d.writeByte(2); d.writeShort(12); d.writeInt(180); d.writeInt(200);
            d.writeShort(500); d.writeShort(420); d.writeByte(1); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false); d.writeBoolean(false);
        }));
        assertEquals(1, game.blockMap.blockMaps.length);
        assertEquals(1, game.vNpc.size());
        assertEquals(1, game.vItemMap.size());
        // The NPC stands on the ground with its template's name and runs its idle animation.
        Npc npc = (Npc) game.vNpc.firstElement();
        assertEquals("Trưởng làng", npc.getName());
        java.util.HashSet<Integer> frames = new java.util.HashSet<>();
        for (int i = 0; i < 12; i++) {
            npc.update();
            frames.add((int) npc.frame);
        }
        assertEquals(2, frames.size());
        // A chat line from the NPC shows in its bubble.
        game.read(message(PriviRio_MainPanel.CHAT, d -> { d.writeUTF("Trưởng làng"); d.writeUTF("Chào!"); }));
        assertNotNull(npc.bubble);
        Mob mob = game.findMob(7);
        Char walker = game.findChar(900);
        assertNotNull(mob);
        assertNotNull(walker);

        // The other character walks to where the server says.
        game.read(message(GameSrc.CHAR_MOVE, d -> { d.writeInt(900); d.writeShort(530); d.writeShort(420); }));
        for (int i = 0; i < 20; i++) step(game);
        assertEquals(530, walker.cx);
        assertTrue(walker.isFacingRight());

        assertEquals(1f, NormalMobHpBar.fraction(mob, 0L), 0.001f);
        // The server's HP drop shows on the mob with its damage number; 0 kills it.
        game.read(message(GameSrc.MOB_HP, d -> { d.writeInt(7); d.writeInt(40); d.writeBoolean(true); }));
        assertEquals(40, mob.hp);
        assertTrue(game.effects.lastElement() instanceof PriviRio_HitEffect);
        assertEquals(60, ((PriviRio_HitEffect) game.effects.lastElement()).damage);
        // The HP bar eases down from full over 150 ms from the first frame that sees the drop.
        assertEquals(1f, NormalMobHpBar.fraction(mob, 0L), 0.001f);
        float half = NormalMobHpBar.fraction(mob, NormalMobHpBar.DAMAGE_NS / 2);
        assertTrue(half < 1f && half > 0.4f);
        assertEquals(0.4f, NormalMobHpBar.fraction(mob, NormalMobHpBar.DAMAGE_NS * 2), 0.001f);

        // A tap on the mob's screen place (the view follows the player) targets it and puts the marker under it.
        game.reloadMap(1);
        game.pointerPressed(mob.cx - game.cameraX, mob.cy - 5 - game.cameraY);
        game.pointerReleased(mob.cx - game.cameraX, mob.cy - 5 - game.cameraY);
        assertSame(mob, game.focusTarget);
        assertTrue(game.targetMarker.markerShown);

        // A tap on the ground walks there; the server hears the stop.
        PendingRequests.outgoing.clear();
        game.tap(300, 430);
        for (int i = 0; i < 60; i++) step(game);
        assertEquals(300, me.cx);
        assertEquals(430, me.cy);
        int[] sent = lastMove();
        assertEquals(300, sent[0]);
        assertEquals(430, sent[1]);

        // Holding the right arrow walks right at the server's speed (4.5 units a tick, the half
        // units carried over); releasing it sends where the player stopped.
        game.read(message(GameSrc.SPEED, d -> { d.writeInt(me.idEntity); d.writeShort(450); }));
        game.keyPressed(Input.Keys.RIGHT);
        for (int i = 0; i < 10; i++) step(game);
        game.keyReleased(Input.Keys.RIGHT);
        step(game);
        assertEquals(345, me.cx);
        assertEquals(me.cx, lastMove()[0]);

        game.read(message(GameSrc.MOB_HP, d -> { d.writeInt(7); d.writeInt(0); d.writeBoolean(false); }));
        step(game);
        assertTrue(mob.isDead());
        assertEquals(null, game.focusTarget);
    }

    /** One game tick, as the canvas runs it. */
    static void step(GameSrc game) {
        DataCenter.gI().gameTick++;
        game.update();
    }
}
