/*
 * Writes messages to the socket as frames, [byte cmd][byte flags][int length][body] big-endian.
 * The client sends its bodies uncompressed (flags 0).
 */
package valvonix;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Writer {
    private final DataOutputStream dos;

    public Writer(OutputStream out) {
        this.dos = new DataOutputStream(out);
    }

    public synchronized void writeMessage(Message message) throws IOException {
        byte[] body = message.getData();
        dos.writeByte(message.cmd);
        dos.writeByte(0);
        dos.writeInt(body.length);
        dos.write(body);
        dos.flush();
    }
}
