/*
 * The arr_data_game loader: tables built through the element's constructor and fields and placed
 * by id, the bundled pack itself, and the errors a broken pack gives.
 */
package valvonix;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataTablesTest {
    @Test
    public void rowsAreBuiltByConstructorAndFieldsAndPlacedById() throws IOException {
        DataCenter data = new DataCenter();
        DataCenter.readTables(data, "# items\n@ItemTemplate\tid\tname\ttype\tlevelNeed\tidIcon\tidMob\n3\tKunai\t4\t10\t7\t12\n0\tÁo\t0\t1\t0\t-1\n");
        assertEquals(4, data.ItemTemplate.length);
        assertNull(data.ItemTemplate[1]);
        assertEquals("Kunai", data.ItemTemplate[3].name);
        assertEquals(12, data.ItemTemplate[3].idMob);
        assertEquals(7, data.ItemTemplate[3].idIcon);
    }

    @Test
    public void theBundledPackReads() throws IOException {
        String sha = null;
        try (InputStream in = DataCenter.class.getResourceAsStream("/bootstrap-manifest.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("arr_data_game.valvonix\t")) sha = line.split("\t")[2];
            }
        }
        try (InputStream in = DataCenter.class.getResourceAsStream("/bootstrap/" + sha + ".bin")) {
            DataCenter data = new DataCenter();
            DataCenter.readTables(data, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(data.ItemTemplate.length > 0);
            // Each base template's motion: its effect's parts have frames, its steps name a projectile.
            for (short base : new short[] {2, 8, 14, 20, 26}) {
                PriviRio_SkillMotion motion = data.skillMotions.get(base);
                assertTrue(data.effectParts[data.effects[motion.effectId].layers[2].partId].frames[3].dy < 0);
                assertEquals(2, data.projectiles[motion.steps[0][1].projectileId].frameSets.length);
            }
            assertEquals(21, data.effects[182].layers[1].partId);
            assertEquals(3, data.effects[182].layers[1].startFrame);
            // The client's own skills go on top of the 41 templates of the pack.
            DaoSkill70.install(data);
            Skill70Registry.install(data);
            PvpSkillRegistry.install(data);
            MocLongRegistry.install(data);
            DaikokutenRegistry.install(data);
            assertEquals(52, data.SkillTemplate.length);
            assertEquals("Daikokuten", data.SkillTemplate[51].name);
        }
    }

    private static void broken(String pack, String expected) {
        try {
            DataCenter.readTables(new DataCenter(), pack);
            fail("read: " + pack);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void aBrokenPackSaysWhereAndWhy() {
        broken("1\t2\n", "line 1: row outside a table");
        broken("@NoSuchTable\tid\n", "no table NoSuchTable");
        broken("@ItemTemplate\tid\tname\ttype\tlevelNeed\tidIcon\tcolour\n", "no column colour");
        broken("@ItemTemplate\tid\tname\n", "no constructor");
        broken("@ItemTemplate\tid\tname\ttype\tlevelNeed\tidIcon\n0\tA\t0\t1\n", "line 2: 4 values for 5 columns");
        broken("@ItemTemplate\tid\tname\ttype\tlevelNeed\tidIcon\n0\tA\tx\t1\t0\n", "line 2: bad int \"x\"");
        broken("@ItemTemplate\tid\tname\ttype\tlevelNeed\tidIcon\n0\tA\t0\t1\t0\n0\tB\t0\t1\t0\n", "id 0 repeated");
    }
}
