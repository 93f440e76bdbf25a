/*
 * Checks the frame format shared by Writer and Reader: a command byte, a flags byte, a big-endian
 * int body length, then the body. One test round-trips a Message, one hand-builds a
 * deflate-compressed frame, and one offers a length above FrameInput.MAX_FRAME_BYTES. The readBack
 * helper hands the bytes to a fresh Reader and reads a single message.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class MessageFramingTest {

    private static Message readBack(byte[] frame) throws IOException {
        return new Reader(new ByteArrayInputStream(frame)).readMessage();
    }

    @Test
    public void writtenFrameReadsBackWithBufferedBody() throws IOException {
        Message out = Message.create((byte) -7);
        out.writeByte(3);
        out.writeUTF("abc");
        out.writeInt(0x54524F45);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new Writer(wire).writeMessage(out);
        byte[] frame = wire.toByteArray();
        // [cmd][flags][int length][body]: 1 + 5 + 4 body bytes
        assertEquals(6 + 10, frame.length);
        assertEquals(-7, frame[0]);
        assertEquals(0, frame[1]);
        // The length is big-endian, so its low byte sits at index 5, after cmd, flags and three
        // zero high bytes; the body is 1 + (2 + 3) + 4 = 10.
        assertEquals(10, frame[5]);

        Message in = readBack(frame);
        assertEquals(-7, in.cmd);
        assertEquals(3, in.readByte());
        assertEquals("abc", in.readUTF());
        // After the byte and the UTF string, exactly the 4 bytes of the int remain, so the
        // reader's stream holds this body and nothing more.
        assertEquals(4, in.reader.dis.available());
        assertEquals(0x54524F45, in.readInt());
        assertEquals(0, in.reader.dis.available());
    }

    @Test
    public void compressedFrameIsInflated() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(new DeflaterOutputStream(raw, new Deflater()));
        body.writeShort(1234);
        body.writeUTF("map");
        body.close();
        // packed.length is the compressed size, and that is what the frame's length field carries.
        byte[] packed = raw.toByteArray();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(wire);
        frame.writeByte(-103);
        frame.writeByte(Reader.FLAG_COMPRESSED);
        frame.writeInt(packed.length);
        frame.write(packed);

        Message in = readBack(wire.toByteArray());
        assertEquals(1234, in.readShort());
        assertEquals("map", in.readUTF());
        // Nothing remains once both fields are read, so the inflated body is exposed without
        // trailing bytes.
        assertEquals(0, in.reader.dis.available());
    }

    @Test
    public void oversizedLengthIsRefused() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(wire);
        frame.writeByte(1);
        frame.writeByte(0);
        // No body follows, and running out of bytes would also raise an IOException, so the
        // message text is what tells the length check apart.
        frame.writeInt(FrameInput.MAX_FRAME_BYTES + 1);
        try {
            readBack(wire.toByteArray());
            fail("oversized frame accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Invalid frame length"));
        }
    }
}
