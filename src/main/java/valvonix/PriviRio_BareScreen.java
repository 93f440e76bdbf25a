/*
 * A screen drawn without the screen, popup and message overlays on top, for full-screen views that
 * draw everything themselves.
 */
package valvonix;

public abstract class PriviRio_BareScreen extends MainScreen {
}
