/*
 * The tool's own art: the logo of the splash, bundled as client icon 3.
 */
package valvonix;

public class AutoPro {
    public static mImage getIconTool3() {
        return PriviRio_ImageCache.get(3);
    }
}
