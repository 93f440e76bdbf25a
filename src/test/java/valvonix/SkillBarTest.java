package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The 12-slot bar: binding a slot from its menu, casting by key at the target, the cooldown and the primary attack. */
public class SkillBarTest {
    private static int casts(int[] last) throws IOException {
        int n = 0;
        for (Message m; (m = PendingRequests.outgoing.poll()) != null; ) {
            if (m.cmd == Char.USE_SKILL) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getData()));
                last[0] = in.readShort();
                last[1] = in.readInt();
                n++;
            }
        }
        return n;
    }

    @Test
    public void bindCastAndCoolDown() throws IOException {
        SkillDataTest.tables();
        Char.gI().name = "bartest";
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        new MessageDispatcher().onMessage(SkillDataTest.skills(-1));
        GameSrc game = GameSrc.gI();
        game.loadMap(1, 0, 1600, 640, null);
        game.treoQuai.endWorldRefresh(true);
        Mob mob = new Mob(7, 0, 300, 470, 100, 100);
        game.vMob.addElement(mob);
        game.setFocus(mob);

        // Binding mode: a tap on slot 7 opens its menu, whose row 9401 + 1 binds the list's second skill.
        SkillBindings.editing = true;
        int[] box = game.skillSlotBox(6);
        game.pointerPressed(box[0] + 2, box[1] + 2);
        assertNotNull(game.hud.popup);
        game.hud.onCommand(PriviRio_MainPanel.BIND_MENU_FIRST + 2, null, null);
        SkillBindings.editing = false;
        Skill pvp = game.skills[1];
        assertSame(pvp, SkillBindings.get(6));

        // Key 7 casts slot 7 at the target, which becomes the primary; pressed again it waits out the cooldown.
        PendingRequests.outgoing.clear();
        int[] last = new int[2];
        assertTrue(game.keyPressed(Input.Keys.NUM_7));
        // The cast winds up and is released at the next update.
        assertEquals(0, casts(last));
        WorldTest.step(game);
        assertEquals(1, casts(last));
        assertEquals(pvp.id, last[0]);
        assertEquals(7, last[1]);
        assertSame(pvp, Char.gI().selectedSkill);
        assertSame(pvp, Char.gI().primarySkill);
        assertTrue(pvp.time > Utils.time());
        game.keyPressed(Input.Keys.NUM_7);
        assertEquals(0, casts(last));
        // A new skill list from the server keeps the cooling attack as the pick, in its new instance.
        new MessageDispatcher().onMessage(SkillDataTest.skills(-1));
        assertSame(game.skills[1], Char.gI().primarySkill);
        assertTrue(game.skills[1].time > Utils.time());
        // Slot 1 (template 2) waits for that wind-up to end, then starts its motion's composite
        // effect, whose frames advance (the PvP skill hides its cast).
        game.keyPressed(Input.Keys.NUM_1);
        for (int i = 0; i < Char.WINDUP_STEPS; i++) WorldTest.step(game);
        assertEquals(1, casts(last));
        assertEquals(game.skills[0].id, last[0]);
        PriviRio_Effect effect = ((PriviRio_SpellEffect) game.effects.lastElement()).effect;
        assertEquals(DataCenter.gI().skillMotions.get((short) 2).effectId, effect.skillId);
        WorldTest.step(game);
        assertEquals(1, effect.frameIndex3);
        // Without a target an attack is not sent.
        game.setFocus(null);
        game.keyPressed(Input.Keys.NUM_1);
        assertEquals(0, casts(last));
        assertNull(game.focusTarget);
    }
}
