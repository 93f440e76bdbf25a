/*
 * One frame of a costume: the image it draws (0 = none) and the part's offset and size.
 */
package valvonix;

public class CostumeFrame {
    public final short image;
    public byte x, y, w, h;

    public CostumeFrame(short image) {
        this.image = image;
    }
}
