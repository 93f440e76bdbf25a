/*
 * Tells the server where the player is: update sends the player's position when it changed since
 * the last one sent, at most every 100 ms while walking, or at once when forced. requestMap asks
 * for a change of map. Message 1 is the move ([short x][short y]), message 8 the map request
 * ([short map]).
 */
package valvonix;

import java.io.IOException;

public final class SessionMove {
    public static final byte MOVE = 1;
    public static final byte MAP_REQUEST = 8;
    private static final long INTERVAL_MS = 100L;
    private static int sentX = Integer.MIN_VALUE, sentY = Integer.MIN_VALUE;
    private static long sentAt;

    private SessionMove() {
    }

    public static void update(boolean force) {
        Char me = Char.gI();
        if (me.cx == sentX && me.cy == sentY) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - sentAt < INTERVAL_MS) {
            return;
        }
        if (!Session.gI().isConnected()) {
            return;
        }
        try {
            Message m = new Message(MOVE);
            m.writeShort(me.cx);
            m.writeShort(me.cy);
            m.send();
            sentX = me.cx;
            sentY = me.cy;
            sentAt = now;
        } catch (IOException e) {
            Utils.println(e);
        }
    }

    /** The server placed the player (map entry): that position counts as sent. */
    public static void placed(int x, int y) {
        sentX = x;
        sentY = y;
    }

    public static void requestMap(int mapId) {
        try {
            Message m = new Message(MAP_REQUEST);
            m.writeShort(mapId);
            m.send();
        } catch (IOException e) {
            Utils.println(e);
        }
    }
}
