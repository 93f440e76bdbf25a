/*
 * One network message: a command byte and a body in Java DataOutput encoding. An outgoing message
 * is built with the write methods and sent through the Session; an incoming one carries its fully
 * buffered body in reader, which the read methods consume.
 */
package valvonix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Message {
    public byte cmd;
    public Reader reader;
    private ByteArrayOutputStream os;
    private DataOutputStream dos;

    public Message(byte cmd) {
        this.cmd = cmd;
        this.os = new ByteArrayOutputStream();
        this.dos = new DataOutputStream(os);
    }

    public Message(byte cmd, byte[] body) {
        this.cmd = cmd;
        this.reader = new Reader(body);
    }

    public static Message create(byte cmd) {
        return new Message(cmd);
    }

    public byte[] getData() {
        return os == null ? new byte[0] : os.toByteArray();
    }

    public void writeByte(int value) throws IOException {
        dos.writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        dos.writeBoolean(value);
    }

    public void writeShort(int value) throws IOException {
        dos.writeShort(value);
    }

    public void writeInt(int value) throws IOException {
        dos.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        dos.writeLong(value);
    }

    public void writeUTF(String value) throws IOException {
        dos.writeUTF(value);
    }

    public byte readByte() throws IOException {
        return reader.dis.readByte();
    }

    public boolean readBoolean() throws IOException {
        return reader.dis.readBoolean();
    }

    public short readShort() throws IOException {
        return reader.dis.readShort();
    }

    public int readInt() throws IOException {
        return reader.dis.readInt();
    }

    public long readLong() throws IOException {
        return reader.dis.readLong();
    }

    public String readUTF() throws IOException {
        return reader.dis.readUTF();
    }

    public void send() {
        Session.gI().sendMessage(this);
    }

    public void close() {
        try {
            if (dos != null) {
                dos.close();
            }
            if (reader != null) {
                reader.dis.close();
            }
        } catch (IOException e) {
            System.out.println("[Message] close: " + e);
        }
    }
}
