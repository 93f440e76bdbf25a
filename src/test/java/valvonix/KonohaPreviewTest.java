/*
 * Tests a map preview folder named by a system property. Each test writes a collision.json for a
 * given map id into a temp folder and points the property at it. For map 86, loadMap plus
 * readMapContent take bounds, ground corners and NPC positions from the folder, scaled to the
 * game's size. A folder for another map id leaves the server's geometry alone. The property is
 * cleared after each test.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Map 86 takes its geometry and NPC places from the privirio.konoha.preview folder. */
public class KonohaPreviewTest {
    static File folder(int mapId) throws Exception {
        File dir = Files.createTempDirectory("konoha").toFile();
        Files.write(new File(dir, "collision.json").toPath(), ("{\"map_id\":" + mapId + ",\"width\":2504,\"height\":760,"
                + "\"ground_polygon\":[[0,700],[2504,700],[2504,760],[0,760]],"
                + "\"surfaces\":[{\"id\":\"ledge\",\"x1\":100,\"x2\":600,\"y\":500}],"
                + "\"npcs\":[{\"id\":2,\"x\":1000,\"y\":650}]}").getBytes(StandardCharsets.UTF_8));
        // The property is process-wide, so tearDown clears it to keep later tests on server
        // geometry.
        System.setProperty("privirio.konoha.preview", dir.getAbsolutePath());
        return dir;
    }

    @After
    public void tearDown() {
        System.clearProperty("privirio.konoha.preview");
    }

    @Test
    public void previewFolderGivesMap86ItsGroundAndNpcPlaces() throws Exception {
        AssetPackagesTest.gdx();
        folder(86);
        NpcTemplate elder = new NpcTemplate("0,0,1,1/0", "216:0:0:0/216:0:0:-1");
        elder.name = "Trưởng làng";
        DataCenter.gI().NpcTemplate = new NpcTemplate[] {null, null, elder};
        GameSrc game = GameSrc.gI();
        game.loadMap(86, 0, 2504, 760, null);
        // The map-enter body places one NPC of template 2 at server position 10,10. The folder's
        // entry for NPC 2 moves it afterwards.
        game.readMapContent(WorldTest.message(MessageDispatcher.MAP_ENTER, d -> {
            d.writeShort(0);
            d.writeShort(1);
            d.writeByte(0);
            d.writeShort(2);
            d.writeShort(10);
            d.writeShort(10);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
        }));
        // Geometry is scaled by 2003/2504, about 0.8. The height gives 760 to 608, the ground line
        // at y 700 gives 560, and the NPC's x of 1000 gives 800.
        assertEquals(2003, game.maxX);
        assertEquals(608, game.maxY);
        XYEntity corner = game.blockMap.blockMaps[0].arrayXY[1];
        assertEquals(2003, corner.cx);
        assertEquals(560, corner.cy);
        Npc npc = (Npc) game.vNpc.elementAt(0);
        assertEquals(800, npc.cx);
    }

    @Test
    public void aFolderOfAnotherMapLeavesTheServerGeometry() throws Exception {
        AssetPackagesTest.gdx();
        folder(7);
        GameSrc game = GameSrc.gI();
        // The folder's map_id is 7, not 86, so maxX keeps the server's 1000 and no block map is
        // built.
        game.loadMap(86, 0, 1000, 500, null);
        game.useMapPackageGeometry();
        assertEquals(1000, game.maxX);
        assertNull(game.blockMap);
    }
}
