/*
 * Decodes a reward catalog message into entries and provides grid layout math for showing their
 * icons. Every field is checked as it is read, and the first bad value rejects the whole packet
 * with an IOException. Bytes left over after the last entry are also rejected.
 */
package valvonix;

import java.io.IOException;
import java.util.Vector;

public final class RewardCatalogWire {
    private RewardCatalogWire() {}

    public static PriviRio_RewardSet[] read(Message message) throws IOException {
        int c = message.reader.dis.readUnsignedByte();
        // Accepts 0 to 34 entries; zero yields an empty array.
        if (c > 34) throw new IOException("Too many reward entries");
        PriviRio_RewardSet[] list = new PriviRio_RewardSet[c];
        for (int i = 0; i < c; i++) {
            PriviRio_RewardSet r = new PriviRio_RewardSet();
            r.texts[0] = message.reader.readUTF(); r.texts[1] = message.reader.readUTF();
            // The first text must be non-blank and at most 240 characters. The second may be empty
            // but not longer than 10000.
            if (r.texts[0].trim().length() == 0 || r.texts[0].length() > 240 || r.texts[1].length() > 10000)
                throw new IOException("Invalid reward text");
            r.startTime = message.readLong(); r.endTime = message.readLong();
            // Either both times are -1, meaning no window, or the end must come strictly after the
            // start. For example, a start and end of 100 and 100 are rejected.
            if ((r.startTime == -1) != (r.endTime == -1) || r.startTime != -1 && r.endTime <= r.startTime)
                throw new IOException("Invalid reward window");
            int n = message.reader.dis.readUnsignedByte();
            if (n > 127) throw new IOException("Too many reward items");
            r.itemLabels = new String[n];
            for (int j = 0; j < n; j++) {
                String label = message.reader.readUTF().trim();
                if (label.length() == 0 || label.length() > 1000) throw new IOException("Invalid reward label");
                r.itemLabels[j] = label; Item item = new Item(); item.read(message);
                if (item.id < 0 || item.getAmount() <= 0) throw new IOException("Invalid reward preview item");
                // Items are grouped under their label, in order of first appearance
                int pos = r.groupNames.indexOf(label);
                // itemLabels keeps every label in read order, including repeats. groupNames and
                // groupItems hold each distinct label once, with its items. For example, labels A,
                // B, A give groups [[item1, item3], [item2]].
                if (pos < 0) { pos = r.groupNames.size(); r.groupNames.add(label); r.groupItems.add(new Vector()); }
                ((Vector) r.groupItems.get(pos)).add(item);
            }
            list[i] = r;
        }
        if (message.reader.dis.available() != 0) throw new IOException("Unsupported reward packet trailer");
        return list;
    }

    /**
     * One 35-pixel column fits per step after 8 pixels of padding, with at least one column. A
     * width of 78 gives 2 columns; a width of 20 gives 1.
     */
    public static int columns(int width) { return Math.max(1, (width - 8) / 35); }
    /**
     * Ceiling division; 5 entries in 2 columns need 3 rows.
     */
    public static int iconRows(int entries, int width) { return (entries + columns(width) - 1) / columns(width); }
}
