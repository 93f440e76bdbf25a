/*
 * Works out the body scale used to draw mobs and the player character on the ground map. refresh()
 * loads both scales from the verified presentation directory, keyed by data epoch, presentation
 * revision and directory. Before each reload it resets both to 1, so any failure leaves normal
 * size. With no actorFiles reference, only the mob scale is read, from the runtime summary.
 * Otherwise mob.json and character.json are checked against manifest.json and parsed strictly.
 * forActor() returns the mob scale, drawCharacter() applies the character scale through the sprite
 * batch transform, and pixels() scales a length.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.util.Objects;

/** Applies the ground map's actor body-scale settings. */
final class GroundMobSize {
    private static String revision;
    private static File dir;
    private static int epoch = -1;
    private static float mob = 1f;
    private static float character = 1f;
    /**
     * Reused scratch matrices: previous holds the batch transform to restore, and body holds the
     * scaled one.
     */
    private static final Matrix4 previous = new Matrix4();
    private static final Matrix4 body = new Matrix4();

    private GroundMobSize() {}

    /** Reads and validates one actor body-scale document. Invalid documents fail closed. */
    static float parse(JsonValue value, String kind) {
        if (value == null || value.getInt("schemaVersion", 0) != 1 ||
            value.getInt("mapId", -1) != GroundMapPolicy.MAP_ID ||
            !kind.equals(value.getString("kind", ""))) {
            throw new IllegalArgumentException("actor identity");
        }
        JsonValue rawScale = value.get("bodyScale");
        if (rawScale == null || !rawScale.isNumber()) {
            throw new IllegalArgumentException("actor scale");
        }
        float scale = rawScale.asFloat();
        // Out-of-range values throw here, unlike read(), which quietly falls back to 1.
        if (scale < .25f || scale > 2f) throw new IllegalArgumentException("actor scale bounds");
        return scale;
    }

    /** Reads the mob body scale from the runtime summary, falling back to normal size. */
    static float read(JsonValue metadata) {
        JsonValue runtime = metadata == null ? null : metadata.get("runtime");
        JsonValue raw = runtime == null ? null : runtime.get("mobBodyScale");
        if (raw == null || !raw.isNumber()) return 1f;
        float scale = raw.asFloat();
        // For example, 3.0 gives 1, while 0.25 and 2 are kept as they are.
        return scale >= .25f && scale <= 2f ? scale : 1f;
    }

    /** Verifies the manifest before parsing either world actor document. */
    static float load(File directory, JsonValue manifest, JsonValue references,
                      String kind) {
        String relative = kind + ".json";
        // The reference must be exactly kind + ".json", for example "mob.json" for kind mob, which
        // is also the only path opened below.
        if (!relative.equals(references.getString(kind, ""))) {
            throw new IllegalArgumentException("actor file reference");
        }
        for (JsonValue file : manifest.get("files")) {
            // Only the manifest's declared size is checked, and it must be 1 to 4096. The first
            // entry with the matching path and an acceptable size is the one parsed.
            if (relative.equals(file.getString("path")) &&
                file.getInt("size") > 0 && file.getInt("size") <= 4096) {
                return parse(new JsonReader().parse(
                    new FileHandle(new File(directory, relative))), kind);
            }
        }
        throw new IllegalArgumentException("Unlisted actor configuration");
    }

    private static void refresh() {
        File directory = RemoteMapPresentation.directory(GroundMapPolicy.MAP_ID);
        String activeRevision = RemoteMapPresentation.revision(GroundMapPolicy.MAP_ID);
        if (DataCenter.dataEpoch == epoch && Objects.equals(revision, activeRevision) &&
            Objects.equals(dir, directory)) {
            return;
        }
        mob = 1f;
        character = 1f;
        dir = directory;
        epoch = DataCenter.dataEpoch;
        revision = activeRevision;
        // The directory name must start with the revision followed by -verified-, or both scales
        // stay 1. The cache keys are already stored above, so a rejection is not re-examined until
        // the epoch, revision or directory changes.
        if (directory == null || !directory.getName().startsWith(activeRevision + "-verified-")) {
            return;
        }
        try {
            JsonValue metadata = RemoteMapPresentation.map(GroundMapPolicy.MAP_ID);
            JsonValue runtime = metadata.get("runtime");
            JsonValue references = runtime == null ? null : runtime.get("actorFiles");
            if (references == null) {
                mob = read(metadata);
                return;
            }
            JsonValue manifest = new JsonReader().parse(new FileHandle(
                new File(directory, "manifest.json")));
            if (manifest.getInt("mapId", -1) != GroundMapPolicy.MAP_ID ||
                !activeRevision.equals(manifest.getString("revision", ""))) {
                throw new IllegalArgumentException("manifest identity");
            }
            // Both files are parsed before either field is assigned, so a failure in
            // character.json also leaves the mob scale at 1.
            float nextMob = load(directory, manifest, references, "mob");
            float nextCharacter = load(directory, manifest, references, "character");
            mob = nextMob;
            character = nextCharacter;
        } catch (RuntimeException invalid) {
            System.err.println("[Hang Rong] Invalid actor visuals; using normal size");
        }
    }

    /**
     * Non-mobs, mobs missing from the game's vMob list, and any call while the ground policy is
     * inactive all get 1.
     */
    static float forActor(Object actor) {
        if (!(actor instanceof Mob) || !GroundMapPolicy.active() ||
            !GameSrc.gI().vMob.contains(actor)) {
            return 1f;
        }
        refresh();
        return mob;
    }

    /** Draws the actor scaled about its on-screen position. */
    static void drawCharacter(Graphics graphics, Char actor) {
        if (!GroundMapPolicy.active()) {
            actor.paint(graphics);
            return;
        }
        refresh();
        if (character == 1f) {
            actor.paint(graphics);
            return;
        }
        SpriteBatch batch = graphics.getSpriteBatch();
        float screenScale = DataCenter.gI().zoomLevel;
        // The pivot is the actor's position in screen pixels: its map position plus the graphics
        // offset, times the zoom.
        float pivotX = (actor.cx + graphics.translateX) * screenScale;
        float pivotY = (actor.cy + graphics.translateY) * screenScale;
        previous.set(batch.getTransformMatrix());
        // Translating to the pivot, scaling, then translating back scales about the pivot. With
        // scale 1.5 and pivot (100, 200), a point at (110, 200) is drawn at (115, 200).
        body.set(previous).translate(pivotX, pivotY, 0f).scale(character, character, 1f)
            .translate(-pivotX, -pivotY, 0f);
        batch.setTransformMatrix(body);
        try {
            actor.paint(graphics);
        } finally {
            // Restored in finally, so an exception from paint does not leave later draws scaled.
            batch.setTransformMatrix(previous);
        }
    }

    static int pixels(int source, float scale) {
        // For example, 40 at scale 1.5 becomes 60, while scale 1 returns source unchanged without
        // rounding.
        return scale == 1f ? source : Math.round(source * scale);
    }
}
