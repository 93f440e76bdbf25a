/*
 * The TCP connection to the game server, with buffered streams for the session's Reader and Writer.
 */
package valvonix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The socket opens as soon as the object is built, so a refused or unreachable host fails here
 * with an IOException.
 */
public class mSocket {
    private final Socket socket;

    public mSocket(String host, int port) throws IOException {
        this.socket = new Socket(host, port);
        // Small frames go out at once instead of waiting to be merged with later bytes.
        this.socket.setTcpNoDelay(true);
    }

    public InputStream getInput() throws IOException {
        return new BufferedInputStream(socket.getInputStream());
    }

    public OutputStream getOutput() throws IOException {
        return new BufferedOutputStream(socket.getOutputStream());
    }

    public void close() {
        // A failed close is only printed, so teardown can call this without handling errors.
        try {
            socket.close();
        } catch (IOException e) {
            System.out.println("[Session] socket close: " + e);
        }
    }
}
