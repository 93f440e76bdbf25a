package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.valvonix.x6.LocalPartyRoster;

import org.junit.Test;

/** J31: the slot's sync switch on the HUD, a shared auto-train command starting Treo, leaving the party with sync, a party invite, and the one-leader rule of the slots' roster. */
public class PartySyncJobTest {
    @Test
    public void syncSwitchAndSharedAutoTrain() throws Exception {
        SkillDataJobTest.tables();
        DataCenter.gI().ipServer = "127.0.0.1";
        DataCenter.gI().portServer = 14444;
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        TreoJobTest.enter(new MessageDispatcher());
        GameSrc game = GameSrc.gI();
        game.hud.onAction(new PriviRio_Action(PriviRio_MainPanel.SYNC, 0, 0, 1, 1, null, game.hud), 0, 0);
        assertTrue(Gdx.app.getPreferences("x6-account-switcher").getBoolean("syncAuto.slot." + IsolatedGameBridge.diagnosticSlot(), false));
        // Another slot's command, as the slot's frame applies it, starts Treo on all mobs and stops it.
        assertFalse(game.treoQuai.isActive());
        SettingsTab.gI().setAutoTrain(true);
        assertTrue(game.treoQuai.isActive());
        SettingsTab.gI().setAutoTrain(false);
        assertFalse(game.treoQuai.isActive());
        // Switching sync off leaves the party kept with the other slots.
        VisualsJobTest.dispatch(GameSrc.PARTY, d -> { d.writeByte(1); d.writeInt(7); d.writeUTF("Naruto"); });
        assertFalse(game.party.isEmpty());
        IsolatedGameBridge.setSync(false);
        assertTrue(game.party.isEmpty());
        // An invite from someone not synced in this window is asked; yes joins the inviter's party.
        VisualsJobTest.dispatch(GameSrc.PARTY_INVITE, d -> d.writeUTF("Sasuke"));
        assertTrue(game.focusedLayer instanceof PriviRio_ModalDialog);
        game.closePopup(game.focusedLayer);
        PendingRequests.outgoing.clear();
        game.hud.onAction(new PriviRio_Action(PriviRio_MainPanel.PARTY_ACCEPT, 0, 0, 1, 1, null, game.hud), 0, 0);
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
