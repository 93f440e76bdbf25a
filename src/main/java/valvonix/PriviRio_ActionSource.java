/*
 * Anything that raises an action on a screen (a popup, dialog or button), passed to
 * MainScreen.performWith so the screen knows where the action came from.
 */
package valvonix;

public interface PriviRio_ActionSource {
}
