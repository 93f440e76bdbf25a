/*
 * Runs a small request/reply exchange with the server over command -109, and saves a per-character
 * intent. request first probes for support with kind-0 messages until receive records the kind-0
 * answer. After that it sends at most one outstanding request at a time, spaced by 1.1 s and
 * waiting up to 1 s for its reply. All state is tied to DataCenter.connectionEpoch and is wiped
 * when the epoch changes. A negative reply puts that kind and id on a deny list for 4 s, and the
 * static helpers hash the login identity into a storage key for Binary.
 */
package valvonix;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class TreoTeleportClient {
    static final int MAGIC = 1414677839;

    private int epoch = -1;
    private boolean capable;
    private boolean hello;
    private boolean unsupported;
    private long next;
    private long waitingUntil;
    private int pendingKind;
    private int pendingId;
    private int lastKind;
    private long helloAt;
    private int probes;
    private final Map<Long, Long> denied = new HashMap<>();

    /**
     * Puts kind in the high 32 bits and id, masked as unsigned, in the low 32, so a negative id
     * cannot spill into kind; kind 1 with id 5 gives 0x1_00000005.
     */
    private static Long denyKey(int kind, int id) { return (((long) kind) << 32) | (id & 0xFFFFFFFFL); }

    void reset() {
        epoch = -1;
        unsupported = hello = capable = false;
        waitingUntil = next = 0L;
        pendingKind = lastKind = 0;
        helloAt = 0L;
        probes = 0;
        denied.clear();
    }

    boolean denied(int kind, int id, long now) {
        // Entries left from an older epoch are ignored here and cleared by reset on the next
        // request.
        if (epoch != DataCenter.connectionEpoch || denied.isEmpty()) return false;
        Long until = denied.get(denyKey(kind, id));
        if (until == null) return false;
        if (now < until) return true;
        // An expired entry is dropped on lookup, so the map shrinks lazily.
        denied.remove(denyKey(kind, id));
        return false;
    }

    /**
     * Probes the server for support first, then sends rate-limited requests.
     * A kind-1 request may follow another kind-1 request early once its reply arrived.
     */
    boolean request(GameSrc src, int kind, int targetId) {
        long now = System.nanoTime();
        // A new connection starts from a clean state, so an old capability answer or deny entry
        // never carries over.
        if (epoch != DataCenter.connectionEpoch) { reset(); epoch = DataCenter.connectionEpoch; }
        if (!capable) {
            // The first probe goes out at once, and retries follow 2 s after the previous probe
            // while fewer than three were sent, then every 30 s; a negative kind-0 reply sets
            // unsupported and stops probing until the epoch changes. The method returns false
            // while not capable, even on a call that just sent a probe.
            if (!unsupported && (!hello || now - helloAt >= (probes < 3 ? 2_000_000_000L : 30_000_000_000L))) {
                hello = true;
                helloAt = now;
                probes++;
                send(src, 0, 0);
                System.out.println("[TreoTele] probe=" + probes + " map=" + src.mapID + " zone=" + src.zoneID);
            }
            return false;
        }
        if (denied(kind, targetId, now)) return false;
        // While a reply is still awaited, callers are told the request is in flight and nothing is
        // resent.
        if (waitingUntil != 0L && waitingUntil - now > 0L) return true;
        // Inside the 1.1 s spacing a call is refused, unless both this and the previous request
        // are kind 1 and receive has already cleared pendingKind for the earlier one.
        if (next != 0L && now - next < 0L && !(kind == 1 && this.lastKind == 1 && pendingKind == 0)) return false;
        this.lastKind = kind;
        next = now + 1_100_000_000L;
        waitingUntil = now + 1_000_000_000L;
        pendingKind = kind;
        this.pendingId = targetId;
        send(src, kind, targetId);
        return waitingUntil != 0L;
    }

    private void send(GameSrc src, int kind, int id) {
        try {
            Message msg = new Message(MessageDispatcher.TREO_TELEPORT);
            msg.writeInt(MAGIC);
            msg.writeByte(kind);
            // A probe carries only the magic and kind 0; real requests add map, zone and id as
            // shorts.
            if (kind != 0) {
                msg.writeShort(src.mapID);
                msg.writeShort(src.zoneID);
                msg.writeShort(id);
            }
            msg.send();
        } catch (Exception e) {
            // Clearing the wait on failure keeps the next call from reporting a request in flight
            // that never went out; next stays set, so spacing still applies.
            waitingUntil = 0L;
        }
    }

    boolean receive(Message msg) throws IOException {
        // Only -109 messages with exactly 8 bytes left are taken: 4 magic, 1 kind, 2 id, 1 flag.
        // The mark lets a wrong magic be pushed back for other handlers, and true means the
        // message was consumed.
        if (msg.cmd != MessageDispatcher.TREO_TELEPORT || msg.reader == null || msg.reader.dis.available() != 8) return false;
        msg.reader.dis.mark(8);
        if (msg.reader.dis.readInt() != MAGIC) { msg.reader.dis.reset(); return false; }
        int kind = msg.reader.dis.readByte();
        int id = msg.reader.dis.readShort();
        boolean ok = msg.reader.dis.readBoolean();
        // Replies from an earlier connection are consumed but change no state.
        if (epoch != DataCenter.connectionEpoch) return true;
        System.out.println("[TreoTele] reply kind=" + kind + " target=" + id + " ok=" + ok);
        if (kind == 0) {
            capable = ok;
            unsupported = !ok;
        } else if (kind == pendingKind && id == pendingId) {
            waitingUntil = 0L;
            pendingKind = 0;
            if (!ok) {
                long now = System.nanoTime();
                // The list is capped at 64: expired entries are pruned first, and if it is still
                // full everything is dropped.
                if (denied.size() >= 64) {
                    for (Iterator<Map.Entry<Long, Long>> it = denied.entrySet().iterator(); it.hasNext();)
                        if (now >= it.next().getValue()) it.remove();
                    if (denied.size() >= 64) denied.clear();
                }
                denied.put(denyKey(kind, id), now + 4_000_000_000L);
            }
        }
        return true;
    }

    static String key(String account, String character, String server, int port) {
        // Any missing part or a non-positive port yields null. The NUL separators keep "ab"+"c"
        // and "a"+"bc" distinct, and the result is the prefix plus 64 hex digits.
        if (account == null || account.isEmpty() || character == null || character.isEmpty()
                || server == null || server.isEmpty() || port <= 0) return null;
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest((account + '\0' + character + '\0' + server + ':' + port).getBytes("UTF-8"));
            StringBuilder out = new StringBuilder("treo_intent_v1_");
            for (byte b : raw) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value -2 is apart from -1 (armed for any mob) and from the mob ids 0 to 32767.
     */
    static final int DISARMED = -2;

    static byte[] encodeIntent(boolean active, int mobId) {
        // Layouts are [0] when inactive, [1] for any mob, and [2, high, low] for a mob id, so 300
        // becomes {2, 1, 44}; any other id throws.
        if (!active) return new byte[]{0};
        if (mobId == -1) return new byte[]{1};
        if (mobId >= 0 && mobId <= 0x7FFF)
            return new byte[]{2, (byte) (mobId >>> 8), (byte) mobId};
        throw new IllegalArgumentException("Invalid mob filter");
    }

    static int decodeIntent(byte[] value) {
        // Null, [0], a wrong length or a negative high byte all give DISARMED, so a stored
        // inactive intent reads the same as none; {2, 1, 44} decodes to 300.
        if (value != null && value.length == 1 && value[0] == 1) return -1;
        if (value != null && value.length == 3 && value[0] == 2 && value[1] >= 0)
            return ((value[1] & 0xff) << 8) | (value[2] & 0xff);
        return DISARMED;
    }

    /**
     * Stores the any-mob filter, -1.
     */
    static void remember(Char ch, boolean active) { remember(ch, active, -1); }

    static void remember(Char ch, boolean active, int mobId) {
        String value = key(TreoLoginIdentity.account(ch), ch.name, DataCenter.gI().ipServer, DataCenter.gI().portServer);
        // Without a full identity nothing is written.
        if (value != null) Binary.write(value, encodeIntent(active, mobId));
    }

    static int rememberedFilter(Char ch) {
        String value = key(TreoLoginIdentity.account(ch), ch.name, DataCenter.gI().ipServer, DataCenter.gI().portServer);
        // When no key can be built, the result is DISARMED without reading storage.
        return value == null ? DISARMED : decodeIntent(Binary.read(value));
    }

    static boolean remembered(Char ch) { return rememberedFilter(ch) != DISARMED; }
}
