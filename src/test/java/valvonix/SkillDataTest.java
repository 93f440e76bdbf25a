package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server's skill panel (30, SKP1) and the player's skills (31) with their cooldowns (CDV1), through the dispatcher. */
public class SkillDataTest {
    /** The bundled pack's tables with the client's skills 41-51, and a character of class 0 at level 70. */
    @BeforeClass
    public static void tables() throws IOException {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() { });
        String sha = null;
        try (InputStream in = DataCenter.class.getResourceAsStream("/bootstrap-manifest.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("arr_data_game.valvonix\t")) sha = line.split("\t")[2];
            }
        }
        DataCenter dc = DataCenter.gI();
        dc.widthScreen = 480;
        dc.heightScreen = 320;
        try (InputStream in = DataCenter.class.getResourceAsStream("/bootstrap/" + sha + ".bin")) {
            DataCenter.readTables(dc, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        DaoSkill70.install(dc);
        Skill70Registry.install(dc);
        PvpSkillRegistry.install(dc);
        MocLongRegistry.install(dc);
        DaikokutenRegistry.install(dc);
        Gdx.app.getPreferences("privirio-skill-bindings-v1").clear();
        // No skills, menu or run left from another test.
        GameSrc.gI().skills = new Skill[0];
        GameSrc.gI().hud.popup = null;
        SettingsTab.gI().setAutoTrain(false);
        Char me = new Char();
        me.name = "skilltest";
        me.username = "skilltest";
        me.clevel = 70;
        me.mp = 20000;
        Char.setMe(me);
    }

    /** 31: selected template 2, rows 1 (template 2) and 51 (PvP 46), and a CDV1 block giving 46 ms left. */
    static Message skills(int cooldownMs) throws IOException {
        return WorldTest.message(MessageDispatcher.SKILLS, d -> {
            d.writeShort(2);
            d.writeByte(2);
            d.writeShort(1);
            d.writeShort(51);
            if (cooldownMs >= 0) {
                d.writeInt(SkillCooldownState.MAGIC); d.writeInt(9); d.writeByte(1); d.writeShort(1);
                d.writeShort(46); d.writeInt(cooldownMs);
            }
        });
    }

    @Test
    public void panelAndSkillsWithCooldowns() throws IOException {
        MessageDispatcher dispatcher = new MessageDispatcher();
        // The panel: template 2's server text and template 60, which only the server knows.
        dispatcher.onMessage(WorldTest.message(MessageDispatcher.SKILL_PANEL, d -> {
            d.writeInt(0x534B5031); d.writeByte(2); d.writeShort(2);
            for (int t : new int[] {2, 60}) {
                d.writeShort(t); d.writeByte(1); d.writeUTF("Máy chủ " + t); d.writeUTF("Mô tả " + t);
                d.writeShort(2); d.writeByte(0); d.writeByte(1); d.writeByte(1); d.writeShort(t);
                d.writeShort(2); d.writeShort(5); d.writeInt(1000); d.writeShort(60); d.writeShort(30); d.writeByte(1); d.writeUTF("");
            }
        }));
        long before = Utils.time();
        dispatcher.onMessage(skills(9000));
        GameSrc game = GameSrc.gI();
        assertEquals(2, game.skills.length);
        assertEquals(2, game.skillList.size());
        assertEquals(2, Char.gI().serverSelectedSkillTemplate);
        Skill pvp = game.skills[1];
        assertEquals(46, pvp.idTemplate);
        // The running cooldown is restored on the server's clock; template 2 is free and becomes the primary.
        assertTrue(pvp.time >= before + 9000 && pvp.time <= Utils.time() + 9000);
        assertEquals(0, game.skills[0].time);
        assertSame(game.skills[0], Char.gI().primarySkill);
        // The learned PvP skill goes on the first free bar slot.
        assertEquals(46, SkillBindings.get(1).idTemplate);
        // The panel lists the learned skills first, then the server-only 60 under the server's name.
        Skill[] panel = ServerSkillPanel.merge(game.skills, 0);
        assertEquals(3, panel.length);
        assertEquals("Máy chủ 60", panel[2].getSkillTemplate().name);
        assertEquals(0, panel[2].level);

        // A refresh without a cooldown block keeps the deadlines the old list had.
        long deadline = pvp.time;
        dispatcher.onMessage(skills(-1));
        assertEquals(deadline, game.skills[1].time);
        // A row the tables do not have leaves the list as it was.
        Skill[] kept = game.skills;
        dispatcher.onMessage(WorldTest.message(MessageDispatcher.SKILLS, d -> { d.writeShort(2); d.writeByte(1); d.writeShort(30000); }));
        assertSame(kept, game.skills);
    }

    @Test
    public void runtimeCatalogReplacesTheTablesUntilReset() throws IOException {
        DataCenter dc = DataCenter.gI();
        SkillTemplate[] before = dc.SkillTemplate;
        // Version 3: 41 templates (40 has two ranks, hidden cast), ranks 0 and 1 of template 40.
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.SKILL_PANEL, d -> {
            d.writeInt(0x534B5031); d.writeByte(3); d.writeShort(41);
            for (int t = 0; t < 41; t++) {
                d.writeShort(t); d.writeUTF("Chiêu " + t); d.writeUTF(""); d.writeShort(0); d.writeByte(0);
                d.writeByte(t == 40 ? 1 : 0); d.writeByte(1); d.writeShort(t); d.writeShort(8); d.writeByte(t == 40 ? 1 : 0);
            }
            d.writeShort(2);
            for (int r = 0; r < 2; r++) {
                d.writeShort(r); d.writeShort(40); d.writeByte(r); d.writeShort(0); d.writeShort(0); d.writeInt(500);
                d.writeShort(60); d.writeShort(30); d.writeByte(1); d.writeUTF("");
            }
        }));
        assertEquals(41, dc.SkillTemplate.length);
        assertEquals("Chiêu 40", dc.Skill[1].getSkillTemplate().name);
        assertTrue(DynamicSkillCatalog.hideCast(40, false));
        // The reset that the handshake runs at each new connection brings the client's tables back.
        DynamicSkillCatalog.reset();
        assertSame(before, dc.SkillTemplate);
    }
}
