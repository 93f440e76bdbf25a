/*
 * What the session reports to the game: the connection made (after the handshake went out), each
 * incoming message and the connection lost. The dispatcher implements it.
 */
package valvonix;

public interface MessageHandler {
    void onConnected();

    void onMessage(Message message);

    void onDisconnected();
}
