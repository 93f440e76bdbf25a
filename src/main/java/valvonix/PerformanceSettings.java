/*
 * Holds the frame-rate choice, which is always 60 or 120, and a fixed speed factor. The stored fps
 * is read lazily from libGDX Preferences on first use once Gdx.app exists.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.valvonix.x6.VpsProfile;

public final class PerformanceSettings {
    private static final float speed = 1.1F;
    private static int fps = 120;
    /**
     * Set only once Gdx.app exists, so calls made earlier return the defaults and retry later.
     */
    private static boolean loaded;

    private PerformanceSettings() {
    }

    private static void load() {
        if (loaded || Gdx.app == null) {
            return;
        }
        loaded = true;
        Preferences state = Gdx.app.getPreferences("privirio-performance-v1");
        // Any stored value other than 60, including a missing one, becomes 120.
        fps = state.getInteger("fps", 120) == 60 ? 60 : 120;
    }

    public static float speed() {
        load();
        return speed;
    }

    public static int fps() {
        // A VpsProfile override takes priority, and while it is enabled selectFps ignores changes.
        if (VpsProfile.enabled()) {
            return VpsProfile.fps();
        }
        load();
        return fps;
    }

    public static void selectFps(int value) {
        if (VpsProfile.enabled()) {
            return;
        }
        load();
        fps = value == 60 ? 60 : 120;
        Gdx.app.getPreferences("privirio-performance-v1").putInteger("fps", fps).flush();
    }
}
