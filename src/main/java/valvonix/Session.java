/*
 * The connection to the game server, one per game slot. Opening it starts the send and receive
 * threads and the connector that makes the socket and sends the -113 handshake (RSendTypeClient);
 * nothing else goes out before the handshake, so messages sent while connecting wait for it.
 * The receive thread only queues what arrives; update, on the game thread, hands each message to
 * the handler and then reports a lost connection.
 */
package valvonix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Session {
    public static final byte HANDSHAKE = -113;

    private static Session instance;

    /** True from connect until close: the session is open, connecting or connected. */
    public volatile boolean isConnected;
    /** True until the connector has the socket and both threads running. */
    public volatile boolean isConnecting;
    /** Notified when connecting ends, either way; a caller waits on it for the connection. */
    public final Object lockTimeOut = new Object();
    public volatile mSocket socket;
    public volatile Writer writer;
    public volatile Reader reader;
    public Thread threadSendMessage;
    public Thread threadRecvMessage;
    public MessageHandler handler = new MessageDispatcher();
    /** host:port of the server this session is for; slots on the same server share a party roster. */
    public String x6ServerIdentity;
    public String dataPath;

    private int generation;
    private boolean handshakeSent;
    private final List<Message> held = new ArrayList<Message>();
    private volatile boolean lost;

    public static synchronized Session gI() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public static void setDataPath(Session session, String path) {
        session.dataPath = path;
    }

    public boolean isConnected() {
        return isConnected && !isConnecting;
    }

    /** Connects to host:port unless the session is open already; RSendTypeClient does the rest. */
    public void connect(String host, int port) {
        open(host, port, new RSendTypeClient(this, host, port));
    }

    /**
     * Opens the session unless it is open already: starts both threads, then the connector on a
     * thread of its own.
     */
    synchronized void open(String host, int port, Runnable connector) {
        if (isConnected) {
            return;
        }
        // Before the session is marked open: with no server chosen yet (host null) this throws
        // and leaves it closed, so the next connect starts afresh instead of waiting for a
        // connector that never ran.
        x6ServerIdentity = host.toLowerCase() + ":" + port;
        final int gen = ++generation;
        isConnected = true;
        isConnecting = true;
        handshakeSent = false;
        lost = false;
        PendingRequests.outgoing.clear();
        PendingRequests.incoming.clear();
        threadSendMessage = new Thread(() -> sendLoop(gen), "SessionSend");
        threadRecvMessage = new Thread(() -> receiveLoop(gen), "SessionReceive");
        threadSendMessage.setDaemon(true);
        threadRecvMessage.setDaemon(true);
        threadSendMessage.start();
        threadRecvMessage.start();
        Thread connect = new Thread(connector, "SessionConnect");
        connect.setDaemon(true);
        connect.start();
    }

    /** Queues a message for the send thread; before the handshake it is held until the handshake goes. */
    public synchronized void sendMessage(Message message) {
        if (!isConnected) {
            System.out.println("[Session] not connected, message " + message.cmd + " not sent");
            return;
        }
        if (!handshakeSent) {
            if (message.cmd != HANDSHAKE) {
                held.add(message);
                return;
            }
            handshakeSent = true;
            PendingRequests.outgoing.add(message);
            PendingRequests.outgoing.addAll(held);
            held.clear();
            return;
        }
        PendingRequests.outgoing.add(message);
    }

    /** On the game thread: dispatches the received messages, then a connection lost since last time. */
    public void update() {
        Message message;
        while ((message = PendingRequests.incoming.poll()) != null) {
            try {
                handler.onMessage(message);
            } catch (Exception e) {
                System.out.println("[Session] message " + message.cmd + " failed: " + e);
                e.printStackTrace();
            } finally {
                message.close();
            }
        }
        if (lost) {
            lost = false;
            handler.onDisconnected();
        }
    }

    public void close() {
        mSocket old;
        synchronized (this) {
            // A socket that a connector opened after the session was closed is closed here too.
            old = socket;
            socket = null;
            writer = null;
            reader = null;
            if (isConnected) {
                generation++;
                isConnected = false;
                isConnecting = false;
                handshakeSent = false;
                held.clear();
                PendingRequests.outgoing.clear();
                lost = true;
                // Its send thread stops now, so it takes nothing that a new connection queues.
                if (threadSendMessage != null) threadSendMessage.interrupt();
            }
        }
        synchronized (lockTimeOut) {
            lockTimeOut.notifyAll();
        }
        if (old != null) {
            old.close();
        }
    }

    private synchronized boolean current(int gen) {
        return gen == generation;
    }

    private void closeIfCurrent(int gen, Exception cause) {
        if (current(gen)) {
            System.out.println("[Session] connection lost: " + cause);
            close();
        }
    }

    private void sendLoop(int gen) {
        try {
            while (current(gen)) {
                Message message = PendingRequests.outgoing.poll(200, TimeUnit.MILLISECONDS);
                if (message == null) {
                    continue;
                }
                Writer out = writer;
                if (out == null || !current(gen)) {
                    // Taken by the thread of a closed connection: it goes back for the new one.
                    PendingRequests.outgoing.offerFirst(message);
                    return;
                }
                out.writeMessage(message);
                message.close();
            }
        } catch (IOException e) {
            closeIfCurrent(gen, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receiveLoop(int gen) {
        try {
            Reader in;
            while ((in = reader) == null) {
                if (!current(gen)) {
                    return;
                }
                Thread.sleep(10L);
            }
            while (current(gen)) {
                PendingRequests.incoming.add(in.readMessage());
            }
        } catch (IOException e) {
            closeIfCurrent(gen, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
