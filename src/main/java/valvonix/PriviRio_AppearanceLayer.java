/*
 * One layer of a character's base look: the body part it shows, or a hidden slot.
 */
package valvonix;

public class PriviRio_AppearanceLayer {
    public final short partId;

    public PriviRio_AppearanceLayer(short partId) {
        this.partId = partId;
    }

    public boolean isShown() {
        return partId >= 0;
    }
}
