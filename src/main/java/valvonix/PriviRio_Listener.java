/*
 * Whatever receives a command from a menu, a confirm box or a popup: the command id, the data that
 * goes with it (for a menu row, the menu's PriviRio_MenuData) and the sender.
 */
package valvonix;

public interface PriviRio_Listener {
    void perform(int command, Object data, PriviRio_ActionSource sender);
}
