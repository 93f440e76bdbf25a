/*
 * Parses a faction packet into a volatile snapshot and uses it to decide whether another character
 * may be targeted on map 41. read() checks the header, identity and roster, and checks that the
 * packet matches the current map, zone and own character. It keeps only newer revisions within one
 * session epoch, and any failure clears the snapshot. permits() allows everything off map 41. On
 * that map it requires a fresh, matching, fighting snapshot that names the rival on the other
 * team.
 */
package valvonix;

import java.io.DataInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class BattlefieldFaction {
    static final int MAGIC = 1111905073;
    /**
     * Holds one accepted packet; received and epoch are captured at construction so permits() can
     * expire it after five seconds or reject it after a session change.
     */
    private static final class Snapshot {
        final String match;
        final long revision, received = System.nanoTime();
        final int epoch, map, zone, owner, team;
        final boolean fighting;
        final Map<Integer, Integer> teams;

        Snapshot(String match, long revision, int map, int zone,
                 int owner, int team, boolean fighting, Map<Integer, Integer> teams) {
            this.match = match;
            this.revision = revision;
            epoch = DataCenter.sessionEpoch;
            this.map = map;
            this.zone = zone;
            this.owner = owner;
            this.team = team;
            this.fighting = fighting;
            this.teams = Collections.unmodifiableMap(teams);
        }
    }

    /**
     * Being volatile, a snapshot replaced by read() is seen whole by callers of permits().
     */
    private static volatile Snapshot current;

    static void reset() {
        current = null;
    }

    static void read(DataInputStream meta) {
        try {
            // An empty stream leaves the current snapshot untouched.
            if (meta.available() == 0) {
                return;
            }
            if (meta.readInt() != MAGIC || meta.readUnsignedByte() != 1) {
                throw new IllegalArgumentException("Bad faction protocol");
            }
            String match = meta.readUTF();
            long revision = meta.readLong();
            int map = meta.readUnsignedShort();
            int zone = meta.readUnsignedShort();
            int owner = meta.readInt();
            int team = meta.readUnsignedByte();
            boolean fighting = meta.readBoolean();
            int count = meta.readUnsignedShort();
            if (match.length() < 1 || match.length() > 128 || revision < 1
                    || map != 41 || team < 1 || team > 2 || count < 1 || count > 200) {
                throw new IllegalArgumentException("Bad faction identity");
            }
            Map<Integer, Integer> teams = new HashMap<>();
            for (int i = 0; i < count; ++i) {
                int id = meta.readInt();
                int side = meta.readUnsignedByte();
                // put returns the earlier value for a repeated id, so a duplicate roster entry
                // rejects the whole packet.
                if (id == 0 || side < 1 || side > 2 || teams.put(id, side) != null) {
                    throw new IllegalArgumentException("Bad faction roster");
                }
            }
            GameSrc game = GameSrc.gI();
            // Trailing bytes are rejected, as is a packet for another map, zone or owner, or one
            // whose stated team differs from the owner's roster side.
            if (meta.available() != 0 || game.mapID != map || game.zoneID != zone
                    || Char.gI().idEntity != owner || !Integer.valueOf(team).equals(teams.get(owner))) {
                throw new IllegalArgumentException("Wrong faction scope");
            }
            Snapshot previous = current;
            // Within the same session and match, a revision not above the stored one is stale,
            // e.g. 5 after 7, and is ignored without clearing.
            if (previous != null && previous.epoch == DataCenter.sessionEpoch
                    && previous.match.equals(match) && revision <= previous.revision) {
                return;
            }
            current = new Snapshot(match, revision, map, zone, owner, team, fighting, teams);
            // Drops a selected character that the new snapshot no longer permits.
            if (game.focusTarget instanceof Char && !permits((Char) game.focusTarget)) {
                game.focusedObject = null;
                game.focusTarget = null;
                game.focusIndex = 0;
            }
        } catch (Exception ex) {
            // Any read or validation failure, including a short stream, clears the snapshot, so
            // permits() then denies every target on map 41.
            current = null;
        }
    }

    static boolean permits(Char rival) {
        GameSrc game = GameSrc.gI();
        if (game.mapID != 41) {
            return true;
        }
        Snapshot snapshot = current;
        // With own team 1, a rival listed with side 2 passes, while side 1, the owner, or an
        // unlisted id fails.
        return rival != null && snapshot != null && snapshot.epoch == DataCenter.sessionEpoch
                && snapshot.map == game.mapID && snapshot.zone == game.zoneID
                && snapshot.owner == Char.gI().idEntity && snapshot.fighting
                && System.nanoTime() - snapshot.received < 5_000_000_000L
                && rival.idEntity != snapshot.owner && snapshot.teams.containsKey(rival.idEntity)
                && snapshot.teams.get(rival.idEntity) != snapshot.team;
    }
}
