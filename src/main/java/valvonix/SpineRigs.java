/*
 * Keeps a table of Spine effect rigs, keyed by row and event (cast or hit), for each object
 * returned by DataCenter.gI(). The table starts with built-in defaults. apply can replace it
 * wholesale from a binary record list, but keeps the row-50 defaults when the list omits them.
 * Readers get rigs through rig(), which creates the defaults on first use. A bad or failing list
 * leaves the previous table untouched.
 */
package valvonix;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.SkeletonData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SpineRigs {
    /**
     * The header must match MAGIC and WIRE_VERSION, and MAX_ROWS caps the record count.
     */
    private static final int MAGIC = 0x53524731, WIRE_VERSION = 1, MAX_ROWS = 64;
    /**
     * Scale travels as thousandths in a short, so 260 becomes 0.26f.
     */
    private static final float SCALE_UNIT = 1000f;

    public static final int EVENT_CAST = 0;
    public static final int EVENT_HIT = 1;

    private static final int FORMAT_SKEL = 1;

    /**
     * path, anim, scale and the flags are fixed. failed, atlas and data are left for the code that
     * loads the rig to fill in.
     */
    public static final class Rig {
        public final String path, anim;
        public final float scale;
        public final boolean anchorTarget, binary;
        public boolean failed;
        public TextureAtlas atlas;
        public SkeletonData data;

        Rig(String path, String anim, float scale, boolean anchorTarget, boolean binary) {
            this.path = path;
            this.anim = anim;
            this.scale = scale;
            this.anchorTarget = anchorTarget;
            this.binary = binary;
        }
    }

    /**
     * A weak map means a table is dropped once its DataCenter object is no longer referenced
     * elsewhere.
     */
    private static final Map<DataCenter, Map<Integer, Rig>> catalogs =
            new WeakHashMap<>();

    public static synchronized void reset() {
        catalogs.remove(DataCenter.gI());
    }

    /**
     * The lookup, lazy creation and publish run under one lock, so two threads cannot install
     * different default tables.
     */
    private static synchronized Map<Integer, Rig> current() {
        DataCenter center = DataCenter.gI();
        Map<Integer, Rig> out = catalogs.get(center);
        if (out == null) {
            out = defaults();
            catalogs.put(center, out);
        }
        return out;
    }

    private static synchronized void publish(Map<Integer, Rig> fresh) {
        catalogs.put(DataCenter.gI(), fresh);
    }

    private SpineRigs() {}

    /**
     * Each call builds fresh Rig objects, so the entries apply copies are never shared with a
     * published table.
     */
    private static Map<Integer, Rig> defaults() {
        Map<Integer, Rig> map = new HashMap<Integer, Rig>();
        map.put(key(42, EVENT_CAST), new Rig("kiem_new/root__g13_jumang_texiao", "fx_stack_up", 0.26f, true, true));
        map.put(key(43, EVENT_CAST), new Rig("tieu/Char1_FX_short", "skill_suriken2", 0.26f, false, false));
        map.put(key(44, EVENT_CAST), new Rig("gay/Char1_FX_short", "skill_fan1", 0.50f, false, false));
        map.put(key(45, EVENT_CAST), new Rig("daohoa/Char1_FX_short", "skill_kunai2", 0.26f, false, false));
        map.put(key(42, EVENT_HIT), new Rig("kiem_new/root__g13_jumang_texiao", "fx_hit", 0.26f, false, true));
        map.put(key(44, EVENT_HIT), new Rig("gay_hit/root__g13_kun_texiao", "fx_stack", 0.245f, false, true));
        map.put(key(46, EVENT_CAST), new Rig("loi_long_dan/armatures_effect_68", "skill_106801_missile", 0.351f, false, true));
        map.put(key(47, EVENT_CAST), new Rig("loi_phao/armatures_effect_37", "skill_103701_missile", 0.203f, false, true));
        map.put(key(48, EVENT_CAST), new Rig("thien_thu/armatures_effect_40", "skill_104001_missile", 0.244f, false, true));
        map.put(key(49, EVENT_HIT), new Rig("dai_bo/armatures_effect_16", "skill_101601_missile", 0.0936f, true, true));
        map.put(key(MocLongRegistry.TEMPLATE_ID, EVENT_CAST), new Rig("moc_long/skill_hero_32421_101", "fly", 0.26f, false, false));
        map.put(key(MocLongRegistry.TEMPLATE_ID, EVENT_HIT), new Rig("moc_long_hit/skill07_hit", "animation", 0.26f, true, false));
        return map;
    }

    /**
     * Example: row 50, event 1 gives 50 << 8 | 1 = 12801. Events are expected to fit in 8 bits.
     */
    private static int key(int row, int event) { return row << 8 | event; }

    /**
     * Returns null when no rig is registered for that pair.
     */
    public static Rig rig(int row, int event) {
        return current().get(key(row, event));
    }

    public static void apply(Reader r) {
        try {
            int magic = r.dis.readInt();
            byte version = r.dis.readByte();
            if (magic != MAGIC || version != WIRE_VERSION) {
                Utils.println("Spine rigs ignored: unexpected header");
                return;
            }
            short count = r.dis.readShort();
            if (count < 0 || count > MAX_ROWS) {
                Utils.println("Spine rigs ignored: count " + count);
                return;
            }
            Map<Integer, Rig> map = new HashMap<Integer, Rig>();
            // Each record is a short row, a byte event, two flag bytes where only 1 means true, a
            // short scale, and two length-prefixed strings.
            for (int index = 0; index < count; index++) {
                int row = r.dis.readShort();
                int event = r.dis.readByte();
                boolean anchorTarget = r.dis.readByte() == 1;
                boolean binary = r.dis.readByte() == 1;
                float scale = r.dis.readShort() / SCALE_UNIT;
                String path = text(r), anim = text(r);
                // The path needs a slash after its first character. One bad record discards the
                // whole list.
                if (path.indexOf('/') <= 0 || anim.length() == 0) {
                    Utils.println("Spine rigs ignored: bad row " + row);
                    return;
                }
                map.put(key(row, event), new Rig(path, anim, scale, anchorTarget, binary));
            }
            // A zero-count list leaves the current table in place.
            if (map.isEmpty()) return;
            // Keep the built-in mount rigs when the server list omits them.
            if (!map.containsKey(key(MocLongRegistry.TEMPLATE_ID, EVENT_CAST))) {
                map.put(key(MocLongRegistry.TEMPLATE_ID, EVENT_CAST),
                        defaults().get(key(MocLongRegistry.TEMPLATE_ID, EVENT_CAST)));
            }
            if (!map.containsKey(key(MocLongRegistry.TEMPLATE_ID, EVENT_HIT))) {
                map.put(key(MocLongRegistry.TEMPLATE_ID, EVENT_HIT),
                        defaults().get(key(MocLongRegistry.TEMPLATE_ID, EVENT_HIT)));
            }
            publish(map);
            Utils.println("Spine rigs applied count=" + map.size());
        } catch (Exception e) {
            Utils.println("Spine rigs ignored: " + e);
        }
    }

    /**
     * The length is one unsigned byte, so a string is at most 255 UTF-8 bytes.
     */
    private static String text(Reader r) throws IOException {
        byte[] b = new byte[r.dis.readUnsignedByte()];
        r.dis.readFully(b);
        return new String(b, "UTF-8");
    }
}
