/*
 * The session's two message queues: outgoing waits for the send thread, incoming waits for the game
 * thread to dispatch it (Session.update). Both empty means the connection is idle.
 */
package valvonix;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

public final class PendingRequests {
    public static final LinkedBlockingDeque<Message> outgoing = new LinkedBlockingDeque<Message>();
    public static final ConcurrentLinkedQueue<Message> incoming = new ConcurrentLinkedQueue<Message>();

    private PendingRequests() {
    }
}
