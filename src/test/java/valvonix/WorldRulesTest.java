/*
 * Checks world rules on a small map built by map(): a 480 by 320 screen over a 1000 by 600 map
 * with one square rock from 300,300 to 400,400. The tests cover which way a character and a mob
 * face, where the player may walk, the margin used when culling mobs, and the zoom widget with its
 * saved preference. Each test calls map() first, because it sets the DataCenter and GameSrc
 * singletons that the later calls read.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import org.junit.Test;

/** The rules the world rests on: facing, walkable ground, mob culling and the zoom bounds. */
public class WorldRulesTest {
    /**
     * Replaces the MobTemplate table with a single template whose body is 40 by 30, then builds a
     * mob on template 0 at x,y.
     */
    static Mob mob(int x, int y) {
        MobTemplate t = new MobTemplate();
        t.width = 40;
        t.height = 30;
        DataCenter.gI().MobTemplate = new MobTemplate[] {t};
        return new Mob(1, 0, x, y, 10, 10);
    }

    static void map() {
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        GameSrc game = GameSrc.gI();
        // The rock polygon repeats its first point to close the ring.
        XYBlockMap rock = new XYBlockMap(new BlockMap[] {new BlockMap(new XYEntity[] {XYEntity.create(300, 300),
                XYEntity.create(400, 300), XYEntity.create(400, 400), XYEntity.create(300, 400), XYEntity.create(300, 300)})});
        game.loadMap(2, 0, 1000, 600, rock);
    }

    @Test
    public void facingFollowsTheOtherSideAndTheWalk() {
        map();
        Char c = new Char();
        c.setXY(100, 200);
        Mob m = mob(200, 200);
        c.setDir(m);
        assertTrue(c.isFacingRight());
        m.setDir(c);
        // Turned toward the character on its left, the mob's dir becomes 3.
        assertEquals(3, m.dir);
        // A move target at x 50, to the left of the character at 100, turns the character left on
        // its next update.
        c.pointMove = new PointMove((short) 50, (short) 200, 4);
        c.update();
        assertTrue(c.isFacingLeft());
    }

    @Test
    public void walkableKeepsOffEdgesHudCornersAndRocks() {
        map();
        Char me = Char.gI();
        me.target = null;
        // 200,200 is open ground, 5,200 is too near the left edge, 100,50 is in a HUD corner, and
        // 350,350 is inside the rock.
        assertTrue(me.walkable(200, 200));
        assertFalse(me.walkable(5, 200));
        assertFalse(me.walkable(100, 50));
        assertFalse(me.walkable(350, 350));
        // Another player is placed where the server says, whatever the ground.
        assertTrue(new Char().canMoveTo(5, 5));
        // The ground under a point inside the rock is its nearest walkable edge.
        assertEquals(401, Char.groundAt(350, 395).cy);
    }

    @Test
    public void mobsAreCulledOutsideTheViewWithAMargin() {
        map();
        Mob m = mob(600, 300);
        // The mob at x 600 still counts as visible for a view 560 wide, 40 units past its edge,
        // but not for one 500 wide, 100 units past.
        assertTrue(CaveRenderBounds.mob(m, 0, 0, 560, 320));
        assertFalse(CaveRenderBounds.mob(m, 0, 0, 500, 320));
        // A view of zero size still keeps the mob.
        assertTrue(CaveRenderBounds.mob(m, 0, 0, 0, 0));
    }

    @Test
    public void zoomStaysWithinItsBoundsAndScalesTheWorld() {
        // The headless app reports itself as Desktop and gives WorldView a preferences store; it
        // is exited in finally.
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration()) {
            @Override
            public ApplicationType getType() {
                return ApplicationType.Desktop;
            }
        };
        try {
            map();
            Char.gI().setXY(200, 200);
            // The saved zoom is read on first use; F8 from any other value returns to 50.
            WorldView.scale();
            if (WorldView.qualityPercent() != 50) WorldView.toggle();
            assertEquals(1f, WorldView.scale(), 0.001f);
            WorldView.toggle();
            assertEquals(100, WorldView.qualityPercent());
            // At 100 percent the scale is 2, so the world view is 480 / 2 = 240 wide and screen x
            // 100 maps back to world x 50.
            assertEquals(2f, WorldView.scale(), 0.001f);
            assertEquals(240, WorldView.width());
            assertEquals(50, WorldView.unproject(100));
            // The + half of the widget cannot pass 100.
            int plusY = DataCenter.gI().heightScreen - 60 - 27;
            assertTrue(WorldView.pointerDown(14, plusY, 0, 0));
            // pointerDown and pointerUp return true when the zoom widget takes the event.
            assertTrue(WorldView.pointerUp(14, 0));
            assertEquals(100, WorldView.qualityPercent());
            // The - half steps down one; the value is saved on release.
            assertTrue(WorldView.pointerDown(14, plusY + 54, 0, 0));
            WorldView.pointerUp(14, 0);
            assertEquals(99, WorldView.qualityPercent());
            // The release wrote 99 to this preferences file under the zoom key.
            assertEquals(99, Gdx.app.getPreferences("privirio-desktop-display").getInteger("worldZoomCircle1To100"));
            WorldView.toggle();
            assertEquals(50, WorldView.qualityPercent());
        } finally {
            app.exit();
        }
    }
}
