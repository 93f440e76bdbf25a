/*
 * One event of the weekly activity schedule: its day (0 Monday .. 6 Sunday), title, start and end
 * in seconds of the day, the map it takes place on (-1 none) and the NPC that runs it (-1 none, -2
 * not joinable from the schedule); shortTitle is the title wrapped for a grid cell and
 * activityKind the server's kind of the row. COMPARATOR orders by day, then start, then title.
 */
package valvonix;

import java.util.Comparator;

public class PriviRio_ActivityEntry {
    public static final Comparator COMPARATOR = (a, b) -> {
        PriviRio_ActivityEntry x = (PriviRio_ActivityEntry) a, y = (PriviRio_ActivityEntry) b;
        if (x.day != y.day) return x.day - y.day;
        if (x.start != y.start) return x.start - y.start;
        return x.title.compareTo(y.title);
    };
    public final int day;
    public final String title;
    public final int start;
    public final int end;
    public final int mapId;
    public final int npcId;
    public String[] shortTitle = new String[0];
    public int activityKind = -1;

    public PriviRio_ActivityEntry(int day, String title, int start, int end, int mapId, int npcId) {
        this.day = day;
        this.title = title;
        this.start = start;
        this.end = end;
        this.mapId = mapId;
        this.npcId = npcId;
    }

    /** True while the event runs: today is its day and the clock is between start and end. */
    public boolean isRunning() {
        return ActivityContent.active(day, start, end);
    }
}
