/*
 * One row offered by a menu: the command it sends and its caption.
 */
package valvonix;

public class PriviRio_MenuItem {
    public final int id;
    public final String caption;

    public PriviRio_MenuItem(int id, String caption) {
        this.id = id;
        this.caption = caption;
    }
}
