/*
 * What the player picked last that a menu acts on: the player whose menu is open.
 */
package valvonix;

public final class PriviRio_Selection {
    public static PriviRio_PlayerInfo player;

    private PriviRio_Selection() {
    }
}
