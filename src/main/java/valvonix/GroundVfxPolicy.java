/*
 * Chooses the order of the four combat VFX passes on the ground map from the presentation runtime
 * metadata, and caches it per data epoch and revision. parse() looks for the vfx block inside that
 * runtime object. Metadata without one yields a copy of the normal order. A malformed block throws
 * in parse(), and order() then falls back to NORMAL.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Reads and validates the VFX pass order for the ground map. */
final class GroundVfxPolicy {
    static final String[] NORMAL = { "ambient", "legacy", "dao", "skill70" };
    private static String revision;
    private static int epoch = -1;
    private static String[] order = NORMAL;

    private GroundVfxPolicy() {}

    static String[] parse(JsonValue metadata) {
        if (metadata == null || metadata.get("vfx") == null) return NORMAL.clone();
        JsonValue vfx = metadata.get("vfx");
        if (vfx.getInt("schemaVersion", 0) != 1 || !vfx.getBoolean("aboveActors", false) ||
                !vfx.getBoolean("hudAbove", false) || !"normal".equals(vfx.getString("legacyOrder", ""))) {
            throw new IllegalArgumentException("Unsupported VFX layering");
        }
        JsonValue schedule = vfx.get("relativeOrder");
        if (schedule == null || schedule.size != 4) throw new IllegalArgumentException("Incomplete VFX passes");
        String[] result = new String[4];
        Set<String> seen = new HashSet<>();
        int index = 0;
        for (JsonValue value : schedule) {
            String name = value.asString();
            // Four known names with no repeats means the schedule is a permutation of NORMAL.
            if (!Arrays.asList(NORMAL).contains(name) || !seen.add(name)) {
                throw new IllegalArgumentException("Unknown VFX pass");
            }
            result[index++] = name;
        }
        List<String> relativeSkill = new ArrayList<>();
        // Only ambient may move, so [legacy, ambient, dao, skill70] passes but [dao, legacy,
        // skill70, ambient] fails.
        for (String name : result) if (!name.equals("ambient")) relativeSkill.add(name);
        if (!relativeSkill.equals(Arrays.asList("legacy", "dao", "skill70"))) {
            throw new IllegalArgumentException("Skill order differs from normal maps");
        }
        return result;
    }

    static String[] order() {
        String activeRevision = RemoteMapPresentation.revision(GroundMapPolicy.MAP_ID);
        if (epoch != DataCenter.dataEpoch || !Objects.equals(activeRevision, revision)) {
            try {
                order = parse(RemoteMapPresentation.map(GroundMapPolicy.MAP_ID).get("runtime"));
            } catch (RuntimeException invalid) {
                order = NORMAL;
            }
            revision = activeRevision;
            epoch = DataCenter.dataEpoch;
        }
        // Returns the cached array itself, which may be NORMAL, so every caller shares the same
        // array.
        return order;
    }
}
