/*
 * The slot's shared game state: the current screen, the screen size and zoom, the values the
 * handshake reports, the server chosen, the counters that tell stale work from current work
 * (epochs), and the static tables loaded from the arr_data_game pack.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

public class DataCenter {
    private static DataCenter instance;

    /** Bumped on every new connection, login, session, map and data load respectively. */
    public static int connectionEpoch, loginEpoch, sessionEpoch, mapEpoch, dataEpoch;

    public MainScreen currentScreen;
    /** Game update steps so far. */
    public int gameTick;
    /** Screen size in units; one unit is zoomLevel pixels (1..4). */
    public int widthScreen, heightScreen;
    public int zoomLevel = 1;
    /** zoomLevel as the server knows it (the handshake's byte). */
    public int zoomLevelScreen = 1;
    public int gameVersion = 1;
    /** 5 is the desktop client; forceOsType reports 5 whatever typeOS is. */
    public int typeOS = 5;
    public boolean forceOsType;
    /** The server row's versions, data type and extra values, echoed in the handshake. */
    public int VER1, VER2, typeArr, A, B, C, D;
    public String ipServer;
    public int portServer;
    public boolean loggingIn;

    public static DataCenter gI() {
        if (instance == null) {
            instance = new DataCenter();
        }
        return instance;
    }

    /** Picks the zoom for a window size and sets the screen size in units from it. */
    public void setScreenSize(int pixelWidth, int pixelHeight) {
        zoomLevel = Math.max(1, Math.min(4, pixelHeight / 360));
        zoomLevelScreen = zoomLevel;
        widthScreen = Math.max(1, pixelWidth / zoomLevel);
        heightScreen = Math.max(1, pixelHeight / zoomLevel);
        if (currentScreen != null) {
            currentScreen.width = widthScreen;
            currentScreen.height = heightScreen;
        }
    }

    /** The splash has run its frames: the login screen comes next. */
    public void onPendingFramesElapsed() {
        Gdx.app.log("DataCenter", "splash done");
    }

    // ---- item table (ui) ----
    /** The item templates by id; empty until the data pack is read. */
    public ItemTemplate[] ItemTemplate = new ItemTemplate[0];

    // ---- world tables (world) ----
    /** The NPC, mob and map templates by id; empty until the data pack is read. */
    public NpcTemplate[] NpcTemplate = new NpcTemplate[0];
    public MobTemplate[] MobTemplate = new MobTemplate[0];
    public MapTemplate[] MapTemplate = new MapTemplate[0];
}
