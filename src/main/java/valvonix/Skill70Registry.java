/*
 * Adds four level-70 skill templates (42–45) and their per-rank skill rows to a DataCenter, and
 * maps skill ids to the template whose motion they reuse. install clones each base template's
 * level-1 row eight times, once per rank 0..7, and fills in values from the per-rank tables. The
 * static lookups (is7x, baseId, bookTemplate, classId) encode the same id offsets that install
 * uses.
 */
package valvonix;

import java.util.Arrays;

public final class Skill70Registry {

    public static final int FIRST = 42;
    public static final int LAST = 45;

    private Skill70Registry() {}
    /**
     * Index i links new template FIRST+i to an existing template: its level-1 row is cloned and
     * its detail gains a bonus line. For example, template 44 uses BASE[2] = 14.
     */
    private static final int[] BASE = {8, 2, 14, 20};
    private static final int[] ELEMENT = {73, 74, 77, 76};
    private static final int[] EFFECT = {68, 69, 70, 71};
    private static final String[] NAMES = {
        "Quỷ Kiếm", "Phượng Hoàng Tiêu", "Phong Bão", "Hỗn Đao"
    };
    /**
     * Per-rank tables indexed by skill level 0..7. Entries 0 and 1 are equal, so rank 0 carries
     * the same numbers as rank 1.
     */
    private static final int[] LEVEL = {70, 70, 71, 72, 73, 74, 75, 77};
    private static final int[] MP = {160, 160, 173, 187, 200, 213, 227, 240};
    private static final int[] ACC = {200, 200, 217, 233, 250, 267, 283, 300};
    private static final int[] ATTACK = {900, 900, 1000, 1100, 1200, 1300, 1400, 1500};
    private static final int[] MONSTER = {550, 550, 608, 667, 725, 783, 842, 900};
    private static final int[] STATUS = {90, 90, 100, 110, 120, 130, 140, 150};

    /**
     * Accepts 41 as well, even though 41 lies below FIRST.
     */
    public static boolean is7x(int id) { return id >= DaoSkill70.TEMPLATE_ID && id <= LAST; }
    /**
     * Checks in order: a non-negative catalog motion wins, then 50 and 51 (Moc Long and Daikokuten, both cloned from 8) map to 8, then PvP-only ids
     * index BASE from 46 (47 gives BASE[1] = 2), then 41 maps to 26 and 42..45 map to BASE. Any
     * other id is returned unchanged.
     */
    public static short baseId(int id) {
        short m = DynamicSkillCatalog.motion(id, (short) -1);
        if (m >= 0) return m;
        if (id == MocLongRegistry.TEMPLATE_ID || id == DaikokutenRegistry.TEMPLATE_ID) return 8;
        if (PvpSkillRegistry.isPvpOnly(id)) return (short) BASE[id - PvpSkillRegistry.FIRST];
        return (short) (id == DaoSkill70.TEMPLATE_ID ? 26 : id >= FIRST && id <= LAST ? BASE[id-FIRST] : id);
    }
    public static int bookTemplate(int skill) {
        // Books 1066..1069 map to templates 42..45 (1068 gives 44); every other value falls back
        // to 41.
        return skill >= 1066 && skill <= 1069 ? FIRST + (skill - 1066) : DaoSkill70.TEMPLATE_ID;
    }
    public static int classId(int skill) {
        // 41 gives 5; any other value gives skill - 41 (42 gives 1, 45 gives 4). Out-of-range
        // input is not checked.
        return skill == DaoSkill70.TEMPLATE_ID ? 5 : skill - FIRST + 1;
    }

    public static void install(DataCenter dc) {
        // Only a 42-entry array (indices 0..41) passes. After install the array holds 46, so a
        // second call throws and the install runs at most once.
        if (dc.SkillTemplate.length != FIRST) {
            throw new IllegalStateException(
                    "Register 7x exactly once after Dao; unexpected template baseline");
        }
        SkillTemplate dao6 = dc.SkillTemplate[26];
        dao6.detail += "\nTăng 100% sát thương cho "
                + dc.SkillTemplate[DaoSkill70.TEMPLATE_ID].name + " khi đã học kỹ năng này.";
        dc.SkillTemplate = Arrays.copyOf(dc.SkillTemplate, 46);
        for (int i = 0; i < 4; i++) {
            SkillTemplate base = dc.SkillTemplate[BASE[i]];
            base.detail += "\nTăng 100% sát thương cho " + NAMES[i] + " khi đã học kỹ năng này.";
            Skill source = null;
            // If several level-1 rows match, the last one is kept.
            for (Skill s : dc.Skill) if (s != null && s.idTemplate == BASE[i] && s.level == 1) source = s;
            if (source == null) throw new IllegalStateException("Missing base rank " + BASE[i]);
            SkillTemplate t = new SkillTemplate(FIRST + i);
            t.name = NAMES[i];
            t.detail = "Nhẫn thuật cấp 70. Tối đa 3 mục tiêu; cấp 77 mới nâng tối đa.";
            t.idChar = base.idChar;
            t.levelNeed = 70;
            t.levelMax = 7;
            t.type = base.type;
            t.idIcon = (short) (31003 + i);
            dc.SkillTemplate[t.id] = t;
            // New rows are appended, so each row's id equals its array index.
            int from = dc.Skill.length;
            dc.Skill = Arrays.copyOf(dc.Skill, from + 8);
            for (int l = 0; l <= 7; l++) {
                Skill s = source.cloneSkill();
                s.id = (short) (from + l);
                s.idTemplate = t.id;
                s.level = (byte) l;
                s.levelNeed = (short) LEVEL[l];
                s.mpUse = (short) MP[l];
                s.coolDown = 360;
                s.maxTarget = 3;
                // For example, i = 0 and l = 3 gives "65,233;73,1100;89,667;68,110".
                s.strOptions = "65," + ACC[l] + ";" + ELEMENT[i] + "," + ATTACK[l] + ";89,"
                        + MONSTER[l] + ";" + EFFECT[i] + "," + STATUS[l];
                dc.Skill[from + l] = s;
            }
        }
    }
}
