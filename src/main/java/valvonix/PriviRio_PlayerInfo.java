/*
 * A player picked from a list or a notice link, by id (0 when only the name is known) and name.
 */
package valvonix;

public class PriviRio_PlayerInfo {
    public final int id;
    public final String name;

    public PriviRio_PlayerInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
