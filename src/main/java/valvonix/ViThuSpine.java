/*
 * Draws a Spine-animated companion beast beside a character, loading each model's atlas and
 * skeleton a step at a time across frames so that no draw call blocks on parsing. draw() is the
 * per-frame entry point. It asks load() for the model's SkeletonData, which returns null until the
 * atlas is prepared, a background parse on one daemon thread has finished and the clips are
 * validated. Each character gets an Instance holding its own skeleton and animation state;
 * update() moves it toward the rider or a target, and attack() plays one-shot clips when packets
 * arrive. All caches are static and guarded by the class lock, and a new SpineAssets session
 * generation disposes everything before the next draw.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class ViThuSpine {
    /**
     * Weak keys let an Instance disappear once its Char is no longer referenced elsewhere; the map
     * is also cleared on every map change.
     */
    private static final Map<Char, Instance> instances = new WeakHashMap<Char, Instance>();
    private static final Map<Integer, TextureAtlas> atlases = new HashMap<Integer, TextureAtlas>();
    private static final Map<Integer, SkeletonData> rigs = new HashMap<Integer, SkeletonData>();
    /**
     * Models whose atlas is still being prepared; the skeleton handle waits here until the atlas
     * is ready and is then handed to the parse task.
     */
    private static final Map<Integer, PendingInput> preparing = new HashMap<Integer, PendingInput>();
    private static final class PendingInput { final PreparedSpineAtlas atlas = new PreparedSpineAtlas(); FileHandle skeleton; }
    /**
     * An entry lives from the moment the atlas is cached until the first load() call that finds
     * the task done.
     */
    private static final Map<Integer, FutureTask<SkeletonData>> parsing = new HashMap<Integer, FutureTask<SkeletonData>>();
    /**
     * One worker, so parses run one at a time off the render thread; as a daemon it does not keep
     * the process alive.
     */
    private static final ExecutorService RIG_WORKER = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "beast-rig-parse"); t.setDaemon(true); return t; });
    private static TwoColorPolygonBatch batch;
    private static SkeletonRenderer renderer;
    private static int mapId = -1;
    /**
     * Long.MIN_VALUE means nothing is loaded, so the first draw always runs dispose() and then
     * adopts the live generation.
     */
    private static long renderedGeneration = Long.MIN_VALUE;
    /**
     * Models that threw during loading or drawing are skipped until dispose() clears this set.
     */
    private static final Set<Integer> failed = new HashSet<Integer>();

    private ViThuSpine() {}

    /**
     * Any other model makes draw remove the character's Instance and return false.
     */
    private static boolean supported(int model) { return model == 118 || model == 122 || model == 123 || model == 124; }

    /**
     * Returns true only when the beast was rendered this call; false while the rig is still
     * loading, when the beast is inactive or unsupported, or after a failure.
     */
    public static synchronized boolean draw(Graphics graphics, Char character) {
        discardStaleRigs();
        // Inactive, unsupported or failed beasts lose their Instance, so a later reactivation
        // spawns fresh beside the rider.
        if (character.viThuState == null || !character.viThuState.active || !supported(character.viThuState.model) || graphics == null
                || (character.viThuState != null && failed.contains(character.viThuState.model))) { clearRider(character); return false; }
        // Dropping all instances on a map change rebuilds each beast next to its rider instead of
        // keeping a position from the old map.
        if (mapId != GameSrc.gI().mapID) { instances.clear(); mapId = GameSrc.gI().mapID; }
        try {
            SkeletonData rig = load(character.viThuState.model);
            // A null rig means loading is still in progress, so draw keeps returning false frame
            // after frame until the parse finishes.
            if (rig == null || renderedGeneration != SpineAssets.sessionGeneration()) return false;
            Instance instance = instances.get(character);
            // A Char reused for another entity, or one whose model changed, needs a new Instance
            // because the skeleton and walk clip are tied to the model.
            if (instance == null || instance.entityId != character.idEntity || instance.model != character.viThuState.model) {
                instance = new Instance(rig, character); instances.put(character, instance);
            }
            // Simulation runs at most once per Canvas.renderFrame, so drawing a character twice in
            // one frame does not advance its animation twice.
            boolean simulate = instance.poseFrame != Canvas.renderFrame;
            if (simulate) {
                long now = System.nanoTime();
                // Elapsed time is clamped to [0, 0.1] seconds: after a 2 s stall the pose advances
                // only 0.1 s instead of jumping.
                float delta = Math.min((now - instance.lastFrame) / 1_000_000_000f, 0.1f);
                instance.lastFrame = now; instance.update(character, Math.max(0f, delta)); instance.poseFrame = Canvas.renderFrame;
            }
            float zoom = DataCenter.gI().zoomLevel;
            // A negative X scale mirrors the beast when left is set; Y is always scaled by -zoom.
            float scaleX = instance.left ? -zoom : zoom;
            // With instance.x 50, graphics.translateX 10 and zoom 2, the skeleton is placed at x 120.
            float x = (instance.x + graphics.translateX) * zoom;
            float y = (instance.y + graphics.translateY) * zoom;
            // The world transform is recomputed only when the pose advanced or the scale or
            // position changed.
            if (simulate || instance.skeleton.getScaleX() != scaleX || instance.skeleton.getScaleY() != -zoom
                    || instance.skeleton.getX() != x || instance.skeleton.getY() != y) {
                instance.skeleton.setScaleX(scaleX); instance.skeleton.setScaleY(-zoom); instance.skeleton.setPosition(x, y); instance.skeleton.updateWorldTransform();
            }
            // Two libGDX batches cannot draw at once, so the game's SpriteBatch is ended first,
            // and the polygon batch adopts its matrices to draw in the same space.
            SpriteBatch sprite = graphics.getSpriteBatch(); boolean wasDrawing = sprite.isDrawing();
            try {
                if (wasDrawing) sprite.end(); batch.setProjectionMatrix(sprite.getProjectionMatrix()); batch.setTransformMatrix(sprite.getTransformMatrix());
                batch.begin(); renderer.draw(batch, instance.skeleton);
            } finally { if (batch.isDrawing()) batch.end(); if (wasDrawing && !sprite.isDrawing()) sprite.begin(); }
            return true;
        } catch (RuntimeException exception) {
            // A failure after a generation change is ignored instead of marking the model failed,
            // because the caches belonged to the old session.
            if (renderedGeneration != SpineAssets.sessionGeneration()) return false;
            // Any half-prepared atlas is released and the model goes into failed, so draw stops
            // retrying it until the next dispose().
            PendingInput pending = preparing.remove(character.viThuState.model);
            if (pending != null) { pending.skeleton = null; pending.atlas.dispose(); }
            failed.add(character.viThuState.model); Utils.println("ViThu Spine unavailable: " + exception); return false;
        }
    }

    /**
     * Advances one model's loading by a step per call and returns the rig only when it is
     * complete. It resolves files and starts atlas preparation, polls until the atlas exists,
     * starts the parse on RIG_WORKER, and finally collects, validates and caches the result. Each
     * step rechecks the generation and returns null after a reset, and the caller retries next
     * frame.
     */
    private static SkeletonData load(int model) {
        long generation = renderedGeneration;
        if (generation != SpineAssets.sessionGeneration()) return null;
        SkeletonData loaded = rigs.get(model);
        if (loaded != null) return loaded;
        TextureAtlas atlas = atlases.get(model);
        if (atlas == null) {
            PendingInput pending = preparing.get(model); FileHandle atlasFile = null;
            if (pending == null) {
                // A null resolve returns null, and the lookup is tried again on the next frame.
                atlasFile = SpineAssets.resolve("resource/spine/vithu/" + model + "/armatures_character_" + model, ".atlas");
                if (atlasFile == null) return null;
                if (generation != SpineAssets.sessionGeneration()) return null;
                // Model 118 uses a binary .skel file read by SkeletonBinary; the others use .json
                // read by SkeletonJson below.
                FileHandle skeletonFile = atlasFile.sibling("armatures_character_" + model + (model == 118 ? ".skel" : ".json"));
                pending = new PendingInput(); pending.skeleton = skeletonFile instanceof SpineMemoryFile
                        ? ((SpineMemoryFile)skeletonFile).detach() : skeletonFile; preparing.put(model, pending);
            }
            if (generation != SpineAssets.sessionGeneration()) return null;
            // Only the call that created the pending entry passes a non-null atlasFile; later
            // calls pass null, and a null result leaves the same entry to be polled again.
            atlas = pending.atlas.poll(atlasFile); if (atlas == null) return null;
            atlases.put(model, atlas); if (generation != SpineAssets.sessionGeneration()) return null; preparing.remove(model);
            // The skeleton handle moves into the task and is cleared from the pending record, so
            // only the task holds it.
            TextureAtlas finalAtlas = atlas; FileHandle skeletonInput = pending.skeleton; pending.skeleton = null;
            FutureTask<SkeletonData> task = new FutureTask<SkeletonData>(() -> {
                // Both readers scale the rig by 1/4: a bone at x 400 in the exported data sits at
                // x 100 before zoom.
                if (model == 118) { SkeletonBinary binary = new SkeletonBinary(finalAtlas); binary.setScale(1f / 4f); return binary.readSkeletonData(skeletonInput); }
                SkeletonJson json = new SkeletonJson(finalAtlas); json.setScale(1f / 4f); return json.readSkeletonData(skeletonInput);
            }); parsing.put(model, task); RIG_WORKER.execute(task); return null;
        }
        FutureTask<SkeletonData> task = parsing.get(model);
        // With no task, or one still running, the rig is not ready yet.
        if (task == null || !task.isDone()) return null;
        try {
            // get() cannot block because isDone() was checked; parse exceptions are wrapped so the
            // catch below treats them like validation failures.
            SkeletonData rig; try { rig = task.get(); } catch (Exception exception) { throw new RuntimeException("Beast rig parse failed", exception); }
            if (generation != SpineAssets.sessionGeneration()) return null; parsing.remove(model);
            String walk = model == 122 || model == 123 ? "run" : "walk", attack = model == 118 ? "skill_111800" : "atack", blast = model == 118 ? "skill_111801" : "bom";
            // Instance and attack() switch clips by name, so every required clip must exist; a
            // model 122 rig needs standby, run, atack and bom.
            for (String name : new String[]{"standby", walk, attack, blast}) if (rig.findAnimation(name) == null) throw new IllegalStateException("Missing beast animation: " + name);
            // The renderer and batch are created on the first successful rig and shared by all
            // models.
            if (renderer == null) { renderer = new SkeletonRenderer(); renderer.setPremultipliedAlpha(false); }
            if (batch == null) batch = new TwoColorPolygonBatch();
            atlases.put(model, atlas); if (generation != SpineAssets.sessionGeneration()) return null;
            rigs.put(model, rig); return rig;
        } catch (RuntimeException exception) { parsing.remove(model); atlases.remove(model); atlas.dispose(); throw exception; }
    }

    /**
     * Only beasts in mode 1 react. A basic attack is ignored while another action is still timing
     * down, but a skill always replaces it.
     */
    public static synchronized void attack(Char character, boolean skill) {
        if (renderedGeneration != SpineAssets.sessionGeneration()) return;
        Instance instance = instances.get(character);
        if (instance == null || character.viThuState == null || character.viThuState.mode != 1) return;
        if (!skill && instance.action > 0f) return;
        if (instance.model != character.viThuState.model) return;
        String name = instance.model == 118 ? (skill ? "skill_111801" : "skill_111800") : (skill ? "bom" : "atack");
        Animation animation = instance.skeleton.getData().findAnimation(name);
        if (animation == null) return;
        // Clips are capped at 0.8 s for attacks and 1.8 s for skills by speeding them up: a 2.4 s
        // skill gets time scale 2.4/1.8 ≈ 1.33 and ends after 1.8 s, which action then counts down
        // in update.
        float visibleDuration = Math.min(animation.getDuration(), skill ? 1.8f : 0.8f);
        // Resetting poseFrame forces the next draw to simulate even within the same render frame,
        // so the new clip shows at once.
        instance.poseFrame = Integer.MIN_VALUE;
        instance.action = visibleDuration;
        instance.state.setAnimation(0, name, false).setTimeScale(animation.getDuration() / visibleDuration);
        Utils.println("ViThu animation: " + name);
    }

    public static synchronized void clearRider(Char character) { instances.remove(character); }

    /**
     * Runs first in every draw; when the asset session generation has moved on, all rigs, atlases
     * and instances are dropped before anything is drawn with textures from the old session.
     */
    private static void discardStaleRigs() {
        long generation = SpineAssets.sessionGeneration();
        if (renderedGeneration == generation) return;
        dispose();
        renderedGeneration = generation;
    }

    public static synchronized void dispose() {
        instances.clear(); if (batch != null) batch.dispose(); for (PendingInput input : preparing.values()) { input.skeleton = null; input.atlas.dispose(); } preparing.clear();
        for (Map.Entry<Integer, TextureAtlas> entry : atlases.entrySet()) {
            TextureAtlas atlas = entry.getValue();
            FutureTask<SkeletonData> task = parsing.get(entry.getKey());
            // The parser may still be reading this atlas, so its disposal is queued behind the
            // parse on the single worker, which then posts it to the libGDX application thread.
            if (task != null && !task.isDone()) RIG_WORKER.execute(() -> Gdx.app.postRunnable(atlas::dispose));
            else atlas.dispose();
        }
        // Because renderedGeneration is reset, the next draw runs discardStaleRigs again and
        // adopts the current generation.
        parsing.clear(); batch = null; atlases.clear(); rigs.clear(); renderer = null; failed.clear(); mapId = -1; renderedGeneration = Long.MIN_VALUE;
    }

    /**
     * Holds one character's beast: its skeleton, its animation state and a position in world units
     * that trails the rider.
     */
    private static final class Instance {
        final int entityId; final int model; final String walkClip; final Skeleton skeleton; final AnimationState state;
        /**
         * action is the remaining seconds of a one-shot clip; poseFrame starts at MIN_VALUE so the
         * first draw always simulates.
         */
        float x, y, action; short lastX, lastY; boolean left, moving, following; int poseFrame = Integer.MIN_VALUE; long lastFrame = System.nanoTime();

        Instance(SkeletonData data, Char character) {
            entityId = character.idEntity; model = character.viThuState.model; walkClip = model == 122 || model == 123 ? "run" : "walk"; lastX = character.cx; lastY = character.cy; left = character.isFacingLeft();
            // The beast spawns 100 units to one side: x is cx + 100 when left is true and cx - 100
            // otherwise.
            x = character.cx + (left ? 100 : -100); y = character.cy; skeleton = new Skeleton(data); state = new AnimationState(new AnimationStateData(data)); state.setAnimation(0, "standby", true);
        }

        /**
         * Computes a goal position, moves toward it at limited speed, then picks the looping clip
         * unless a one-shot action is still playing.
         */
        void update(Char character, float elapsed) {
            boolean characterMoving = character.cx != lastX || character.cy != lastY; lastX = character.cx; lastY = character.cy; left = character.isFacingLeft();
            float targetX = character.cx, targetY = character.cy, distance = (float) Math.sqrt((targetX - x) * (targetX - x) + (targetY - y) * (targetY - y));
            // Following starts beyond 200 units and stops within 100; between those distances the
            // previous state holds, which keeps the beast from jittering at a single threshold.
            if (distance > 200f) following = true; if (distance <= 100f) following = false;
            // The goal stops 100 units short of the rider: at distance 300, follow is 200/300, so
            // the beast heads 200 units along and ends 100 away.
            float follow = following ? Math.max(0f, distance - 100f) / Math.max(1f, distance) : 0f;
            float nextX = x + (targetX - x) * follow, nextY = y + (targetY - y) * follow; boolean attacking = false;
            if (character.viThuState != null && character.viThuState.mode == 1) {
                // A viThuTarget of -2 or below encodes a player; -2 - target gives the value
                // passed to findChar, so -7 becomes 5.
                Char player = character.viThuTarget <= -2 ? GameSrc.gI().findChar(-2 - character.viThuTarget) : null;
                // Targets count only within 300 units of the rider (squared distance 90,000); the
                // products are computed in long so they cannot overflow int.
                if (player != null && player != character && player.hp > 0 && (long)(player.cx - character.cx) * (player.cx - character.cx)
                        + (long)(player.cy - character.cy) * (player.cy - character.cy) <= 90_000L) {
                    attacking = true; left = x > player.cx; distance = (float) Math.sqrt((player.cx - x) * (player.cx - x) + (player.cy - y) * (player.cy - y));
                    float close = Math.max(0f, distance - 80f) / Math.max(1f, distance);
                    // A moving beast keeps closing until 80 units, and a stationary one waits
                    // until the target is over 100 away; the goal always stops 80 units short.
                    if (distance > (moving ? 80f : 100f)) { nextX = x + (player.cx - x) * close; nextY = y + (player.cy - y) * close; } else { nextX = x; nextY = y; }
                }
                // With no player target, the first living mob whose idEntity matches viThuTarget,
                // whose status is not 4 and which lies within the same range is chased.
                if (!attacking) for (Iterator<?> iterator = GameSrc.gI().vMob.iterator(); iterator.hasNext();) {
                    Mob mob = (Mob) iterator.next();
                    if (mob.idEntity == character.viThuTarget && mob.hp > 0 && mob.status != 4 && (long)(mob.cx - character.cx) * (mob.cx - character.cx)
                            + (long)(mob.cy - character.cy) * (mob.cy - character.cy) <= 90_000L) {
                        attacking = true; left = x > mob.cx; distance = (float) Math.sqrt((mob.cx - x) * (mob.cx - x) + (mob.cy - y) * (mob.cy - y));
                        if (distance > (moving ? 80f : 100f)) { float close = Math.max(0f, distance - 80f) / Math.max(1f, distance); nextX = x + (mob.cx - x) * close; nextY = y + (mob.cy - y) * close; } else { nextX = x; nextY = y; }
                        break;
                    }
                }
            } else if (action > 0f) { action = 0f; moving = false; state.setAnimation(0, "standby", true); }
            float divergence = (float) Math.sqrt((nextX - x) * (nextX - x) + (nextY - y) * (nextY - y));
            // Speed is capped at 180 units per second: with 0.02 s elapsed and a 50-unit gap,
            // blend is 3.6/50 = 0.072, a step of 3.6 units, and smaller gaps close within that
            // frame.
            float blend = Math.min(1f, 180f * elapsed / Math.max(1f, divergence));
            // When not attacking, a goal more than 600 units away is reached at once instead of
            // gliding there.
            if (!attacking && divergence > 600f) { x = nextX; y = nextY; } else { x += (nextX - x) * blend; y += (nextY - y) * blend; }
            boolean nowMoving = divergence > 3f;
            // While a one-shot clip plays, changes in movement do not switch clips; when its timer
            // runs out, the looping clip matching the current movement is restored.
            if (action > 0f) { action -= elapsed; if (action <= 0f) { moving = nowMoving; state.setAnimation(0, nowMoving ? walkClip : "standby", true); } }
            else if (nowMoving != moving) { moving = nowMoving; state.setAnimation(0, nowMoving ? walkClip : "standby", true); }
            state.update(elapsed); state.apply(skeleton);
        }
    }
}
