/*
 * On the battlefield (map 41) the faction snapshot (-110, BFS1) decides who can be targeted:
 * a tap targets a rival of the other side, not a teammate; a snapshot for another zone clears it,
 * and then nobody can be.
 */
package valvonix;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BattlefieldTest {
    static Char other(int id, int x) {
        Char c = new Char();
        c.idEntity = id;
        c.name = "p" + id;
        c.hp = c.hpFull = 100;
        c.setXY(x, 300);
        GameSrc.gI().vChar.addElement(c);
        return c;
    }

    static void snapshot(int revision, int zone) throws IOException {
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.FACTION, d -> {
            d.writeInt(BattlefieldFaction.MAGIC); d.writeByte(1); d.writeUTF("m1"); d.writeLong(revision);
            d.writeShort(41); d.writeShort(zone); d.writeInt(Char.gI().idEntity); d.writeByte(1); d.writeBoolean(true);
            d.writeShort(3);
            d.writeInt(Char.gI().idEntity); d.writeByte(1);
            d.writeInt(11); d.writeByte(1);
            d.writeInt(12); d.writeByte(2);
        }));
    }

    @Test
    public void onlyTheOtherSideIsTargeted() throws Exception {
        X6Harness.start();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        GameSrc game = GameSrc.gI();
        Char.setMe(new Char());
        Char.gI().idEntity = 10;
        game.loadMap(41, 0, 1600, 640, null);
        Char.gI().setXY(100, 300);
        Char mate = other(11, 400), rival = other(12, 600);

        snapshot(1, 0);
        game.tap(mate.cx, mate.cy - 10);
        assertNull(game.focusTarget);
        game.tap(rival.cx, rival.cy - 10);
        assertSame(rival, game.focusTarget);
        assertTrue(game.canAttack(rival));

        // A snapshot for another zone is refused and clears the faction state: no tap targets the rival.
        snapshot(2, 3);
        assertFalse(game.canAttack(rival));
        game.setFocus(null);
        game.tap(rival.cx, rival.cy - 10);
        assertNull(game.focusTarget);
    }
}
