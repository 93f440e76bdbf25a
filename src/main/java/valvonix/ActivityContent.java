/*
 * Holds the latest valid activity schedule and guide texts received from the server and answers
 * time-based questions about them. read parses a whole payload and publishes it as one immutable
 * snapshot through a volatile field, so readers see either the old data or the new data, never a
 * mix. Schedule times are seconds from midnight in GMT+07:00, shifted by Utils.timeAdd. Days run
 * from Monday 0 to Sunday 6.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Server-provided activity schedule and guide texts. */
public final class ActivityContent {
    public static final int MAGIC = 1094931505;

    /**
     * Rows are checked at construction: day 0..6, kind 0..8, 0 <= start < end <= 86400, and a
     * non-blank title of at most 120 characters with no NUL.
     */
    public static final class Entry {
        public final int day;
        public final int kind;
        public final String title;
        public final int start;
        public final int end;

        Entry(int day, int kind, String title, int start, int end) throws IOException {
            if (day < 0 || day > 6 || kind < 0 || kind > 8
                    || start < 0 || start >= end || end > 24 * 3600) {
                throw new IOException("Invalid activity row");
            }
            text(title, 120);
            this.day = day;
            this.kind = kind;
            this.title = title;
            this.start = start;
            this.end = end;
        }

        /**
         * Kinds 3 and 4 share one value. Because kind is range-checked in the constructor, the
         * default branch is never reached.
         */
        public int npc() {
            switch (kind) {
                case 0: return 30;
                case 1: return -1;
                case 2: return 99;
                case 3:
                case 4: return 32;
                case 5: return -2;
                case 6: return 57;
                case 7: return 105;
                case 8: return 93;
                default: throw new IllegalStateException();
            }
        }

        public int map() {
            return kind == 1 ? 57 : kind == 6 ? 85 : -1;
        }
    }

    private static final class Snapshot {
        final long revision;
        final List<Entry> rows;
        final String[][] guides;

        Snapshot(long revision, List<Entry> rows, String[][] guides) {
            this.revision = revision;
            this.rows = Collections.unmodifiableList(rows);
            this.guides = guides;
        }
    }

    /**
     * Null until the first successful read, or after reset. Every accessor reads it once into a
     * local, so a single call always works on a single snapshot.
     */
    private static volatile Snapshot current;

    private ActivityContent() {
    }

    public static void reset() {
        current = null;
    }

    public static List<Entry> rows() {
        Snapshot value = current;
        return value == null ? null : value.rows;
    }

    /**
     * Returns copies of the two inner arrays so callers cannot change the stored snapshot. With no
     * data, the caller's fallback is returned as it is.
     */
    public static String[][] guides(String[][] fallback) {
        Snapshot value = current;
        return value == null ? fallback
                : new String[][] {
                        value.guides[0].clone(), value.guides[1].clone()};
    }

    public static long revision() {
        Snapshot value = current;
        return value == null ? -1 : value.revision;
    }

    /**
     * Throws on null, blank, over-long or NUL-containing text; read turns the exception into a
     * false result.
     */
    private static void text(String value, int max) throws IOException {
        if (value == null || value.trim().length() == 0 || value.length() > max
                || value.indexOf('\0') >= 0) {
            throw new IOException("Invalid activity text");
        }
    }

    /** Parses one complete payload; returns false for malformed or older data. */
    public static boolean read(DataInputStream in) {
        try {
            // Up to 64 legacy string pairs lead the payload and are skipped. A payload with
            // nothing after them is rejected.
            int legacy = in.readUnsignedByte();
            if (legacy > 64) {
                return false;
            }
            for (int i = 0; i < legacy; i++) {
                readLegacyUTF(in);
                readLegacyUTF(in);
            }
            if (in.available() == 0) {
                return false;
            }
            int magic = in.readInt();
            int version = in.readUnsignedByte();
            if (magic != MAGIC || version != 1) {
                return false;
            }
            // Negative revisions are rejected, so -1 from revision() always means that no data is
            // held.
            long revision = in.readLong();
            if (revision < 0) {
                return false;
            }
            int count = in.readUnsignedShort();
            if (count > 160) {
                return false;
            }
            List<Entry> parsed = new ArrayList<>();
            Set<String> slots = new HashSet<>();
            for (int i = 0; i < count; i++) {
                Entry row = new Entry(
                        in.readUnsignedByte(),
                        in.readUnsignedByte(),
                        in.readUTF(),
                        in.readInt(),
                        in.readInt());
                // Two rows with the same day, kind and start time make the whole payload invalid.
                if (!slots.add(row.day + ":" + row.kind + ":" + row.start)) {
                    return false;
                }
                parsed.add(row);
            }
            int guideCount = in.readUnsignedShort();
            if (guideCount < 1 || guideCount > 64) {
                return false;
            }
            // guide[0] holds titles of at most 160 characters and guide[1] holds bodies of at most
            // 8000 characters, paired by index.
            String[][] guide = new String[2][guideCount];
            for (int i = 0; i < guideCount; i++) {
                guide[0][i] = in.readUTF();
                guide[1][i] = in.readUTF();
                text(guide[0][i], 160);
                text(guide[1][i], 8000);
            }
            // Leftover bytes mean the length is wrong, so the payload is dropped.
            if (in.available() != 0) {
                return false;
            }
            Snapshot oldValue = current;
            // An older revision is ignored, but an equal one replaces the current snapshot.
            if (oldValue != null && revision < oldValue.revision) {
                return false;
            }
            current = new Snapshot(revision, parsed, guide);
            return true;
        } catch (IOException | RuntimeException e) {
            // Malformed data is ignored and the last valid snapshot stays.
            return false;
        }
    }

    /**
     * A length byte of 0 means a standard readUTF string follows. Otherwise each of the next
     * length bytes is an index into mFont.charTable.
     */
    private static String readLegacyUTF(DataInputStream in)
            throws IOException {
        int length = in.readUnsignedByte();
        if (length == 0) {
            return in.readUTF();
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int index = in.readUnsignedByte();
            if (index >= mFont.charTable.length()) {
                throw new IOException("Invalid legacy text");
            }
            builder.append(mFont.charTable.charAt(index));
        }
        return builder.toString();
    }


    /**
     * DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 and taking the result mod 7 maps
     * Monday (2) to 0 and Sunday (1) to 6.
     */
    public static int day() {
        return (calendar().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static Calendar calendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"));
        calendar.setTimeInMillis(System.currentTimeMillis() + Utils.timeAdd);
        return calendar;
    }

    /**
     * Start is inclusive and end is exclusive. Rows are checked to lie within one day, so a window
     * never crosses midnight.
     */
    public static boolean active(int day, int start, int end) {
        Calendar calendar = calendar();
        int today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
        return today == day && seconds >= start && seconds < end;
    }

    /**
     * True if any row of this kind is running now; false before any schedule has arrived.
     */
    public static boolean activeKind(int kind) {
        List<Entry> snapshot = rows();
        if (snapshot == null) {
            return false;
        }
        for (Entry row : snapshot) {
            if (row.kind == kind
                    && ActivityContent.active(row.day, row.start, row.end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seconds are dropped, so for example 3725 gives "01:02".
     */
    public static String time(int seconds) {
        if (seconds == 24 * 3600) {
            return "24:00";
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes;
    }
}
