package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.valvonix.x6.LocalPartyRoster;
import com.valvonix.x6.SharedAutoCommand;
import com.valvonix.x6.X6Launcher;

import org.junit.Test;

/** The slot's sync switch on the HUD, another slot's auto-train command reaching a synced slot, leaving the party with sync, a party invite, and the one-leader rule of the slots' roster. */
public class PartySyncTest {
    /** Taps the HUD's sync button of slot 1's game. */
    private static void tapSync(Class<?> game, Object src) throws Exception {
        Object hud = src.getClass().getField("hud").get(src);
        int sync = hud.getClass().getField("SYNC").getInt(null);
        for (Object b : (Iterable<?>) hud.getClass().getField("components").get(hud)) {
            if (b.getClass().getField("id").getInt(b) != sync) continue;
            int x = hud.getClass().getField("cx").getInt(hud) + b.getClass().getField("cx").getInt(b) + 5;
            int y = hud.getClass().getField("cy").getInt(hud) + b.getClass().getField("cy").getInt(b) + 5;
            game.getMethod("pointerPressed", int.class, int.class).invoke(src, x, y);
            game.getMethod("pointerReleased", int.class, int.class).invoke(src, x, y);
        }
    }

    /** Slot 1 in its game: its sync button stores the choice, and another slot's auto-train switch (SharedAutoCommand) reaches it at its next frame. */
    @Test
    public void syncSwitchAndSharedAutoTrain() throws Exception {
        X6Harness.start();
        X6Launcher launcher = new X6Launcher();
        launcher.create();
        X6Harness.run(launcher, 2500);
        Class<?> game = X6Harness.slotClass(launcher, 0, "valvonix.GameSrc");
        Object src = game.getMethod("gI").invoke(null);
        game.getMethod("loadMap", int.class, int.class, int.class, int.class, X6Harness.slotClass(launcher, 0, "valvonix.XYBlockMap"))
                .invoke(src, 1, 0, 1600, 640, null);
        game.getMethod("switchToMe").invoke(src);
        tapSync(game, src);
        assertTrue(Gdx.app.getPreferences("x6-account-switcher").getBoolean("syncAuto.slot.1", false));
        Object settings = X6Harness.slotClass(launcher, 0, "valvonix.SettingsTab").getMethod("gI").invoke(null);
        SharedAutoCommand.publish(true);
        launcher.render();
        assertEquals(true, X6Harness.field(settings, "autoTrain"));
        SharedAutoCommand.publish(false);
        launcher.render();
        assertEquals(false, X6Harness.field(settings, "autoTrain"));
        tapSync(game, src);
        assertFalse(Gdx.app.getPreferences("x6-account-switcher").getBoolean("syncAuto.slot.1", true));
        Object app = X6Harness.slotClass(launcher, 0, "valvonix.AppListener").getMethod("gI").invoke(null);
        app.getClass().getMethod("exit").invoke(app);
        X6Harness.run(launcher, 200);
    }

    @Test
    public void syncOffLeavesThePartyAndAnInviteIsAsked() throws Exception {
        SkillDataTest.tables();
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        TreoTest.enter(new MessageDispatcher());
        GameSrc game = GameSrc.gI();
        // Switching sync off leaves the party kept with the other slots.
        VisualsTest.dispatch(GameSrc.PARTY, d -> { d.writeByte(1); d.writeInt(7); d.writeUTF("Naruto"); });
        assertFalse(game.party.isEmpty());
        IsolatedGameBridge.setSync(false);
        assertTrue(game.party.isEmpty());
        // An invite from someone not synced in this window is asked; its OK (1) joins the inviter's party.
        VisualsTest.dispatch(GameSrc.PARTY_INVITE, d -> d.writeUTF("Sasuke"));
        PendingRequests.outgoing.clear();
        EventsTest.tap((PriviRio_ModalDialog) game.focusedLayer, 1);
        assertEquals("Sasuke", SmithPanelsTest.sent(GameSrc.PARTY_JOIN).readUTF());
    }

    @Test
    public void followersFollowOnlyOneLeader() {
        LocalPartyRoster.update(1, "s1", "Naruto");
        LocalPartyRoster.update(2, "s1", "Sakura");
        LocalPartyRoster.location(1, true, "s1", "Naruto", 5, 2, 100, 200);
        assertEquals("Naruto", LocalPartyRoster.leader("s1").name);
        assertNull(LocalPartyRoster.leader("s2"));
        // Two slots that both claim to lead give no leader to follow.
        LocalPartyRoster.location(2, true, "s1", "Sakura", 5, 2, 100, 200);
        assertNull(LocalPartyRoster.leader("s1"));
        LocalPartyRoster.remove(2);
        assertEquals(5, LocalPartyRoster.leader("s1").map);
        LocalPartyRoster.remove(1);
    }
}
