/*
 * Reads the client side of the wire. Over the socket stream it reads whole frames,
 * [byte cmd][byte flags][int length][body] big-endian, where flag bit 0 marks a zlib body;
 * over a byte array it is the fully buffered body of one message, so dis.available() is what is
 * left of it and mark/reset work.
 */
package valvonix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Reader {
    public static final int FLAG_COMPRESSED = 1;

    public final DataInputStream dis;

    public Reader(InputStream in) {
        this.dis = new DataInputStream(in);
    }

    public Reader(byte[] body) {
        this(new ByteArrayInputStream(body));
    }

    public String readUTF() throws IOException {
        return dis.readUTF();
    }

    /** Blocks for the next frame and returns it as an incoming message with its body buffered. */
    public Message readMessage() throws IOException {
        byte cmd = dis.readByte();
        int flags = dis.readUnsignedByte();
        byte[] body = FrameInput.readBody(dis, dis.readInt());
        if ((flags & FLAG_COMPRESSED) != 0) {
            body = FrameInput.inflate(body);
        }
        return new Message(cmd, body);
    }
}
