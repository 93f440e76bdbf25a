/*
 * One row offered by a menu: the command it sends and its caption, with a number (value) for rows
 * that carry one (an option box's).
 */
package valvonix;

public class PriviRio_MenuItem {
    public final int id;
    public final String caption;
    public int value;

    public PriviRio_MenuItem(int id, String caption) {
        this.id = id;
        this.caption = caption;
    }
}
