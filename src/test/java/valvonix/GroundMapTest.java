/*
 * On map 107, once its runtime package (policy hang_rong_sv2) is selected, the player walks
 * the ground plane: a held key or the pad moves it along x on the floor, and a tap walks it to the point on a
 * route. Off the package the map walks the legacy way.
 */
package valvonix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GroundMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String COLLISION = "{\"map_id\":107,\"policy\":\"hang_rong_sv2\",\"width\":800,\"height\":600,"
            + "\"navigation\":{\"projection\":\"oblique_2_5d\",\"movement\":{\"gravity\":false,\"jump\":false,"
            + "\"flight\":false,\"normalizeDiagonal\":true,\"footRadius\":4},\"ramps\":[],\"walkable\":[{\"id\":\"floor\","
            + "\"kind\":\"floor\",\"level\":0,\"polygon\":[[0,200],[800,200],[800,600],[0,600]]}],\"spawn\":{\"x\":200,\"y\":300}}}";

    private static void ticks(GameSrc game, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            DataCenter.gI().gameTick++;
            game.update();
            Thread.sleep(10);
        }
    }

    @Test
    public void keysAndTapWalkThePlane() throws Exception {
        X6Harness.start();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        DataCenter.gI().MapTemplate = new MapTemplate[107];
        GameSrc game = GameSrc.gI();
        // Windows other tests left open over the game would take the taps.
        for (int i = 0; i < 8 && game.layers.size() > 1; i++) game.closePopup((PriviRio_Layer) game.layers.lastElement());
        game.toolPanel = null;
        game.loadMap(107, 0, 800, 600, null);
        assertFalse(GroundMapPolicy.active());

        String sha = "ab".repeat(32);
        File dir = folder.newFolder(sha + "-verified-test");
        Files.write(new File(dir, "collision.json").toPath(), COLLISION.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "map.json").toPath(), "{\"policy\":\"hang_rong_sv2\"}".getBytes(StandardCharsets.UTF_8));
        RemoteMapRuntime.prepare(107, sha, dir, 1f);
        RemoteMapRuntime.select(107, sha);
        assertTrue(GroundMapPolicy.active());
        assertEquals("Hang Rồng", game.getMapTemplate().name);

        Char me = Char.gI();
        me.hp = me.hpFull = 100;
        me.setXY(200, 300);
        game.keyboard.held[6] = true;
        ticks(game, 8);
        game.keyboard.held[6] = false;
        assertTrue("walked right: " + me.cx, me.cy == 300 && me.cx > 205);

        // The pad at the bottom left, pushed to its left edge, walks the player left.
        int x = me.cx, padY = game.height - 150 + 40;
        game.pointerPressed(42, padY);
        ticks(game, 8);
        game.pointerReleased(42, padY);
        assertTrue("pad walked left: " + me.cx, me.cy == 300 && me.cx < x - 5);

        // A tap off the floor (above y 200) is consumed and goes nowhere; a tap on it walks there.
        game.tap(me.cx, 100);
        assertEquals(null, me.pointMove);
        game.tap(me.cx, 340);
        for (int i = 0; i < 200 && me.cy < 338; i++) ticks(game, 1);
        assertTrue("walked down: " + me.cy, me.cy >= 338);
        RemoteMapRuntime.clearSession();
    }
}
