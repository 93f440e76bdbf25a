/*
 * One set of the reward catalog (-57, read by RewardCatalogWire): its title and description
 * (texts), the time it runs (-1 when open-ended), each item's label in read order, and the items
 * grouped under their distinct labels (groupNames[i] holds groupItems[i], a Vector of Item).
 */
package valvonix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class PriviRio_RewardSet {
    public final String[] texts = new String[2];
    public long startTime;
    public long endTime;
    public String[] itemLabels;
    public final Vector groupNames = new Vector();
    public final Vector groupItems = new Vector();

    /** The time the set runs, "HH:mm dd/MM/yyyy - HH:mm dd/MM/yyyy", or "" without one. */
    public String getHeading() {
        if (startTime == -1L) return "";
        SimpleDateFormat f = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        return f.format(new Date(startTime)) + " - " + f.format(new Date(endTime));
    }
}
