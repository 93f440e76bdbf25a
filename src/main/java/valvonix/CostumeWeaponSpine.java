/*
 * Loads a JSON weapon catalog and, for each character, attaches a separate Spine weapon skeleton
 * to the parent skeleton's weapon_socket bone. All state is tied to
 * SpineAssets.sessionGeneration(). discardStaleRigs drops every rig and the catalog when that
 * generation changes, and each slow step rechecks current(generation) so results from an older
 * session are thrown away. prepare loads the catalog, selectedWeapon and tier pick the entry, and
 * request creates or reuses a cached Rig and resolves its files. draw then finishes building the
 * skeleton over as many frames as the pollers need and renders it in socket space. All of this
 * state is static and unsynchronized.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.HashMap;
import java.util.Map;

public final class CostumeWeaponSpine {

    /**
     * Parsed catalog; it is null until prepare succeeds in the current generation, and null again
     * after dispose.
     */
    private static JsonValue catalog;
    /**
     * Set when loading the catalog threw; it blocks further prepare attempts until dispose resets
     * it.
     */
    private static boolean failed;
    /**
     * nanoTime of the first load attempt, used for elapsedMs in the ready log; 0 means no attempt
     * has started since the last dispose.
     */
    private static long catalogStarted;
    private static String catalogSource = "unspecified";
    /**
     * Generation the static state belongs to; it starts at Long.MIN_VALUE so the first
     * discardStaleRigs call normally finds a mismatch and adopts the session generation.
     */
    private static long renderedGeneration = Long.MIN_VALUE;
    /**
     * Rigs keyed by rig path, then "|", then skin, so weapons that share a rig and a skin share
     * one entry.
     */
    private static final Map<String, Rig> rigs = new HashMap<>();

    /**
     * Per-rig loading state that moves through the phases logged by transition: request, inputs,
     * atlas, rig and firstDraw. The flags let draw pick up where it stopped on each frame.
     */
    private static class Rig {

        /**
         * Generation at creation time; draw stops using the rig once this no longer matches the
         * session.
         */
        final long generation;
        final long requested = System.nanoTime();

        final int itemId;
        final int tier;
        final String source;
        /**
         * inputsReady, atlasReady and firstDraw each flip once, so each phase is resolved or
         * logged only once.
         */
        boolean inputsReady;
        boolean atlasReady;
        boolean firstDraw;
        TextureAtlas atlas;
        Skeleton skeleton;
        Animation idle;
        /**
         * Parent pose time applied last; together with posed it lets draw skip re-posing when
         * parentPose has not changed.
         */
        float poseTime;
        boolean posed;

        FileHandle atlasFile;
        FileHandle skeletonFile;

        /**
         * Once set, the rig stays in the map and request returns null for it, so a broken weapon
         * is not retried until dispose clears the map.
         */
        boolean failed;

        Rig(long generation, int itemId, int tier, String source) {
            this.generation = generation;
            this.itemId = itemId;
            this.tier = tier;
            this.source = diagnosticSource(source);
            transition("request");
        }

        /**
         * Logs a phase with the time since the rig was requested, clamped at zero and cut to whole
         * milliseconds; for example 2,499,999 ns prints 2.
         */
        void transition(String phase) {
            System.out.println("[WeaponSpine] item=" + itemId + " tier=" + tier + " generation=" + generation
                    + " slot=" + IsolatedGameBridge.diagnosticSlot() + " source=" + source + " phase=" + phase
                    + " elapsedMs=" + Math.max(0L, System.nanoTime() - requested) / 1_000_000L);
        }

        /**
         * Atlas preparation and skeleton parsing helpers owned by this rig; draw polls them across
         * frames until they return a result.
         */
        final PreparedSpineAtlas preparing = new PreparedSpineAtlas();
        final PreparedEquipmentRig parsing = new PreparedEquipmentRig();

        /**
         * Releases the helpers and drops every loaded reference; failed is kept, so a failed rig
         * stays blocked.
         */
        void dispose() {
            preparing.dispose();
            parsing.releaseAtlas(atlas);
            atlas = null;
            skeleton = null;
            atlasFile = null;
            skeletonFile = null;
            idle = null;
        }
    }

    private CostumeWeaponSpine() {
    }

    /**
     * Looks up the layer entry using its number as a string key; with no catalog yet, or no entry,
     * the weapon defaults to the front.
     */
    public static boolean front(int layer, String animation, float time) {
        discardStaleRigs();
        // A catalog without "layers" leaves every weapon in front, as a missing layer does.
        if (catalog == null || catalog.get("layers") == null) {
            return true;
        }
        return front(catalog.get("layers").get(Integer.toString(layer)), animation, time);
    }

    /**
     * Walks the animation's keyframe steps in order and keeps the front flag of the last step
     * whose time is at or before time, with 0.0001 of slack for float error. For example, steps at
     * 0 (front true) and 0.5 (front false) give true at 0.4 and false at 0.5 or 0.6; a step
     * without front counts as true.
     */
    public static boolean front(JsonValue value, String animation, float time) {
        if (value == null) {
            return true;
        }
        JsonValue animations = value.get("animations");
        JsonValue layerAnimation = animations == null ? null : animations.get(animation);
        boolean front = true;
        if (layerAnimation != null) {
            for (JsonValue step = layerAnimation.child; step != null; step = step.next) {
                if (step.getFloat("time", 0f) <= time + 0.0001f) {
                    front = step.getBoolean("front", true);
                }
            }
        }
        return front;
    }

    /**
     * Maps any label outside the four known sources to "unspecified", so logged source values stay
     * within a fixed set.
     */
    static String diagnosticSource(String source) {
        return "world-preload".equals(source) || "world-draw".equals(source)
                || "preview-draw".equals(source) || "prefetch".equals(source)
                ? source : "unspecified";
    }

    public static void prepare() {
        prepare("unspecified");
    }

    /**
     * Loads the catalog once per generation. A null handle from SpineAssets.resolve means the file
     * is not available yet, and the next call tries again.
     */
    static void prepare(String source) {
        discardStaleRigs();
        // Captured after discardStaleRigs so that a load which outlives a generation change can be
        // recognized and dropped.
        long generation = renderedGeneration;
        if (catalog != null || failed) {
            return;
        }
        // Only the first attempt records the start time and source, so retries do not reset
        // elapsedMs.
        if (catalogStarted == 0L) {
            catalogStarted = System.nanoTime();
            catalogSource = diagnosticSource(source);
            System.out.println("[WeaponSpine] catalog=start generation=" + generation
                    + " slot=" + IsolatedGameBridge.diagnosticSlot() + " source=" + catalogSource);
        }
        try {
            FileHandle handle = SpineAssets.resolve(BASE + "catalog", ".json", source);
            if (handle == null) {
                return;
            }
            JsonValue loaded = new JsonReader().parse(handle);
            // The generation changed during parsing, so the result is discarded instead of being
            // published into the new session.
            if (!current(generation)) {
                return;
            }
            catalog = loaded;
            System.out.println("[WeaponSpine] catalog=ready generation=" + generation
                    + " slot=" + IsolatedGameBridge.diagnosticSlot() + " source=" + catalogSource
                    + " elapsedMs=" + Math.max(0L, System.nanoTime() - catalogStarted) / 1_000_000L);
        } catch (RuntimeException error) {
            // An error from a stale generation is ignored so that it cannot mark the new session's
            // catalog as failed.
            if (!current(generation)) {
                return;
            }
            failed = true;
            Utils.println("Weapon catalog unavailable: " + error);
        }
    }

    private static final String BASE = "resource/spine/costume/weapons/";

    private static boolean hasCatalogWeapon(JsonValue catalog, Item item) {
        return tier(catalog, item) != null;
    }

    /**
     * Returns the catalog weapon for the item's id with the highest tier not above the item's
     * level. For example, tiers 0, 4 and 8 with level 6 give tier 4; a level below every tier, or
     * no matching id, gives null.
     */
    static JsonValue tier(JsonValue catalog, Item item) {
        JsonValue weapons = catalog == null ? null : catalog.get("weapons");
        JsonValue best = null;
        if (weapons == null || item == null) {
            return null;
        }
        for (JsonValue candidate = weapons.child; candidate != null; candidate = candidate.next) {
            if (candidate.getInt("itemId") != item.id || candidate.getInt("tier") > item.level) {
                continue;
            }
            if (best == null || candidate.getInt("tier") > best.getInt("tier")) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Chooses the item in body slot 1, or the item in slot 15 when costumeMask is not 4 and that
     * item has either a template with idMob above 0 or a catalog entry of its own. tier is then
     * looked up for the slot 15 item, so the result can be null even when slot 1 has an entry.
     */
    static JsonValue selectedWeapon(JsonValue catalog, Item[] body, int costumeMask) {
        if (catalog == null || body == null) {
            return null;
        }
        Item normal = body.length > 1 ? body[1] : null;
        Item custom = body.length > 15 ? body[15] : null;
        Item selected = normal;
        if (costumeMask != 4 && custom != null) {
            ItemTemplate itemTemplate = custom.getItemTemplate();
            boolean hasMobLook = itemTemplate != null && itemTemplate.idMob > 0;
            if (hasMobLook || hasCatalogWeapon(catalog, custom)) {
                selected = custom;
            }
        }
        return tier(catalog, selected);
    }

    /**
     * Warms the catalog and the selected weapon's rig outside drawing, skipping characters with
     * status 5. If the catalog has not loaded yet, selectedWeapon returns null and nothing is
     * requested; exceptions are swallowed so preloading never breaks the caller.
     */
    public static void preload(Char character) {
        if (character == null || character.status == 5) {
            return;
        }
        prepare("world-preload");
        try {
            JsonValue entry = selectedWeapon(catalog, character.arrItemBody, character.selectCaiTrang);
            if (entry != null) {
                request(entry, "world-preload");
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns the cached rig for the entry, creating it and resolving its atlas and skeleton files
     * on first success. It returns null when the rig has failed, a file is not ready yet or the
     * generation has moved on. A null return before inputsReady leaves the rig in the map, so the
     * next call retries resolution.
     */
    private static Rig request(JsonValue entry, String source) {
        long generation = renderedGeneration;
        String atlasPath = entry.getString("rig");
        String cacheKey = atlasPath + "|" + entry.getString("skin");
        Rig rig = rigs.get(cacheKey);
        if (rig != null && rig.failed) {
            return null;
        }
        try {
            if (rig == null) {
                rig = new Rig(generation, entry.getInt("itemId"), entry.getInt("tier"), source);
                rigs.put(cacheKey, rig);
            }
            if (!rig.inputsReady) {
                FileHandle atlasFile = SpineAssets.resolve(BASE + entry.getString("atlas"), ".atlas", source);
                if (atlasFile == null || !current(generation)) {
                    return null;
                }
                // The skeleton JSON sits beside the atlas and is named after the last segment of
                // the rig path; for example, rig "a/b/sword" gives "sword.json".
                int slash = atlasPath.lastIndexOf('/');
                String skeletonName = atlasPath.substring(slash + 1) + ".json";
                FileHandle skeletonFile = atlasFile.sibling(skeletonName);
                if (skeletonFile instanceof SpineMemoryFile) {
                    skeletonFile = ((SpineMemoryFile) skeletonFile).detach();
                }
                if (!current(generation)) {
                    return null;
                }
                // Notified with the generation only once the inputs are complete, just before they
                // are stored on the rig.
                SpineAssets.selectedWeaponDemand(generation);
                rig.atlasFile = atlasFile;
                rig.skeletonFile = skeletonFile;
                rig.inputsReady = true;
                rig.transition("inputs");
            }
            return current(generation) ? rig : null;
        } catch (RuntimeException error) {
            // Only errors in the current generation mark the rig failed; stale ones just return
            // null.
            if (current(generation)) {
                rig.failed = true;
                rig.dispose();
                Utils.println("Weapon " + entry.getInt("itemId") + " unavailable: " + error);
            }
            return null;
        }
    }

    public static void draw(TwoColorPolygonBatch batch, SkeletonRenderer renderer, Char owner,
            Skeleton parent, float scale, String parentAnimation, float parentPose) {
        draw(batch, renderer, owner, parent, scale, parentAnimation, parentPose, "unspecified");
    }

    /**
     * Draws the selected weapon attached to the parent's weapon_socket bone. The rig is built
     * lazily: each missing step (atlas, then skeleton data) is polled once per call, and the
     * method returns without drawing until that step completes. As a result the weapon appears
     * some frames after it is first requested.
     */
    static void draw(TwoColorPolygonBatch batch, SkeletonRenderer renderer, Char owner,
            Skeleton parent, float scale, String parentAnimation, float parentPose, String source) {
        // When the generation is about to change, anything already queued is flushed before
        // discardStaleRigs disposes the old rigs' atlases.
        if (renderedGeneration != SpineAssets.sessionGeneration() && batch.isDrawing()) {
            batch.flush();
        }
        discardStaleRigs();
        long generation = renderedGeneration;
        // No weapon is drawn before the catalog loads, during the die animation, or for an owner
        // without body items.
        if (catalog == null || "die".equals(parentAnimation) || owner.arrItemBody == null) {
            return;
        }
        JsonValue entry = selectedWeapon(catalog, owner.arrItemBody, owner.selectCaiTrang);
        Bone socket = parent.findBone("weapon_socket");
        if (entry == null || socket == null) {
            return;
        }

        String skin = entry.getString("skin");
        Rig rig = request(entry, source);
        if (rig == null) {
            return;
        }
        try {
            if (rig.skeleton == null) {
                if (!current(rig.generation)) {
                    return;
                }
                if (rig.atlas == null) {
                    FileHandle atlasFile = rig.atlasFile;
                    // The file handle goes to the poller on the first attempt and is then cleared,
                    // so later frames pass null to poll; the skeleton file below is handed over
                    // the same way.
                    rig.atlasFile = null;
                    rig.atlas = rig.preparing.poll(atlasFile);
                }
                if (!current(rig.generation)) {
                    return;
                }
                if (rig.atlas == null) {
                    return;
                }
                if (!rig.atlasReady) {
                    rig.atlasReady = true;
                    rig.transition("atlas");
                }
                FileHandle skeletonFile = rig.skeletonFile;
                rig.skeletonFile = null;
                SkeletonData data = rig.parsing.poll(rig.atlas, skeletonFile);
                if (!current(rig.generation)) {
                    return;
                }
                if (data == null) {
                    return;
                }
                // Built once per rig; the skin comes from the catalog entry and the idle animation
                // is optional.
                rig.skeleton = new Skeleton(data);
                rig.skeleton.setSkin(skin);
                rig.idle = data.findAnimation("idle");
                rig.transition("rig");
            }

            // Re-poses only when the parent's pose time changes: it resets to the setup pose,
            // applies idle at that time with looping and full replace, then recomputes world
            // transforms. This keeps the weapon's frame in step with the parent's.
            if (!rig.posed || rig.poseTime != parentPose) {
                rig.skeleton.setToSetupPose();
                if (rig.idle != null) {
                    rig.idle.apply(rig.skeleton, 0f, parentPose, true, null, 1f,
                            Animation.MixBlend.replace, Animation.MixDirection.in);
                }
                rig.skeleton.updateWorldTransform();
                rig.poseTime = parentPose;
                rig.posed = true;
            }
            // Tint and alpha follow the parent skeleton.
            rig.skeleton.getColor().set(parent.getColor());

            // Builds a transform whose 2x2 part is the socket's world matrix scaled by the costume's scale and
            // whose translation is the socket's world position, unscaled. Multiplying the batch
            // matrix by it maps weapon coordinates into socket space and then into the batch's
            // space.
            Matrix4 original = SCRATCH_ORIGINAL.set(batch.getTransformMatrix());
            Matrix4 bone = SCRATCH_SOCKET.idt();
            float[] b = bone.val;
            b[Matrix4.M00] = socket.getA() * scale;
            b[Matrix4.M01] = socket.getB() * scale;
            b[Matrix4.M10] = socket.getC() * scale;
            b[Matrix4.M11] = socket.getD() * scale;
            b[Matrix4.M03] = socket.getWorldX();
            b[Matrix4.M13] = socket.getWorldY();
            if (!current(rig.generation)) {
                return;
            }
            // finally restores the batch matrix even if rendering throws, so later draws in the
            // same batch are not shifted.
            try {
                batch.setTransformMatrix(SCRATCH_COMBINED.set(original).mul(bone));
                renderer.draw(batch, rig.skeleton);
            } finally {
                batch.setTransformMatrix(original);
            }
            if (!rig.firstDraw) {
                rig.firstDraw = true;
                rig.transition("firstDraw");
            }
        } catch (RuntimeException error) {
            // An error from a stale generation is ignored; otherwise the rig is marked failed and
            // disposed so that request stops returning it.
            if (!current(generation)) {
                return;
            }
            if (rig != null) {
                rig.failed = true;
                rig.dispose();
            }
            Utils.println("Weapon " + entry.getInt("itemId") + " unavailable: " + error);
        }
    }

    /**
     * Shared scratch matrices avoid allocating on every frame; because they are static, one draw
     * must finish with them before another starts.
     */
    private static final com.badlogic.gdx.math.Matrix4 SCRATCH_ORIGINAL = new com.badlogic.gdx.math.Matrix4();
    private static final com.badlogic.gdx.math.Matrix4 SCRATCH_SOCKET = new com.badlogic.gdx.math.Matrix4();
    private static final com.badlogic.gdx.math.Matrix4 SCRATCH_COMBINED = new com.badlogic.gdx.math.Matrix4();

    /**
     * Runs at the start of front, prepare and draw. When the session generation differs, all rigs
     * and the catalog are dropped and the new generation is adopted.
     */
    private static void discardStaleRigs() {
        long current = SpineAssets.sessionGeneration();
        if (renderedGeneration == current) {
            return;
        }
        dispose();
        renderedGeneration = current;
    }

    private static boolean current(long generation) {
        return generation == SpineAssets.sessionGeneration();
    }

    /**
     * Disposes and forgets every rig and resets the catalog state, so the next prepare loads
     * again; renderedGeneration is left unchanged.
     */
    public static void dispose() {
        for (Rig rig : rigs.values()) {
            rig.dispose();
        }
        rigs.clear();
        catalog = null;
        failed = false;
        catalogStarted = 0L;
        catalogSource = "unspecified";
    }
}
