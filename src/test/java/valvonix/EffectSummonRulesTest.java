/*
 * Rules of skill motions, effects and summons: Daikokuten (51) takes the motion
 * of its template 8 like Moc Long (50); a summon whose package id holds '-' still gets its
 * projectile rig; an effect's cycle reaches its parts' start frames, so a late part plays.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Each test checks one rule against the shared DataCenter singleton. The one test that swaps
 * DataCenter's effect tables puts the loaded ones back in its finally block, so later tests see
 * the real data.
 */
public class EffectSummonRulesTest {
    @Test
    public void daikokutenPlaysTheMotionOfItsTemplate() {
        // Skill70Registry.baseId maps DaikokutenRegistry.TEMPLATE_ID to the id whose motion it
        // reuses, and 8 is the id expected back.
        assertEquals(8, Skill70Registry.baseId(DaikokutenRegistry.TEMPLATE_ID));
    }

    @Test
    public void anEffectCycleReachesALatePart() throws Exception {
        // The singleton's loaded tables are held here, so the finally block can restore them
        // whether or not an assertion fails.
        DataCenter dc = DataCenter.gI();
        EffectTemplate[] effects = dc.effects;
        EffectPart[] parts = dc.effectParts;
        try {
            // One effect template with two layers. Layer 0 keeps its defaults, while layer 1
            // points at part 1 and starts at frame 8.
            dc.effects = new EffectTemplate[] {new EffectTemplate()};
            dc.effects[0].layers = new PriviRio_EffectLayer[] {new PriviRio_EffectLayer(), new PriviRio_EffectLayer()};
            dc.effects[0].layers[1].partId = 1;
            dc.effects[0].layers[1].startFrame = 8;
            dc.effectParts = new EffectPart[] {new EffectPart(), new EffectPart()};
            // Each part gets three empty frame slots, far fewer than layer 1's start frame of 8.
            // The assertions depend on the effect's cycle still reaching frame 8.
            for (EffectPart part : dc.effectParts) part.frames = new PriviRio_PartFrame[3];
            PriviRio_Effect effect = new PriviRio_Effect(0, 0, 0, -1);
            // Frame 8 hands the late part to the scene.
            GameSrc.gI().effects.clear();
            // Nine calls to updateFrame on an emptied scene list are expected to be enough for the
            // layer starting at frame 8 to be handed over.
            for (int i = 0; i < 9; i++) effect.updateFrame();
            // Two scene effects are expected, and the last one added belongs to the late layer.
            assertEquals(2, GameSrc.gI().effects.size());
            // The last effect's skillId equals layer 1's partId of 1.
            assertEquals(1, ((PriviRio_SkillEffect) GameSrc.gI().effects.lastElement()).skillId);
        } finally {
            dc.effects = effects;
            dc.effectParts = parts;
        }
    }

    @Test
    public void aPartPastTheLoadedPartsStillHasAKind() {
        // An index equal to effectParts.length is one past the last loaded part. getKind is still
        // expected to answer 2 rather than fail.
        assertEquals(2, new PriviRio_SkillEffect(DataCenter.gI().effectParts.length, 0, 0).getKind());
    }

    // spine assets and summons
    @Test
    public void aSummonPackageWithADashGetsItsProjectile() throws Exception {
        // body holds the binding's fields. block frames them as SpineVisualConfig.MAGIC, then the
        // body's byte count, then the body, which is the shape read consumes.
        ByteArrayOutputStream body = new ByteArrayOutputStream(), block = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body), d = new DataOutputStream(block);
        // Fields go in the order the reader takes them. The package id "summon-fox" carries the
        // dash the rule is about, and each of the four animation names is written twice as a pair.
        b.writeByte(1); b.writeShort(1); b.writeByte(2); b.writeInt(7); b.writeUTF("summon_fox");
        b.writeUTF("ab".repeat(32)); b.writeUTF("summon-fox"); b.writeUTF("rig/rig.json"); b.writeByte(0);
        b.writeUTF("3.8.99"); b.writeLong(1); b.writeFloat(0); b.writeFloat(0); b.writeFloat(1); b.writeFloat(1);
        b.writeUTF("behind_owner"); b.writeByte(4);
        for (String s : new String[] {"idle", "move", "attack", "death"}) { b.writeUTF(s); b.writeUTF(s); }
        d.writeInt(SpineVisualConfig.MAGIC); d.writeInt(body.size()); d.write(body.toByteArray());
        // read returns a map, and the single binding written is its only value.
        SpineVisualConfig.Binding summon = SpineVisualConfig.read(new DataInputStream(
                new ByteArrayInputStream(block.toByteArray()))).values().iterator().next();
        // The projectile names ownerPackageId summon-fox, and its own packageId is
        // summon-fox_projectile. It is read against the summon's binding.
        SummonProjectile.Config shot = SummonProjectile.read(new JsonReader().parse("{version:1,objectId:7,"
                + "ownerPackageId:summon-fox,format:json,packageId:summon-fox_projectile,delayMillis:0,flightMillis:300,"
                + "originX:0,originY:0,path:\"shot/shot.json\",spineVersion:\"3.8.99\",configRevision:1,scale:1,speed:1,"
                + "animation:fly}"), summon);
        // The dashed projectile package id comes through unchanged on its rig.
        assertEquals("summon-fox_projectile", shot.rig.packageId);
    }
}
