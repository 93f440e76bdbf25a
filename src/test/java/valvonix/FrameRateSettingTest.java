/*
 * The frame-rate setting. The HUD's settings button opens the menu; its 60 row stores 60, and
 * the X6 window, showing a slot whose setting says 60, runs its foreground at 60 frames a second.
 */
package valvonix;

import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.valvonix.x6.X6Launcher;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FrameRateSettingTest {
    @Test
    public void theMenusChoiceDrivesTheWindow() throws Exception {
        X6Harness.start();
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        GameSrc game = GameSrc.gI();
        // Windows other tests left open over the game would take the taps.
        for (int i = 0; i < 8 && game.layers.size() > 1; i++) game.closePopup((PriviRio_Layer) game.layers.lastElement());
        game.toolPanel = null;
        game.loadMap(1, 0, 1600, 640, null);
        game.hud.popup = null;
        PriviRio_Widget button = null;
        for (Object o : game.hud.components) {
            if (((PriviRio_Widget) o).id == PriviRio_MainPanel.SETTINGS) button = (PriviRio_Widget) o;
        }
        game.pointerPressed(button.cx + 5, button.cy + 5);
        game.pointerReleased(button.cx + 5, button.cy + 5);
        assertTrue(game.hud.popup instanceof PriviRio_PopupMenu);
        PriviRio_PopupMenu menu = (PriviRio_PopupMenu) game.hud.popup;
        menu.listener.perform(menu.menu.commandOf(0), menu.menu, menu);
        assertEquals(60, PerformanceSettings.fps());

        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        Field field = X6Launcher.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(null, config);
        try {
            X6Launcher launcher = new X6Launcher();
            launcher.create();
            X6Harness.run(launcher, 300);
            // The slot reads the stored choice: the window follows it, then the slot's next choice.
            assertEquals(60, config.foregroundFPS);
            X6Harness.slotClass(launcher, 0, "valvonix.PerformanceSettings").getMethod("selectFps", int.class).invoke(null, 120);
            launcher.render();
            assertEquals(120, config.foregroundFPS);
            X6Harness.tapExit(launcher);
            X6Harness.run(launcher, 100);
        } finally {
            field.set(null, null);
        }
    }
}
