/*
 * Test side of a connection: a server socket on the loopback address that the session connects
 * to, reading and writing frames with the client's own Reader and Writer.
 */
package valvonix;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class Loopback implements AutoCloseable {
    private static HeadlessApplication app;
    private final ServerSocket server;
    private Socket socket;
    Reader in;
    Writer out;

    /** Listens on a free port and makes it the chosen server; the record store goes to folder. */
    Loopback(String folder) throws IOException {
        if (app == null) app = new HeadlessApplication(new ApplicationAdapter() { });
        Binary.basePath = folder + "/";
        // A session left open by another test is closed, and its loss handled, first.
        Session.gI().close();
        Session.gI().update();
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        DataCenter.gI().ipServer = "127.0.0.1";
        DataCenter.gI().portServer = server.getLocalPort();
    }

    void accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new Reader(socket.getInputStream());
        out = new Writer(socket.getOutputStream());
    }

    /** Runs the game thread's side of the session until done holds or 10 s pass. */
    static boolean pump(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Session.gI().update();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The server side drops the connection. */
    void drop() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        Session.gI().close();
        if (socket != null) socket.close();
        server.close();
    }
}
