/*
 * The player's settings: 64 numbered bytes kept in the Binary record "arr_config" and written
 * back on every change. Byte 0 is sound, 1 music, 2 the value the handshake reports and 18 the
 * graphics mode; both sound and music start switched on.
 */
package valvonix;

public class mConfig {
    private static mConfig instance;
    private final byte[] values = new byte[64];

    public static mConfig gI() {
        if (instance == null) {
            instance = new mConfig();
        }
        return instance;
    }

    private mConfig() {
        values[0] = 1;
        values[1] = 1;
        byte[] saved = Binary.read("arr_config");
        if (saved != null) {
            System.arraycopy(saved, 0, values, 0, Math.min(saved.length, values.length));
        }
    }

    public int readByte(int index) {
        return values[index];
    }

    public void writeByte(int index, int value) {
        values[index] = (byte) value;
        Binary.write("arr_config", values.clone());
    }

    public boolean readBoolean(int index) {
        return values[index] != 0;
    }

    public void writeBoolean(int index, boolean value) {
        writeByte(index, value ? 1 : 0);
    }
}
