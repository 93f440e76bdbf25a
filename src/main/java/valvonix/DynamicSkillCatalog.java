/*
 * Reads a binary skill catalog and validates all of it before replacing the DataCenter's template
 * and rank arrays, keeping per-template motion and flag overrides alongside them. State is held
 * per DataCenter in a weak map. The first apply records the arrays it replaces, so reset can
 * restore them and drop the overrides. The query methods look up the override for a template and
 * fall back to the caller's own value when none is installed.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public final class DynamicSkillCatalog {
    private static final int MAX_TEMPLATES = 2048, MAX_RANKS = 8192;
    /**
     * Weak keys let a discarded DataCenter and its saved arrays be collected.
     */
    private static final Map<DataCenter, State> states = new WeakHashMap<DataCenter, State>();
    private static final class State {
        final SkillTemplate[] baselineTemplates; final Skill[] baselineRanks;
        Map<Integer, Policy> policies;
        State(DataCenter center, Map<Integer, Policy> policies) {
            baselineTemplates = center.SkillTemplate; baselineRanks = center.Skill; this.policies = policies;
        }
    }
    private static final class Policy {
        /**
         * In flags, bit 1 hides the cast, bit 2 marks book-only and bit 4 fixes the impact; apply
         * rejects any higher bit.
         */
        final short motion; final int flags;
        Policy(short motion, int flags) { this.motion = motion; this.flags = flags; }
    }

    public static synchronized void reset() {
        DataCenter center = DataCenter.gI(); State removed = states.remove(center);
        if (removed != null) { center.SkillTemplate = removed.baselineTemplates; center.Skill = removed.baselineRanks; }
    }

    /**
     * Synchronized so the unsynchronized query methods read the map consistently with apply and
     * reset.
     */
    private static synchronized Policy policy(int idTemplate) {
        State state = states.get(DataCenter.gI());
        return state == null ? null : state.policies.get(Integer.valueOf(idTemplate));
    }

    public static short motion(int idTemplate, short dataMotion) {
        Policy policy = policy(idTemplate); return policy == null ? dataMotion : policy.motion;
    }

    public static boolean bookOnly(int idTemplate) {
        Policy policy = policy(idTemplate); return policy != null && (policy.flags & 2) != 0;
    }

    public static boolean hideCast(int idTemplate, boolean dataBookOnly) {
        Policy policy = policy(idTemplate); return policy == null ? dataBookOnly : (policy.flags & 1) != 0;
    }

    public static boolean fixedImpact(int idTemplate, boolean dataBookOnly) {
        Policy policy = policy(idTemplate); return policy == null ? dataBookOnly : (policy.flags & 4) != 0;
    }

    public static synchronized void apply(DataInputStream dis, DataCenter center) throws IOException {
        // Rejects streams that report more than 1 MiB available before parsing starts.
        if (dis.available() > 1_048_576) throw new IOException("Runtime catalog size");
        int templates = dis.readUnsignedShort(); if (templates < 41 || templates > MAX_TEMPLATES) throw new IOException("Runtime template count");
        SkillTemplate[] table = new SkillTemplate[templates]; Map<Integer, Policy> map = new HashMap<Integer, Policy>();
        for (int i = 0; i < templates; i++) {
            // With n templates, n distinct IDs below n fill every slot, so the later loops never
            // meet a null entry.
            int id = dis.readUnsignedShort(); if (id >= templates || table[id] != null) throw new IOException("Runtime template ID");
            SkillTemplate t = new SkillTemplate(id); t.name = dis.readUTF(); t.detail = dis.readUTF();
            t.levelNeed = dis.readShort(); t.idChar = dis.readByte(); t.levelMax = dis.readByte(); t.type = dis.readByte();
            t.idIcon = dis.readShort(); short motion = dis.readShort(); int flags = dis.readUnsignedByte();
            if (t.name.trim().length() == 0 || t.name.length() > 255 || t.detail.length() > 8192 || t.levelNeed < 0
                    || t.idChar < 0 || t.idChar > 5 || t.levelMax < 0 || t.type < 0 || t.type > 6
                    || t.idIcon < 0 || motion < 0 || (flags & 0xFFFFFFF8) != 0)
                throw new IOException("Runtime template fields");
            // The motion must resolve to an existing entry in center.skillMotions.
            if (center.skillMotions == null || center.skillMotions.get(motion) == null) throw new IOException("Unsupported skill motion");
            table[id] = t; map.put(Integer.valueOf(id), new Policy(motion, flags));
        }
        int ranks = dis.readUnsignedShort(); if (ranks == 0 || ranks > MAX_RANKS) throw new IOException("Runtime rank count");
        Skill[] rankTable = new Skill[ranks]; HashSet<Integer> pairs = new HashSet<Integer>();
        for (int i = 0; i < ranks; i++) {
            Skill s = new Skill(); int id = dis.readUnsignedShort();
            s.idTemplate = dis.readShort(); s.level = dis.readByte(); s.levelNeed = dis.readShort(); s.mpUse = dis.readShort();
            s.coolDown = dis.readInt(); s.rangeNgang = dis.readShort(); s.rangeDoc = dis.readShort();
            s.maxTarget = dis.readByte(); s.strOptions = dis.readUTF();
            // idTemplate is bounds-checked before table is indexed, which relies on left-to-right
            // short-circuit order. The pair key is idTemplate*128+level, so template 3 at level 2
            // gives 386. Levels stay below 128, so keys never collide, and a duplicate pair is
            // rejected.
            if (id >= ranks || rankTable[id] != null || s.idTemplate < 0 || s.idTemplate >= templates || s.level < 0
                    || s.level > table[s.idTemplate].levelMax || s.levelNeed < 0 || s.mpUse < 0 || s.coolDown < 0
                    || s.rangeNgang < 0 || s.rangeDoc < 0 || s.maxTarget < 0 || !pairs.add(Integer.valueOf(s.idTemplate * 128 + s.level)))
                throw new IOException("Runtime rank fields");
            s.id = (short)id; rankTable[id] = s;
        }
        // Every template with a positive levelMax needs ranks for all levels from 0 through
        // levelMax, so a levelMax of 3 requires four ranks.
        for (SkillTemplate template : table) {
            if (template.levelMax <= 0) continue;
            for (int level = 0; level <= template.levelMax; level++)
                if (!pairs.contains(Integer.valueOf(template.id * 128 + level))) throw new IOException("Missing runtime skill rank");
        }
        if (dis.available() != 0) throw new IOException("Runtime catalog trailing bytes");
        // State is created only on the first apply, so its baseline keeps the pre-catalog arrays.
        // Nothing is installed unless the whole stream validated.
        State state = states.get(center); if (state == null) { state = new State(center, map); states.put(center, state); }
        state.policies = map; center.SkillTemplate = table; center.Skill = rankTable;
    }

    private DynamicSkillCatalog() {}
}
