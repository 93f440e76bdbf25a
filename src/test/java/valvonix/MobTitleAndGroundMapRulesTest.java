/*
 * Rules behind the mob and title visuals and the ground map: a tuning block of another version
 * changes nothing; a title for a character not on the map is dropped; the pad's angle picks one of
 * eight sectors, wrapping at 360.
 */
package valvonix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MobTitleAndGroundMapRulesTest {
    @Test
    public void tuningOfAnotherVersionIsIgnored() throws Exception {
        float speed = SpineTuning.daoSpeed;
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.TUNING, m -> {
            m.writeByte(2);
            for (int i = 0; i < 6; i++) m.writeInt(9000);
            m.writeByte(0);
        }));
        assertEquals(speed, SpineTuning.daoSpeed, 0f);
    }

    @Test
    public void aTitleForSomeoneAbsentIsDropped() throws Exception {
        Char.gI().titleId = -1;
        new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.TITLE, m -> { m.writeInt(-77); m.writeInt(5); }));
        assertEquals(-1, Char.gI().titleId);
    }

    @Test
    public void padSectorsWrap() {
        assertEquals(0, GroundMapMovement.padOctant(22));
        assertEquals(1, GroundMapMovement.padOctant(23));
        assertEquals(7, GroundMapMovement.padOctant(-30));
        assertEquals(0, GroundMapMovement.padOctant(338));
        assertEquals(2, GroundMapMovement.padOctant(90));
    }
}
