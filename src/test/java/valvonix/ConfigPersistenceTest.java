/*
 * The player's settings survive a restart through the Binary record store.
 */
package valvonix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigPersistenceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static mConfig restart() throws Exception {
        Field instance = mConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return mConfig.gI();
    }

    @Test
    public void settingsAreKeptAcrossRestarts() throws Exception {
        Binary.basePath = folder.getRoot().getPath() + "/";
        mConfig config = restart();
        assertTrue(config.readBoolean(0) && config.readBoolean(1));
        config.writeByte(18, 3);
        config.writeBoolean(1, false);
        config = restart();
        assertEquals(3, config.readByte(18));
        assertEquals(false, config.readBoolean(1));
        assertEquals(true, config.readBoolean(0));
    }
}
