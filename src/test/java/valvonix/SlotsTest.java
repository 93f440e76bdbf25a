/*
 * The X6 window through the launcher itself on the headless backend: slot 1 boots to the
 * splash and takes its server from the server list; the switcher opens slot 2 as its own
 * game, releases the keys slot 1 held and keeps slot 1 ticking muted; the splash's exit closes one
 * slot, the nearest takes over and the last one ends the program; a dragged switcher keeps its
 * place across a restart; the slots draw the same image from one texture.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.valvonix.x6.X6Launcher;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SlotsTest {
    @BeforeClass
    public static void start() throws Exception {
        // The server list the splash reads; its one row is the local server.
        File list = File.createTempFile("serverlist", ".txt");
        Files.write(list.toPath(), "id=Local\r\nLocal=1:127.0.0.1:14444:14445:ok:true|3|4|0|7@9\r\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("privirio.serverlist", list.toURI().toString());
        X6Harness.start();
    }

    /** A launcher with slot 1 booted to its splash. */
    private static X6Launcher boot() throws Exception {
        X6Harness.start();
        X6Launcher launcher = new X6Launcher();
        launcher.create();
        launcher.render();
        X6Harness.run(launcher, 2500);
        return launcher;
    }

    /** Taps the switcher and then the first slot button, which is slot 2 while slot 1 is active. */
    private static void openSecondSlot(X6Launcher launcher) throws Exception {
        X6Harness.tap(launcher, 28, 112);
        X6Harness.tap(launcher, 60, 112);
        launcher.render();
        X6Harness.run(launcher, 1500);
    }

    @Test
    public void slotOneBootsToTheSplashAndPicksItsServer() throws Exception {
        X6Launcher launcher = boot();
        // The version check gave way to the splash, and the splash's end fetched the list.
        assertEquals("ScreenLogin", X6Harness.screen(launcher, 0));
        Object data = X6Harness.data(launcher, 0);
        for (int i = 0; i < 40 && X6Harness.field(data, "ipServer") == null; i++) X6Harness.run(launcher, 250);
        assertEquals("127.0.0.1", X6Harness.field(data, "ipServer"));
        assertEquals(3, X6Harness.field(data, "VER1"));
        assertEquals(52, ((Object[]) X6Harness.field(data, "SkillTemplate")).length);
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 100);
    }

    @Test
    public void slotsSwitchTickMutedCloseAndKeepTheSwitcher() throws Exception {
        X6Launcher launcher = boot();
        Object first = X6Harness.data(launcher, 0);
        launcher.keyDown(Input.Keys.A);
        openSecondSlot(launcher);
        // Slot 2 is a game of its own; slot 1 let go of A and ticks on, muted and undrawn.
        assertNotSame(first.getClass(), X6Harness.data(launcher, 1).getClass());
        assertEquals("ScreenLogin", X6Harness.screen(launcher, 1));
        Object input = X6Harness.field(X6Harness.slotClass(launcher, 0, "valvonix.AppListener").getMethod("gI").invoke(null), "input");
        assertTrue(((Set<?>) X6Harness.field(input, "heldKeys")).isEmpty());
        assertFalse((Boolean) X6Harness.slotClass(launcher, 0, "valvonix.IsolatedGameBridge").getMethod("audioAllowed").invoke(null));
        int drawn = (Integer) X6Harness.field(X6Harness.slotClass(launcher, 0, "valvonix.Canvas"), "renderFrame");
        int ticks = (Integer) X6Harness.field(first, "gameTick");
        X6Harness.run(launcher, 300);
        assertEquals(drawn, X6Harness.field(X6Harness.slotClass(launcher, 0, "valvonix.Canvas"), "renderFrame"));
        assertTrue((Integer) X6Harness.field(first, "gameTick") > ticks);

        // The exit button closes slot 2 only; slot 1 takes over, and its own exit ends the program.
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 200);
        assertEquals(0, X6Harness.field(launcher, "active"));
        assertEquals(null, ((Object[]) X6Harness.field(launcher, "clients"))[1]);
        X6Harness.run(launcher, 300);
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 200);
        assertEquals(-1, X6Harness.field(launcher, "active"));

        // The switcher dragged to (200, 200) starts there next time.
        launcher.touchDown(28, 112, 0, 0);
        launcher.touchDragged(200, 200, 0);
        launcher.touchUp(200, 200, 0, 0);
        X6Launcher restarted = new X6Launcher();
        restarted.create();
        assertEquals(200f, (Float) X6Harness.field(restarted, "anchorX"), 0f);
        assertEquals(200f, (Float) X6Harness.field(restarted, "anchorTop"), 0f);
        Gdx.app.getPreferences("x6-account-switcher").clear();
        Gdx.app.getPreferences("x6-account-switcher").flush();
    }

    @Test
    public void aSlotInTheBackgroundFinishesItsSplash() throws Exception {
        X6Launcher launcher = boot();
        // Slot 2 opens and at once gives way to slot 1 (the first button while slot 2 is active).
        X6Harness.tap(launcher, 28, 112);
        X6Harness.tap(launcher, 60, 112);
        launcher.render();
        X6Harness.tap(launcher, 28, 112);
        X6Harness.tap(launcher, 60, 112);
        for (int i = 0; i < 40 && X6Harness.field(X6Harness.data(launcher, 1), "ipServer") == null; i++) X6Harness.run(launcher, 250);
        assertEquals(0, X6Harness.field(launcher, "active"));
        assertEquals("127.0.0.1", X6Harness.field(X6Harness.data(launcher, 1), "ipServer"));
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 200);
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 100);
    }

    @Test
    public void slotsDrawTheSameImageFromOneTexture() throws Exception {
        X6Launcher launcher = boot();
        openSecondSlot(launcher);
        Object logo1 = X6Harness.slotClass(launcher, 0, "valvonix.AutoPro").getMethod("getIconTool3").invoke(null);
        Object logo2 = X6Harness.slotClass(launcher, 1, "valvonix.AutoPro").getMethod("getIconTool3").invoke(null);
        assertNotSame(logo1, logo2);
        assertSame(X6Harness.field(logo1, "texture"), X6Harness.field(logo2, "texture"));
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 200);
        X6Harness.tapExit(launcher);
        X6Harness.run(launcher, 100);
    }
}
