/*
 * The tool's own art: the logo of the splash, bundled as client icon 3.
 */
package valvonix;

public class AutoPro {
    public static mImage getIconTool3() {
        return PriviRio_ImageCache.get(3);
    }

    // ---- auto options ----

    /** Whether auto option kind is on in the settings (1 bosses first, 2 elites first). */
    public static boolean isAuto(int kind) {
        int[] options = SettingsTab.gI().options;
        return kind >= 0 && kind < options.length && options[kind] != 0;
    }

    // ---- version ----

    /** This client's version, compared with the published one by the update tab. */
    public static final String VER = "1.0";
}
