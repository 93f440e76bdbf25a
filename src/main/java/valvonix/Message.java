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
    public static final long CONNECT_TIMEOUT = 10000L;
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

    /**
     * Connects to the chosen server and sends this message after the handshake. Blocks the calling
     * thread until the connection is made or CONNECT_TIMEOUT passes; a timeout closes the session.
     */
    public void createSession() {
        Session session = Session.gI();
        session.connect(DataCenter.gI().ipServer, DataCenter.gI().portServer);
        session.sendMessage(this);
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        synchronized (session.lockTimeOut) {
            while (session.isConnecting && System.currentTimeMillis() < end) {
                try {
                    session.lockTimeOut.wait(Math.max(1L, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        if (session.isConnecting) {
            System.out.println("[Session] no connection to " + session.x6ServerIdentity + " after " + CONNECT_TIMEOUT + " ms");
            session.close();
        }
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
