/*
 * Where the player is travelling to: a map and a point on it, and optionally an NPC to walk up to
 * there (npcId -1 for none). GameSrc.update drives it: on another map it asks the server for the
 * map change, on the map it walks to the point (or the NPC) and then clears itself.
 */
package valvonix;

public class PriviRio_TravelTarget {
    public int npcId = -1;
    public int mapId;
    public int x;
    public int y;
    /** True once the map change for this trip has been asked for, so it is asked once. */
    public boolean requested;

    public PriviRio_TravelTarget(int mapId, int x, int y) {
        this.mapId = mapId;
        this.x = x;
        this.y = y;
    }

    /** The activity form: an NPC (or -1) at npcX, npcY on a map and zone, reached at x, y. */
    public PriviRio_TravelTarget(int npcId, int npcX, int npcY, int mapId, int x, int y) {
        this(mapId, npcX >= 0 ? npcX : x, npcY >= 0 ? npcY : y);
        this.npcId = npcId;
    }
}
