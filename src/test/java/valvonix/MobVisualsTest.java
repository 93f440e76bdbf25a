/*
 * Mob and title visuals. With SVP1 bindings (-117) for a mob template and a title, and the title
 * given to the player (-112), painting asks the Spine renderer for both rigs; while their packages
 * are not there the mob's plain body is drawn. The Spine tuning message (-111) sets the effect
 * tuning, and the rig table (SRG1) replaces the skill effect rigs.
 */
package valvonix;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MobVisualsTest {
    /**
     * Appends one binding record in fixed field order: kind (0 for the mob, 1 for the title in the
     * calls below), id, asset name, a 64-character string, the asset again, the JSON path built as
     * asset/asset.json, a zero byte, a version string, a long, four floats, the anchor, a count
     * byte of 1, and the state written twice.
     */
    static void binding(DataOutputStream b, int kind, int id, String asset, String anchor, String state) throws IOException {
        b.writeByte(kind); b.writeInt(id); b.writeUTF(asset); b.writeUTF("0".repeat(64)); b.writeUTF(asset);
        b.writeUTF(asset + "/" + asset + ".json"); b.writeByte(0); b.writeUTF("3.8.99"); b.writeLong(1);
        b.writeFloat(0); b.writeFloat(0); b.writeFloat(1); b.writeFloat(1); b.writeUTF(anchor);
        b.writeByte(1); b.writeUTF(state); b.writeUTF(state);
    }

    @Test
    public void bindingsReachTheRendererAndThePlainBodyStandsIn() throws Exception {
        X6Harness.start();
        DataCenter dc = DataCenter.gI();
        dc.widthScreen = 480;
        dc.heightScreen = 320;
        MobTemplate wolf = new MobTemplate();
        wolf.name = "Sói";
        wolf.width = 24;
        wolf.height = 20;
        dc.MobTemplate = new MobTemplate[] {wolf};
        GameSrc game = GameSrc.gI();
        game.loadMap(1, 0, 1600, 640, null);
        Mob mob = new Mob(7, 0, 300, 400, 100, 100);
        game.vMob.addElement(mob);

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(raw);
        // The short 2 counts the records that follow and must equal the number of binding calls.
        b.writeByte(1); b.writeShort(2);
        binding(b, 0, 0, "mob_0", "feet", "idle");
        binding(b, 1, 3, "title_3", "title", "loop");
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.VISUALS, d -> {
            // raw.size() is read after both records are written, so the length field covers the
            // whole block.
            d.writeInt(SpineVisualConfig.MAGIC); d.writeInt(raw.size()); d.write(raw.toByteArray());
        }));
        // The player's own idEntity with title 3 ties the player to the title binding made above.
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.TITLE, m -> { m.writeInt(Char.gI().idEntity); m.writeInt(3); }));
        assertEquals(3, Char.gI().titleId);

        Graphics g = new Graphics();
        NormalMobHpBar.init();
        mFont.init();
        g.getSpriteBatch().begin();
        g.getSpriteBatch().flush();
        // Flushing before and after paintBack makes the submission count reflect only the mob's
        // draw, which is the plain body while the rig package is absent.
        long before = DiagnosticSpriteBatch.submissions;
        mob.paintBack(g);
        g.getSpriteBatch().flush();
        assertTrue("plain body drawn", DiagnosticSpriteBatch.submissions > before);
        Char.gI().paintFront(g);
        g.getSpriteBatch().end();
        // Read by reflection; an entry under each SpineVisualState key shows painting asked the
        // renderer for that rig.
        Map<?, ?> rigs = (Map<?, ?>) X6Harness.field(SpineVisualRenderer.class, "rigs");
        assertNotNull(rigs.get(SpineVisualState.get("mob", 0)));
        assertNotNull(rigs.get(SpineVisualState.get("title", 3)));

        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.TUNING, m -> {
            m.writeByte(1);
            // The values are thousandths: 2500 becomes daoSpeed 2.5f, and the trailing 400, after
            // a count byte of 1, becomes the scale 0.4f at index 0.
            for (int v : new int[] {2500, 300, -2000, 1000, 1500, 500}) m.writeInt(v);
            m.writeByte(1); m.writeInt(400);
        }));
        assertEquals(2.5f, SpineTuning.daoSpeed, 0f);
        assertEquals(0.4f, SpineTuning.skill70ScaleAt(0), 0f);

        // The rig table (SRG1 in -117) replaces the skill effect rigs; the row-50 rigs stay.
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.VISUALS, m -> {
            // After the SRG1 magic come a byte 1 and a row count of 1; the single row is for skill
            // 43.
            m.writeInt(MessageDispatcher.SRG1); m.writeByte(1); m.writeShort(1);
            m.writeShort(43); m.writeByte(0); m.writeByte(0); m.writeByte(1); m.writeShort(300);
            // These strings are a length byte plus raw UTF-8 bytes, not writeUTF: 7 is the byte
            // length of "tieu/fx", 4 that of "fly2".
            m.writeByte(7); m.write("tieu/fx".getBytes("UTF-8")); m.writeByte(4); m.write("fly2".getBytes("UTF-8"));
        }));
        assertEquals("tieu/fx", SpineRigs.rig(43, SpineRigs.EVENT_CAST).path);
        // Skill 42 is not in the new table, so it has no cast rig.
        assertEquals(null, SpineRigs.rig(42, SpineRigs.EVENT_CAST));
        assertNotNull(SpineRigs.rig(50, SpineRigs.EVENT_HIT));
        // SpineRigs holds static state, so it is reset for the tests that follow.
        SpineRigs.reset();
    }
}
