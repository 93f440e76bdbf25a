/*
 * Hands out one identity token per DataCenter instance, which SummonVisual compares by reference
 * to detect a new session. reset replaces the token, so every SummonVisual resets at its next
 * check. Weak keys let a discarded DataCenter and its token be collected.
 */
package valvonix;

import java.util.WeakHashMap;

public final class SummonVisualSessions {
    private static final WeakHashMap<DataCenter, Object> tokens
            = new WeakHashMap<DataCenter, Object>();

    private SummonVisualSessions() {
    }

    public static synchronized Object current() {
        DataCenter center = DataCenter.gI();
        Object token = tokens.get(center);
        if (token == null) {
            token = new Object();
            tokens.put(center, token);
        }
        return token;
    }

    public static synchronized void reset() {
        tokens.put(DataCenter.gI(), new Object());
    }
}
