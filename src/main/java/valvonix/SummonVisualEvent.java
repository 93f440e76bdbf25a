/*
 * An immutable decoded summon event. read parses a frame made of a magic int, a length int from 14
 * to 64 and a payload. The payload is buffered first, so field reads cannot run past the frame. It
 * holds a version byte of 1, an action byte, an owner int and a serial long, followed by fields
 * that depend on the action. Fields an action does not use keep their defaults: bindingId -1, all
 * others 0.
 */
package valvonix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SummonVisualEvent {
    public static final int MAGIC = 1397577265;
    public static final int MAX_BYTES = 64;
    public static final int START = 0;
    public static final int ATTACK = 1;
    public static final int STOP = 2;
    public static final int TARGET_ATTACK = 3;

    public final int action;
    public final int ownerId;
    public final long serial;
    public final int bindingId;
    public final int remainingMillis;
    public final int sequence;
    public final int targetX;
    public final int targetY;

    private SummonVisualEvent(int action, int ownerId, long serial, int bindingId,
            int remainingMillis, int sequence, int targetX, int targetY) {
        this.action = action;
        this.ownerId = ownerId;
        this.serial = serial;
        this.bindingId = bindingId;
        this.remainingMillis = remainingMillis;
        this.sequence = sequence;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public static SummonVisualEvent read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("Summon visual magic");
        int length = in.readInt();
        // 14 bytes is exactly the common header (1+1+4+8), which is all a STOP carries. START
        // needs 22 bytes, ATTACK 18 and TARGET_ATTACK 26.
        if (length < 14 || length > MAX_BYTES) throw new IOException("Summon visual size");
        byte[] payloadBytes = new byte[length];
        in.readFully(payloadBytes);
        DataInputStream payload = new DataInputStream(new ByteArrayInputStream(payloadBytes));
        if (payload.readUnsignedByte() != 1) throw new IOException("Summon visual version");
        int action = payload.readUnsignedByte();
        int owner = payload.readInt();
        long serial = payload.readLong();
        int binding = -1;
        int remaining = 0;
        int sequence = 0;
        if (serial < 0L) throw new IOException("Summon visual identity");
        int targetX = 0;
        int targetY = 0;
        if (action == TARGET_ATTACK) {
            sequence = payload.readInt();
            targetX = payload.readInt();
            targetY = payload.readInt();
            // The sequence must be at least 1 because the clock rejects any sequence not above its
            // stored value, which starts at 0. The cast to long keeps Math.abs of
            // Integer.MIN_VALUE from staying negative.
            if (sequence < 1 || Math.abs((long) targetX) > 1000000L
                    || Math.abs((long) targetY) > 1000000L) {
                throw new IOException("Summon visual target");
            }
        } else if (action == START) {
            binding = payload.readInt();
            remaining = payload.readInt();
            // Uses the same 600000 ms ceiling as SummonVisualClock.start.
            if (binding < 0 || remaining < 1 || remaining > 600000) {
                throw new IOException("Summon visual start");
            }
        } else if (action == ATTACK) {
            sequence = payload.readInt();
            if (sequence < 1) throw new IOException("Summon visual sequence");
        } else if (action != STOP) {
            throw new IOException("Summon visual action");
        }
        // The payload must be consumed exactly, so the declared length has to match the action's
        // layout.
        if (payload.available() != 0) throw new IOException("Summon visual tail");
        return new SummonVisualEvent(action, owner, serial, binding, remaining, sequence,
                targetX, targetY);
    }
}
