/*
 * A reference to one numbered character icon image (char_icon_<id>).
 */
package valvonix;

public class IconRef {
    public final int id;

    public IconRef(int id) {
        this.id = id;
    }
}
