/*
 * Draws Spine skeletons for bindings using a cache of loaded rigs keyed by binding identity, plus
 * one posed skeleton per owner object. Each draw or duration query first drops everything if the
 * asset session generation or the current map has changed. It then finds or creates a rig and
 * loads it step by step across calls. Next it poses the owner's skeleton and renders it with a
 * separate two-color batch swapped in around the shared sprite batch. Preloading runs the same
 * load path ahead of drawing, and dispose is the single reset used for both stale generations and
 * map changes.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.valvonix.x6.SharedSkeletonData;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class SpineVisualRenderer {
    /**
     * Keyed by identity, so a rig is reused only for the same Binding object unless findRig's
     * summon content match applies. The callers that insert stop adding once 128 entries exist.
     */
    private static final Map<SpineVisualConfig.Binding, Rig> rigs =
            new IdentityHashMap<SpineVisualConfig.Binding, Rig>();
    /**
     * Weak keys let an owner's posed skeleton go away once the owner is no longer referenced
     * elsewhere.
     */
    private static final Map<Object, Instance> actors = new WeakHashMap<Object, Instance>();
    private static TwoColorPolygonBatch batch;
    private static SkeletonRenderer renderer;
    /**
     * No short map id can equal this value, so the first checkMap call always resets and adopts
     * the current map.
     */
    private static int mapId = Integer.MIN_VALUE;
    /**
     * The session generation this cache was built for. When SpineAssets reports a different one,
     * discardStaleRigs throws the whole cache away.
     */
    private static long generation = SpineAssets.sessionGeneration();

    private SpineVisualRenderer() {}

    private static void discardStaleRigs() {
        if (generation != SpineAssets.sessionGeneration())
            dispose();
    }

    /**
     * Any map change disposes all rigs, instances and the batch, so loaded assets never outlive
     * the map they were loaded on. dispose resets mapId, which is why the new id is stored after
     * it.
     */
    private static void checkMap() {
        short currentMap = GameSrc.gI().mapID;
        if (currentMap == mapId)
            return;

        Utils.println("Spine visual map reset: old=" + mapId + " new=" + currentMap + " rigs=" + rigs.size());
        dispose();
        mapId = currentMap;
    }

    /**
     * Loading state for one binding. Inputs are resolved once, the atlas is polled from a
     * PreparedSpineAtlas until it is ready, and skeleton data is read last. The rig records the
     * generation it was created in and stops loading once that no longer matches.
     */
    static final class Rig {
        final SpineVisualConfig.Binding binding;
        final long generation = SpineAssets.sessionGeneration();
        TextureAtlas atlas;
        SkeletonData data;
        boolean failed;
        final PreparedSpineAtlas preparing = new PreparedSpineAtlas();
        FileHandle skeletonInput;
        boolean inputsSubmitted;

        Rig(SpineVisualConfig.Binding binding) {
            this.binding = binding;
            Utils.println("Spine visual rig created: id=" + binding.packageId + " kind=" + binding.kind
                    + " objectId=" + binding.objectId
                    + " mode=" + (binding.packageLatest ? "latest" : "pinned")
                    + " map=" + mapId);
        }

        /**
         * Returns true only once skeleton data is present. False means not ready yet or stale, and
         * callers simply try again on a later frame. A runtime failure releases the rig's
         * resources, marks it failed so every later call returns false at once, and rethrows.
         */
        boolean load() {
            if (generation != SpineAssets.sessionGeneration() || failed) {
                return false;
            }
            if (data != null) {
                return true;
            }
            try {
                FileHandle resolvedAtlas = null;
                if (!inputsSubmitted) {
                    String path = binding.path;
                    // The atlas path is the skeleton path with its extension replaced, e.g.
                    // "rigs/hero.skel" becomes "rigs/hero.atlas". A pinned binding passes its
                    // revision, while a latest binding passes null.
                    resolvedAtlas = SpineAssets.resolvePackage(binding.packageId,
                            binding.packageLatest ? null : binding.revision,
                            path.substring(0, path.lastIndexOf('.')) + ".atlas");
                    if (resolvedAtlas == null || generation != SpineAssets.sessionGeneration()) {
                        return false;
                    }
                    // The skeleton is looked up beside the resolved atlas by file name alone,
                    // dropping any directories in the binding path.
                    FileHandle skeletonHandle = resolvedAtlas
                            .sibling(path.substring(path.lastIndexOf('/') + 1));
                    if (!skeletonHandle.exists() || !resolvedAtlas.exists()) {
                        return false;
                    }
                    skeletonInput = skeletonHandle instanceof SpineMemoryFile
                            ? ((SpineMemoryFile) skeletonHandle).detach()
                            : skeletonHandle;
                    // Set only after both files exist, so a missing file leaves the rig to retry
                    // resolution on the next call.
                    inputsSubmitted = true;
                }
                // Generation is rechecked after each step, so a session change part way through
                // never yields data from the old session.
                if (generation != SpineAssets.sessionGeneration()) {
                    return false;
                }
                if (atlas == null) {
                    // When poll gives null, load returns false and polls again on the next call.
                    atlas = preparing.poll(resolvedAtlas);
                }
                if (atlas == null || generation != SpineAssets.sessionGeneration()) {
                    return false;
                }
                // Any format other than "json" is read as binary. The binding's scale is baked
                // into the loaded data, which is why relativeScale divides by the rig's own scale.
                // Slots that load the same rig through the same atlas share one SkeletonData.
                data = SharedSkeletonData.parse(atlas, skeletonInput, binding.scale, !"json".equals(binding.format));
                skeletonInput = null;
                if (generation != SpineAssets.sessionGeneration()) {
                    return false;
                }
                // Every mapped animation must exist. A missing one throws, and the catch below
                // turns that into a permanent failure for this rig.
                for (String animation : binding.animations.values()) {
                    if (data.findAnimation(animation) == null)
                        throw new IllegalArgumentException("Missing animation " + animation);
                }
                return true;
            } catch (RuntimeException e) {
                dispose();
                failed = true;
                throw e;
            }
        }

        /**
         * Also clears inputsSubmitted, so a disposed rig would resolve its inputs again from the
         * start.
         */
        void dispose() {
            preparing.dispose();
            if (atlas != null) {
                atlas.dispose();
            }
            atlas = null;
            data = null;
            skeletonInput = null;
            inputsSubmitted = false;
        }
    }

    /**
     * Tries the exact Binding object first. A summon binding also matches a current-generation rig
     * whose binding agrees on every compared field, so a re-sent summon reuses the loaded rig.
     * Scale, speed and offsets are not compared; relativeScale corrects for a scale difference.
     */
    static Rig findRig(Map<SpineVisualConfig.Binding, Rig> store, SpineVisualConfig.Binding binding) {
        Rig exact = store.get(binding);
        if (exact != null)
            return exact;
        if (binding == null || !"summon".equals(binding.kind)) {
            return null;
        }
        for (Rig candidate : store.values()) {
            SpineVisualConfig.Binding stored = candidate.binding;
            if (candidate.generation == SpineAssets.sessionGeneration()
                    && "summon".equals(stored.kind)
                    && stored.objectId == binding.objectId
                    && stored.assetId.equals(binding.assetId)
                    && stored.packageId.equals(binding.packageId)
                    && stored.packageLatest == binding.packageLatest
                    && stored.revision.equals(binding.revision)
                    && stored.path.equals(binding.path)
                    && stored.format.equals(binding.format)
                    && stored.spineVersion.equals(binding.spineVersion)
                    && stored.animations.equals(binding.animations)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Ratio of the requested scale to the scale the rig's data was loaded with. For example, a
     * binding at 0.5 on a rig loaded at 0.25 gives 2.
     */
    static float relativeScale(SpineVisualConfig.Binding binding, Rig rig) {
        return binding.scale / rig.binding.scale;
    }

    /** Returns the exact imported Spine duration, or -1 when the entry cannot render. */
    public static float duration(SpineVisualConfig.Binding binding, String key) {
        // Runs the same find, create and load sequence as drawing, without posing or rendering,
        // and returns -1 while the rig is still loading.
        discardStaleRigs();
        if (binding == null || !binding.animations.containsKey(key)) {
            return -1;
        }
        try {
            checkMap();
            Rig rig = findRig(rigs, binding);
            if (rig == null) {
                if (rigs.size() >= 128) {
                    return -1;
                }
                rig = new Rig(binding);
                rigs.put(binding, rig);
            }
            boolean loaded = rig.load();
            // A generation change seen during loading disposes the cache here, before the rig's
            // data is used.
            discardStaleRigs();
            if (!loaded || rig.generation != SpineAssets.sessionGeneration()) {
                return -1;
            }
            return rig.data.findAnimation(binding.animations.get(key)).getDuration();
        } catch (RuntimeException failure) {
            // Marking the rig failed stops further load attempts until the cache is next disposed.
            Rig rig = findRig(rigs, binding);
            if (rig != null) {
                rig.failed = true;
            }
            return -1;
        }
    }

    /**
     * One owner's skeleton, built from a rig's data. mountPose is created only the first time the
     * owner is drawn as a mount.
     */
    private static final class Instance {
        final Rig rig;
        final Skeleton skeleton;
        MountPoseTransition mountPose;

        Instance(Rig rig) {
            this.rig = rig;
            skeleton = new Skeleton(rig.data);
        }
    }

    public static boolean draw(Graphics g, Object owner, SpineVisualConfig.Binding binding,
                               String key, float seconds, boolean loop, float x, float y,
                               boolean flipped) {
        return draw(g, owner, binding, key, seconds, loop, x, y, flipped, null, null);
    }

    public static boolean draw(Graphics g, Object owner, SpineVisualConfig.Binding binding,
                               String key, float seconds, boolean loop, float x, float y,
                               boolean flipped, MountRiderSocket socket, Vector2 socketOut) {
        return drawInternal(g, owner, binding, key, seconds, loop, x, y, flipped, socket,
                socketOut, false);
    }

    static boolean drawMount(Graphics g, Object owner, SpineVisualConfig.Binding binding,
                             String key, float seconds, float x, float y, boolean flipped,
                             MountRiderSocket socket, Vector2 socketOut) {
        return drawInternal(g, owner, binding, key, seconds, true, x, y, flipped, socket,
                socketOut, true);
    }

    /**
     * Returns true only when the skeleton was rendered on this call. socketOut is preset to NaN,
     * so a caller can tell a missing socket sample from a real position whenever false is returned
     * or sampling fails.
     */
    private static boolean drawInternal(Graphics g, Object owner, SpineVisualConfig.Binding binding,
                                        String key, float seconds, boolean loop, float x, float y,
                                        boolean flipped, MountRiderSocket socket,
                                        Vector2 socketOut, boolean mount) {
        if (socketOut != null) {
            socketOut.set(Float.NaN, Float.NaN);
        }
        discardStaleRigs();
        if (binding == null || owner == null || !Float.isFinite(seconds)
                || !binding.animations.containsKey(key)) {
            return false;
        }
        try {
            checkMap();
            Rig rig = findRig(rigs, binding);
            if (rig == null) {
                // Once 128 rigs exist, new bindings are not drawn until a map or session change
                // resets the cache.
                if (rigs.size() >= 128) {
                    return false;
                }
                rig = new Rig(binding);
                rigs.put(binding, rig);
            }
            // The load step is timed with FrameProfiler under id 7. The finally block keeps begin
            // and end paired even when load throws.
            FrameProfiler.begin(FrameProfiler.VISUAL_LOAD);
            boolean loaded;
            try {
                loaded = rig.load();
            } finally {
                FrameProfiler.end(FrameProfiler.VISUAL_LOAD);
            }
            discardStaleRigs();
            if (!loaded || rig.generation != SpineAssets.sessionGeneration()) {
                return false;
            }

            Instance actor = actors.get(owner);
            // A new instance is needed when the owner has none, or when its skeleton was built
            // from a different rig, as after a reset.
            if (actor == null || actor.rig != rig) {
                actor = new Instance(rig);
                actors.put(owner, actor);
            }

            Skeleton skeleton = actor.skeleton;
            if (mount) {
                if (actor.mountPose == null)
                    actor.mountPose = new MountPoseTransition(rig.data);
                actor.mountPose.apply(skeleton, binding.animations.get(key), Math.max(0, seconds),
                        binding.speed, Canvas.renderFrame);
            } else {
                // Resetting to the setup pose first means only this animation decides the pose.
                // Time is seconds times speed, e.g. 1.5 s at speed 2 samples at 3.0, and loop
                // wraps it past the animation's duration.
                skeleton.setToSetupPose();
                rig.data.findAnimation(binding.animations.get(key)).apply(skeleton, 0,
                        Math.max(0, seconds) * binding.speed, loop, null, 1,
                        Animation.MixBlend.replace, Animation.MixDirection.in);
            }
            float zoom = DataCenter.gI().zoomLevel;
            float mobScale = "mob".equals(binding.kind) ? GroundMobSize.forActor(owner) : 1f;
            // Example: zoom 2, relative scale 1 and mob factor 1.5 give size 3. scaleY is always
            // negative, mirroring the skeleton vertically, and scaleX is also negated when
            // flipped.
            float size = zoom * relativeScale(binding, rig) * mobScale;
            skeleton.setScaleX(flipped ? -size : size);
            skeleton.setScaleY(-size);
            // Offsets and translation are added in unscaled units and the sum is multiplied by
            // zoom. For example, x 100, offsetX 10 and translateX 5 at zoom 2 place the skeleton
            // at 230.
            skeleton.setPosition((x + binding.offsetX * mobScale + g.translateX) * zoom,
                    (y + binding.offsetY * mobScale + g.translateY) * zoom);
            skeleton.getColor().a = Math.max(0, Math.min(1, g.alpha));
            // World transforms must be current before socket sampling and rendering read bone
            // positions.
            skeleton.updateWorldTransform();
            if (socket != null && socketOut != null
                    && !socket.sample(skeleton, rig.binding.scale, socketOut)) {
                socketOut.set(Float.NaN, Float.NaN);
            }

            if (batch == null) {
                batch = new TwoColorPolygonBatch();
                renderer = new SkeletonRenderer();
                renderer.setPremultipliedAlpha(false);
            }

            // Only one batch draws at a time. The shared batch is ended, and its matrices are
            // copied so both batches draw in the same space. It is restarted afterwards only if it
            // had been drawing and is not drawing again already.
            SpriteBatch sharedBatch = g.getSpriteBatch();
            boolean wasDrawing = sharedBatch.isDrawing();
            try {
                if (wasDrawing)
                    sharedBatch.end();
                batch.setProjectionMatrix(sharedBatch.getProjectionMatrix());
                batch.setTransformMatrix(sharedBatch.getTransformMatrix());
                batch.begin();
                renderer.draw(batch, skeleton);
            } finally {
                if (batch.isDrawing())
                    batch.end();
                if (wasDrawing && !sharedBatch.isDrawing())
                    sharedBatch.begin();
            }
            return true;
        } catch (RuntimeException e) {
            // A runtime failure while loading, posing or rendering marks the rig failed, so this
            // binding stops drawing until the next reset.
            Rig rig = findRig(rigs, binding);
            if (rig != null) {
                rig.failed = true;
            }
            Utils.println("Spine visual unavailable: " + binding.assetId + " "
                    + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Prefers any current rig whose inputs were submitted but whose data is not loaded yet, so
     * work already started finishes before a new rig begins. Otherwise it finds or creates the
     * binding's rig and returns it only if it still needs loading and has not failed.
     */
    static Rig selectPreloadRig(Map<SpineVisualConfig.Binding, Rig> store,
                                SpineVisualConfig.Binding binding,
                                long sessionGeneration) {
        for (Rig candidate : store.values()) {
            if (candidate.generation == sessionGeneration && candidate.inputsSubmitted
                    && candidate.data == null && !candidate.failed) {
                return candidate;
            }
        }
        if (binding == null)
            return null;

        Rig rig = findRig(store, binding);
        if (rig == null && store.size() < 128) {
            rig = new Rig(binding);
            store.put(binding, rig);
        }
        return rig != null && rig.generation == sessionGeneration
                && rig.data == null && !rig.failed ? rig : null;
    }

    /**
     * Advances loading of at most one rig per call. A later preload or draw picks the same rig up
     * again while its atlas is still being prepared.
     */
    public static void preload(SpineVisualConfig.Binding binding) {
        discardStaleRigs();
        Rig selected = null;
        try {
            checkMap();
            selected = selectPreloadRig(rigs, binding, generation);
            if (selected != null)
                selected.load();
        } catch (RuntimeException e) {
            // Only a rig that is still registered and from the current generation is marked failed
            // and logged.
            if (selected != null && selected.generation == SpineAssets.sessionGeneration()
                    && rigs.get(selected.binding) == selected) {
                selected.failed = true;
                Utils.println("Spine preload failed: " + selected.binding.assetId + " "
                        + e.getClass().getSimpleName());
            }
        } finally {
            // Runs even on failure, so a generation change seen during loading resets the cache
            // before the next call.
            discardStaleRigs();
        }
    }

    /**
     * Releases every rig, all owner instances and the batch. It then resets mapId to the sentinel
     * and adopts the current generation, so the next call rebuilds everything on demand.
     */
    public static void dispose() {
        actors.clear();
        for (Rig rig : rigs.values()) {
            rig.dispose();
        }
        rigs.clear();
        if (batch != null) {
            batch.dispose();
        }
        batch = null;
        renderer = null;
        mapId = Integer.MIN_VALUE;
        generation = SpineAssets.sessionGeneration();
    }
}
