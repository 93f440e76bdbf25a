/*
 * Each slot keeps its saved account under its own Binary key, in the one record folder all slots
 * share: what slot 2 saves, slot 2 reads back after a restart and slot 3 does not see.
 */
package valvonix;

import com.valvonix.x6.GameClassLoader;
import com.valvonix.x6.IsolatedClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SlotRecordsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A fresh slot (its own loader, as X6Launcher makes it) configured as slot n. */
    private Class<?> slot(int n) throws Exception {
        URL classes = IsolatedGameBridge.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new GameClassLoader(new URL[] {classes}, getClass().getClassLoader());
        ((IsolatedClient) loader.loadClass("valvonix.IsolatedGameBridge").getDeclaredConstructor().newInstance()).configureSlot(n);
        Class<?> binary = loader.loadClass("valvonix.Binary");
        binary.getField("basePath").set(null, folder.getRoot().getPath() + "/");
        return binary;
    }

    private static String saved(Class<?> binary) throws Exception {
        Object key = binary.getClassLoader().loadClass("valvonix.IsolatedGameBridge").getMethod("savedLoginKey").invoke(null);
        return (String) binary.getMethod("readUTF", String.class).invoke(null, key);
    }

    @Test
    public void savedAccountsArePerSlot() throws Exception {
        Class<?> two = slot(2);
        Object key = two.getClassLoader().loadClass("valvonix.IsolatedGameBridge").getMethod("savedLoginKey").invoke(null);
        two.getMethod("writeUTF", String.class, String.class).invoke(null, key, "tai-khoan-2");
        assertEquals("tai-khoan-2", saved(slot(2)));
        assertNull(saved(slot(3)));
    }
}
