/*
 * Slips from the reading notes mended in place, one test each: Daikokuten (51) takes the motion
 * of its template 8 like Moc Long (50); a summon whose package id holds '-' still gets its
 * projectile rig.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;

public class NotedSlipsTest {
    // skills
    @Test
    public void daikokutenPlaysTheMotionOfItsTemplate() {
        assertEquals(8, Skill70Registry.baseId(DaikokutenRegistry.TEMPLATE_ID));
    }

    // spine assets and summons
    @Test
    public void aSummonPackageWithADashGetsItsProjectile() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream(), block = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body), d = new DataOutputStream(block);
        b.writeByte(1); b.writeShort(1); b.writeByte(2); b.writeInt(7); b.writeUTF("summon_fox");
        b.writeUTF("ab".repeat(32)); b.writeUTF("summon-fox"); b.writeUTF("rig/rig.json"); b.writeByte(0);
        b.writeUTF("3.8.99"); b.writeLong(1); b.writeFloat(0); b.writeFloat(0); b.writeFloat(1); b.writeFloat(1);
        b.writeUTF("behind_owner"); b.writeByte(4);
        for (String s : new String[] {"idle", "move", "attack", "death"}) { b.writeUTF(s); b.writeUTF(s); }
        d.writeInt(SpineVisualConfig.MAGIC); d.writeInt(body.size()); d.write(body.toByteArray());
        SpineVisualConfig.Binding summon = SpineVisualConfig.read(new DataInputStream(
                new ByteArrayInputStream(block.toByteArray()))).values().iterator().next();
        SummonProjectile.Config shot = SummonProjectile.read(new JsonReader().parse("{version:1,objectId:7,"
                + "ownerPackageId:summon-fox,format:json,packageId:summon-fox_projectile,delayMillis:0,flightMillis:300,"
                + "originX:0,originY:0,path:\"shot/shot.json\",spineVersion:\"3.8.99\",configRevision:1,scale:1,speed:1,"
                + "animation:fly}"), summon);
        assertEquals("summon-fox_projectile", shot.rig.packageId);
    }
}
