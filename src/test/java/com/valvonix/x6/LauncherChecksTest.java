package com.valvonix.x6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherChecksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Path pe(int offset, int signature, int machine) throws IOException {
        ByteBuffer image = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        image.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, offset);
        image.order(ByteOrder.BIG_ENDIAN).putInt(128, signature);
        image.order(ByteOrder.LITTLE_ENDIAN).putShort(132, (short) machine);
        Path file = folder.newFile().toPath();
        Files.write(file, image.array());
        return file;
    }

    @Test
    public void peMachineReadsTheCoffMachineAndRefusesBrokenHeaders() throws IOException {
        assertEquals(0x8664, VpsLauncher.peMachine(pe(128, 0x50450000, 0x8664)));
        assertEquals(0x014C, VpsLauncher.peMachine(pe(128, 0x50450000, 0x014C)));
        for (Path broken : new Path[]{pe(128, 0x50450001, 0x8664), pe(252, 0x50450000, 0x8664)}) {
            try {
                VpsLauncher.peMachine(broken);
                fail("broken header accepted");
            } catch (IOException expected) { }
        }
    }

    @Test
    public void vpsSettingsAreClampedAndFallBackWhenUnreadable() {
        try {
            System.setProperty("privirio.vps.fps", "90");
            System.setProperty("privirio.vps.width", "100");
            System.setProperty("privirio.vps.height", "abc");
            assertEquals(60, VpsProfile.fps());
            assertEquals(640, VpsProfile.width());
            assertEquals(480, VpsProfile.height());
        } finally {
            System.clearProperty("privirio.vps.fps");
            System.clearProperty("privirio.vps.width");
            System.clearProperty("privirio.vps.height");
        }
    }

    @Test
    public void eachSlotLoaderHasItsOwnGameClassesAndSharesTheLauncher() throws Exception {
        URL classes = X6Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        try (GameClassLoader one = new GameClassLoader(new URL[]{classes}, getClass().getClassLoader());
             GameClassLoader two = new GameClassLoader(new URL[]{classes}, getClass().getClassLoader())) {
            String game = "com.valvonix.multisession.AccountRegistry";
            assertNotSame(one.loadClass(game), two.loadClass(game));
            assertSame(one.loadClass(game), one.loadClass(game));
            assertSame(IsolatedClient.class, one.loadClass(IsolatedClient.class.getName()));
        }
    }
}
