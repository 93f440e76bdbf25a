/*
 * Reads one summon packet, finds the owning character, and passes the event to that character's
 * SummonVisual with the monotonic millisecond time, map id and owner position. Metadata is looked
 * up only for START. The result says whether the visual accepted the event, and START and STOP
 * outcomes are logged.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;

public final class SummonVisualDispatch {
    private SummonVisualDispatch() {
    }

    public static boolean read(DataInputStream in) throws IOException {
        SummonVisualEvent event = SummonVisualEvent.read(in);
        // The stream must be fully consumed; trailing bytes are an error rather than being
        // ignored.
        if (in.available() != 0) throw new IOException("Unexpected summon packet tail");
        Char owner = GameSrc.gI().findChar(event.ownerId);
        if (owner == null) {
            Utils.println("[SummonEvent] owner-missing action=" + event.action
                    + " owner=" + event.ownerId + " serial=" + event.serial);
            return false;
        }
        // Other actions pass null, and SummonVisual.apply uses metadata only for START.
        SpineVisualConfig.Binding metadata = event.action == SummonVisualEvent.START
                ? SpineVisualState.get("summon", event.bindingId) : null;
        boolean accepted = owner.summonVisual.apply(event, metadata, System.nanoTime() / 1000000L,
                GameSrc.gI().mapID, owner.cx, owner.cy);
        if (event.action == SummonVisualEvent.START
                || event.action == SummonVisualEvent.STOP) {
            Utils.println("[SummonEvent] action=" + event.action + " owner=" + event.ownerId
                    + " serial=" + event.serial + " binding=" + event.bindingId
                    + " metadata=" + (metadata != null) + " accepted=" + accepted
                    + " map=" + GameSrc.gI().mapID);
        }
        return accepted;
    }
}
