/*
 * Decodes PNG bytes into a Pixmap, using SharedPngDecode when the privirio.x6.sharedImages system
 * property is true and the libGDX Pixmap constructor otherwise.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.valvonix.x6.SharedPngDecode;

final class PngDecode {
    private PngDecode() {
    }

    static Pixmap decode(FileHandle handle) {
        byte[] bytes = handle.readBytes();
        return decode(bytes, 0, bytes.length);
    }

    static Pixmap decode(byte[] encoded, int offset, int length) {
        // A negative length means reading from offset to the end of the array.
        return Boolean.getBoolean("privirio.x6.sharedImages")
                ? SharedPngDecode.decode(encoded, offset, length < 0 ? encoded.length - offset : length)
                : new Pixmap(encoded, offset, length < 0 ? encoded.length - offset : length);
    }
}
