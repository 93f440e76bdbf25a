/*
 * Whether the slot's app is shutting down, so its background workers end their loops.
 */
package valvonix;

public class AppState {
    private static volatile boolean closing;

    public static boolean isClosing() {
        return closing;
    }

    public static void setClosing(boolean value) {
        closing = value;
    }
}
