/*
 * Plays Spine animations for level-70 and related skill effects over the game view. cast,
 * bossAttack and hit queue Fx entries into one shared list, capped at 24. Each draw frame drops
 * entries from an old asset session or map and expires entries older than 5 seconds. Rigs are
 * loaded step by step across frames, and each entry is rendered through a private
 * TwoColorPolygonBatch. All state is static and guarded by the class lock. When SpineAssets
 * reports a new session generation, every atlas, batch and pending load is released so it can be
 * rebuilt. Skill 50 runs a launch → flight → hit sequence that swaps its rig.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public final class Skill70SpineFx {
    /**
     * Live effects in insertion order. When 24 are queued, the oldest is dropped before a new one
     * is added.
     */
    private static final ArrayList<Fx> effects = new ArrayList<Fx>();
    /**
     * Rigs whose atlas or data this class filled in or marked failed. disposeResources walks this
     * list to release the rigs and clear their failed flags.
     */
    private static final ArrayList<SpineRigs.Rig> loaded = new ArrayList<SpineRigs.Rig>();
    /**
     * Keyed by rig identity. An entry lives from the first load attempt until its atlas is ready
     * or nothing queued needs it.
     */
    private static final IdentityHashMap<SpineRigs.Rig, PendingRig> preparing =
            new IdentityHashMap<SpineRigs.Rig, PendingRig>();
    private static TwoColorPolygonBatch batch;
    private static SkeletonRenderer renderer;
    /**
     * -1 until the first effect or draw. Any mismatch with the current mapID clears all effects.
     */
    private static int map = -1;
    /**
     * The session that the cached batch, atlases and effects belong to. It is compared against
     * SpineAssets.sessionGeneration throughout the class.
     */
    private static long generation = SpineAssets.sessionGeneration();

    /** Atlas and skeleton file held while a rig is prepared over several frames. */
    private static final class PendingRig {
        final PreparedSpineAtlas atlas = new PreparedSpineAtlas();
        FileHandle skeleton;
    }

    private Skill70SpineFx() {}

    /**
     * A SpineMemoryFile is replaced by the result of detach() before being held for a later frame;
     * other handles are returned as they are.
     */
    private static FileHandle detached(FileHandle handle) {
        return handle instanceof SpineMemoryFile ? ((SpineMemoryFile) handle).detach() : handle;
    }

    private static void discardStaleEffects(long currentGeneration) {
        Iterator<Fx> iterator = effects.iterator();
        while (iterator.hasNext()) if (iterator.next().session != currentGeneration) iterator.remove();
    }

    /**
     * Only acts when the generation has changed. It frees resources before dropping the effects of
     * other sessions, then adopts the new generation.
     */
    private static void discardStaleSession() {
        long current = SpineAssets.sessionGeneration();
        if (generation == current) return;
        disposeResources();
        discardStaleEffects(current);
        generation = current;
    }

    /**
     * A pending load survives only while some queued effect still points at its rig. Otherwise its
     * partial atlas is disposed and the entry is removed.
     */
    private static void pruneUnusedPreparations() {
        Iterator<Map.Entry<SpineRigs.Rig, PendingRig>> iterator =
                preparing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SpineRigs.Rig, PendingRig> candidate = iterator.next();
            boolean queued = false;
            for (Fx fx : effects) if (fx.rig == candidate.getKey()) {
                queued = true;
                break;
            }
            if (!queued) {
                PendingRig abandoned = candidate.getValue();
                abandoned.skeleton = null;
                abandoned.atlas.dispose();
                iterator.remove();
            }
        }
    }

    private static void expireEffects(long now) {
        Iterator<Fx> iterator = effects.iterator();
        while (iterator.hasNext()) {
            Fx effect = iterator.next();
            // 5_000_000_000 ns is the 5-second lifetime. Effects whose rig has failed are removed
            // at once.
            if (effect.rig.failed || now - effect.created > 5_000_000_000L) iterator.remove();
        }
        pruneUnusedPreparations();
    }

    /**
     * The private batch is ended before disposal if it is mid-draw. Rigs are reset to failed =
     * false so they are retried in the next session.
     */
    private static void disposeResources() {
        for (PendingRig pending : preparing.values()) {
            pending.skeleton = null;
            pending.atlas.dispose();
        }
        preparing.clear();
        if (batch != null) {
            if (batch.isDrawing()) batch.end();
            batch.dispose();
            batch = null;
        }
        renderer = null;
        for (int i = 0; i < loaded.size(); i++) {
            SpineRigs.Rig rig = loaded.get(i);
            if (rig.atlas != null) rig.atlas.dispose();
            rig.atlas = null;
            rig.data = null;
            rig.failed = false;
        }
        loaded.clear();
    }

    public static synchronized void cast(Char source, Entity target, int skill) {
        long current = SpineAssets.sessionGeneration();
        // Stale effects are dropped here, but generation itself is only advanced by draw or
        // dispose.
        if (generation != current) discardStaleEffects(current);
        SpineRigs.Rig rig = SpineRigs.rig(skill, SpineRigs.EVENT_CAST);
        // A failed flag blocks the cast only within the current session. A flag from an older
        // session will be cleared by disposeResources.
        if (source == null || rig == null || (rig.failed && generation == current)) return;
        short map = GameSrc.gI().mapID;
        if (Skill70SpineFx.map != map) {
            effects.clear();
            Skill70SpineFx.map = map;
        }
        if (effects.size() >= 24) effects.remove(0);
        // Anchors on the target only when the rig asks for it and a target exists. dir == 3 (facing left) mirrors
        // the effect horizontally.
        Entity anchor = rig.anchorTarget && target != null ? target : source;
        Fx fx = new Fx(anchor, rig, skill, source.dir == 3, current);
        // Skill 50 with a target starts in the launch phase. draw later turns it into a
        // projectile.
        if (skill == MocLongRegistry.TEMPLATE_ID && target != null) {
            fx.target = target;
            fx.launching = true;
        }
        effects.add(fx);
        if (skill == MocLongRegistry.TEMPLATE_ID) Utils.println(
                "[MocLongFx] cast travel=" + fx.travel + " rig=" + rig.path);
    }

    /** Spawns a boss skill's cast effect, or its impact effect when no cast rig exists. */
    public static synchronized void bossAttack(Char boss, Entity target, int skill) {
        if (boss == null || target == null) return;
        long current = SpineAssets.sessionGeneration();
        if (generation != current) discardStaleEffects(current);
        // If a cast rig exists, cast handles the effect entirely. Otherwise the impact rig
        // (variant 1) plays on the target, mirrored by the boss's facing.
        if (SpineRigs.rig(skill, SpineRigs.EVENT_CAST) != null) {
            cast(boss, target, skill);
            return;
        }
        SpineRigs.Rig impact = SpineRigs.rig(skill, SpineRigs.EVENT_HIT);
        if (impact == null || (impact.failed && generation == current)) return;
        short map = GameSrc.gI().mapID;
        if (Skill70SpineFx.map != map) {
            effects.clear();
            Skill70SpineFx.map = map;
        }
        if (effects.size() >= 24) effects.remove(0);
        effects.add(new Fx(target, impact, skill, boss.dir == 3, current));
    }

    public static synchronized void hit(Mob mob, int skill) {
        // Skill 50 plays its impact from the cast projectile.
        if (skill == MocLongRegistry.TEMPLATE_ID) return;
        long current = SpineAssets.sessionGeneration();
        if (generation != current) discardStaleEffects(current);
        SpineRigs.Rig rig = SpineRigs.rig(skill, SpineRigs.EVENT_HIT);
        if (mob == null || rig == null || (rig.failed && generation == current)) return;
        short map = GameSrc.gI().mapID;
        if (Skill70SpineFx.map != map) {
            effects.clear();
            Skill70SpineFx.map = map;
        }
        if (effects.size() >= 24) effects.remove(0);
        // Impact effects on mobs are never mirrored.
        effects.add(new Fx(mob, rig, skill, false, current));
    }

    /**
     * Returns true only when rig.data is ready. false means "try again next frame", or that the
     * session changed. Preparation happens in two stages: the atlas is polled until it finishes,
     * then the skeleton is read. The session is re-checked after each step, so results from an
     * older session are not stored.
     */
    private static boolean load(SpineRigs.Rig rig) {
        if (generation != SpineAssets.sessionGeneration()) return false;
        if (rig.data != null) return true;
        try {
            PendingRig pending = preparing.get(rig);
            boolean startedAtlas = rig.atlas == null;
            FileHandle atlas = null;
            FileHandle skeletonHandle;
            if (startedAtlas) {
                if (pending == null) {
                    // The skeleton file sits beside the atlas, named after the last path segment.
                    // A path ending in "/fx" loads "fx.skel" or "fx.json" depending on rig.binary.
                    atlas = SpineAssets.resolve("resource/spine/skill70/" + rig.path, ".atlas");
                    if (atlas == null || generation != SpineAssets.sessionGeneration()) return false;
                    skeletonHandle = detached(atlas.sibling(rig.path.substring(
                            rig.path.lastIndexOf('/') + 1) + (rig.binary ? ".skel" : ".json")));
                    if (generation != SpineAssets.sessionGeneration()) return false;
                    pending = new PendingRig();
                    pending.skeleton = skeletonHandle;
                    preparing.put(rig, pending);
                }
                if (generation != SpineAssets.sessionGeneration()) return false;
                // The atlas handle is passed only on the first poll; later frames pass null and
                // continue the same preparation. A null result means it is not finished yet.
                rig.atlas = pending.atlas.poll(atlas);
                if (rig.atlas == null) return false;
                if (!loaded.contains(rig)) loaded.add(rig);
                if (generation != SpineAssets.sessionGeneration()) return false;
            }
            skeletonHandle = pending == null ? null : pending.skeleton;
            // The pending entry is dropped once the atlas is done, so pruning and disposal no
            // longer touch it.
            if (pending != null) {
                pending.skeleton = null;
                preparing.remove(rig);
            }
            if (!loaded.contains(rig)) loaded.add(rig);
            if (generation != SpineAssets.sessionGeneration()) return false;
            SkeletonData data;
            if (rig.binary) {
                SkeletonBinary reader = new SkeletonBinary(rig.atlas);
                reader.setScale(rig.scale);
                data = reader.readSkeletonData(skeletonHandle);
            } else {
                SkeletonJson reader = new SkeletonJson(rig.atlas);
                reader.setScale(rig.scale);
                data = reader.readSkeletonData(skeletonHandle);
            }
            if (generation != SpineAssets.sessionGeneration()) return false;
            // A skeleton that lacks the rig's animation is treated as a load failure.
            if (data.findAnimation(rig.anim) == null) throw new IllegalStateException(
                    "Missing " + rig.anim);
            rig.data = data;
            if (rig.path.startsWith("moc_long")) Utils.println("[MocLongFx] loaded " + rig.path);
            return true;
        } catch (RuntimeException e) {
            // Releases any partial atlas and pending state before rethrowing. draw then marks the
            // rig failed.
            PendingRig pending = preparing.remove(rig);
            if (pending != null) {
                pending.skeleton = null;
                pending.atlas.dispose();
            }
            if (rig.atlas != null) {
                rig.atlas.dispose();
                rig.atlas = null;
            }
            rig.data = null;
            // The caller marks the rig failed.
            throw e;
        }
    }

    /**
     * Runs once per frame in this order: session check, map check, expiry, then rendering. The
     * caller's SpriteBatch is ended while the private batch draws with the caller's matrices, and
     * the finally block restores it.
     */
    public static synchronized void draw(Graphics g) {
        discardStaleSession();
        if (map != GameSrc.gI().mapID) {
            effects.clear();
            map = GameSrc.gI().mapID;
        }
        expireEffects(System.nanoTime());
        if (effects.isEmpty()) return;
        SpriteBatch spriteBatch = g.getSpriteBatch();
        boolean sharedWasDrawing = spriteBatch.isDrawing();
        try {
            if (batch == null) {
                batch = new TwoColorPolygonBatch();
                renderer = new SkeletonRenderer();
                renderer.setPremultipliedAlpha(false);
            }
            // Spine effects draw with their own batch.
            if (sharedWasDrawing) spriteBatch.end();
            batch.setProjectionMatrix(spriteBatch.getProjectionMatrix());
            batch.setTransformMatrix(spriteBatch.getTransformMatrix());
            batch.begin();
            // Capping the frame time at 0.1 s stops a stall from skipping animation or jumping
            // projectiles.
            float dt = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
            float zoom = DataCenter.gI().zoomLevel;
            Iterator<Fx> iterator = effects.iterator();
            while (iterator.hasNext()) {
                // The session can change mid-loop. Returning early still runs the finally block,
                // so both batches are restored.
                if (generation != SpineAssets.sessionGeneration()) {
                    discardStaleSession();
                    return;
                }
                Fx fx = iterator.next();
                if (fx.rig.failed || System.nanoTime() - fx.created > 5_000_000_000L) {
                    iterator.remove();
                    continue;
                }
                try {
                    // Skill 50 waits until MocLongVfx.poll yields a config. Until then it is
                    // skipped and only the 5-second limit removes it.
                    if (fx.template == MocLongRegistry.TEMPLATE_ID && fx.config == null) {
                        fx.config = MocLongVfx.poll();
                        if (fx.config == null) continue;
                    }
                    if (!load(fx.rig)) {
                        if (generation != SpineAssets.sessionGeneration()) {
                            discardStaleSession();
                            return;
                        }
                        continue;
                    }
                    if (generation != SpineAssets.sessionGeneration()) {
                        discardStaleSession();
                        return;
                    }
                    // The skeleton is built lazily on the first drawable frame, and again after
                    // each rig swap. The animation is chosen by phase, and it loops only while
                    // travelling.
                    if (fx.skeleton == null) {
                        fx.skeleton = new Skeleton(fx.rig.data);
                        fx.state = new AnimationState(new AnimationStateData(fx.rig.data));
                        fx.state.setAnimation(0, fx.config == null ? fx.rig.anim
                                : (fx.launching ? fx.config.launch
                                : (fx.arrived ? fx.config.hit : fx.config.flight)),
                                fx.travel);
                        if (PvpSkillRegistry.isPvpOnly(fx.template)) Utils.println(
                                "[PvpFx] playing=" + fx.rig.anim
                                        + " scale=" + fx.rig.scale
                                        + " at=" + fx.x + "," + fx.y);
                    }
                    // Scale depends on the phase; effects without a config use 1.
                    float vfxScale = fx.config == null ? 1f
                            : (fx.launching ? fx.config.launchScale
                            : (fx.arrived ? fx.config.hitScale : fx.config.flightScale));
                    fx.state.update(dt * SpineTuning.skill70Speed);
                    fx.state.apply(fx.skeleton);
                    fx.skeleton.setScaleX((fx.mirror ? -zoom * vfxScale : zoom * vfxScale));
                    // The negative Y scale flips the skeleton vertically for screen coordinates. X
                    // is also negated when the effect is mirrored.
                    fx.skeleton.setScaleY(-zoom * vfxScale);
                    // Fixed impacts stay at the position captured when the effect was created.
                    // Others follow the anchor's current render position plus the tuning offset.
                    boolean fixedImpact = DynamicSkillCatalog.fixedImpact(
                            fx.template, PvpSkillRegistry.isPvpOnly(fx.template));
                    float dx = fixedImpact ? 0f : SpineTuning.skill70OffsetX;
                    float dy = fx.template == 49 ? -20f : 0f;
                    if (fx.template == 46 || fx.template == 48) dx += 10f;
                    fx.skeleton.setPosition(
                            ((fixedImpact ? fx.x : ThanLongMount.renderX(fx.anchor)) + dx + g.translateX) * zoom,
                            ((fixedImpact ? fx.y : ThanLongMount.renderY(fx.anchor)) + dy + g.translateY) * zoom);
                    // When the launch clip ends with flight disabled, the effect jumps to the hit
                    // rig 20 px above the target. The skeleton is cleared so the next frame
                    // rebuilds it. Otherwise a looping flight starts 20 px above the anchor.
                    if (fx.launching && fx.state.getCurrent(0).isComplete()) {
                        fx.launching = false;
                        if (!fx.config.flightEnabled) {
                            fx.rig = SpineRigs.rig(MocLongRegistry.TEMPLATE_ID, SpineRigs.EVENT_HIT);
                            fx.px = ThanLongMount.renderX(fx.target);
                            fx.py = ThanLongMount.renderY(fx.target) - 20;
                            fx.arrived = true;
                            fx.skeleton = null;
                            fx.state = null;
                            continue;
                        }
                        fx.travel = true;
                        fx.px = ThanLongMount.renderX(fx.anchor);
                        fx.py = ThanLongMount.renderY(fx.anchor) - 20;
                        fx.state.setAnimation(0, fx.config.flight, true);
                    }
                    // Moves speed*dt px toward a point 20 px above the target. With speed 300 and
                    // dt 0.1 the step is 30: at distance 50 the effect moves 30, then at 20 ≤ 30
                    // it arrives and swaps to the hit rig.
                    if (fx.travel) {
                        float tx = ThanLongMount.renderX(fx.target);
                        float ty = ThanLongMount.renderY(fx.target) - 20;
                        float vx = tx - fx.px;
                        float vy = ty - fx.py;
                        float distance = (float) Math.sqrt(vx * vx + vy * vy);
                        float step = fx.config.speed * dt;
                        if (distance <= step) {
                            fx.travel = false;
                            fx.rig = SpineRigs.rig(MocLongRegistry.TEMPLATE_ID, SpineRigs.EVENT_HIT);
                            fx.skeleton = null;
                            fx.state = null;
                            fx.px = tx;
                            fx.py = ty;
                            fx.arrived = true;
                            continue;
                        }
                        fx.px += vx / distance * step;
                        fx.py += vy / distance * step;
                        fx.skeleton.setScaleX(zoom * vfxScale);
                        fx.skeleton.setScaleY(-zoom * vfxScale);
                        // The angle is negated to match the flipped Y scale, so the projectile
                        // faces its heading.
                        fx.skeleton.getRootBone().setRotation(-(float) Math.toDegrees(
                                Math.atan2(vy, vx)));
                        fx.skeleton.setPosition((fx.px + g.translateX) * zoom, (fx.py + g.translateY) * zoom);
                    } else if (fx.arrived) {
                        fx.skeleton.setPosition((fx.px + g.translateX) * zoom, (fx.py + g.translateY) * zoom);
                    }
                    fx.skeleton.updateWorldTransform();
                    renderer.draw(batch, fx.skeleton);
                    // Launch and flight phases are never removed here; their transitions above
                    // handle them.
                    if (!fx.launching && !fx.travel && fx.state.getCurrent(0).isComplete()) iterator.remove();
                } catch (RuntimeException e) {
                    if (generation != SpineAssets.sessionGeneration()) {
                        discardStaleSession();
                        return;
                    }
                    // Marking the rig failed stops new effects from using it this session. Adding
                    // it to loaded ensures disposeResources clears the flag later.
                    fx.rig.failed = true;
                    if (!loaded.contains(fx.rig)) loaded.add(fx.rig);
                    iterator.remove();
                    Utils.println("Skill70 Spine " + fx.template + ": " + e);
                }
            }
        } finally {
            pruneUnusedPreparations();
            if (batch != null && batch.isDrawing()) batch.end();
            if (sharedWasDrawing && !spriteBatch.isDrawing()) spriteBatch.begin();
        }
    }

    /**
     * Clears all state and adopts the current session, so the next draw does not repeat the
     * cleanup.
     */
    public static synchronized void dispose() {
        effects.clear();
        map = -1;
        disposeResources();
        generation = SpineAssets.sessionGeneration();
    }

    /**
     * One queued effect. x and y record the anchor's render position at creation. px and py track
     * the projectile, starting 20 px above the anchor.
     */
    private static final class Fx {
        MocLongVfx config;
        final Entity anchor;
        Entity target;
        boolean launching;
        boolean travel;
        boolean arrived;
        float px;
        float py;
        SpineRigs.Rig rig;
        final int template;
        final long created = System.nanoTime();
        /**
         * The session generation at creation, checked by discardStaleEffects.
         */
        final long session;
        Skeleton skeleton;
        AnimationState state;
        final int x;
        final int y;

        Fx(Entity anchor, SpineRigs.Rig rig, int template, boolean mirror, long session) {
            this.anchor = anchor;
            this.rig = rig;
            this.template = template;
            this.mirror = mirror;
            this.session = session;
            x = ThanLongMount.renderX(anchor);
            y = ThanLongMount.renderY(anchor);
            px = x;
            py = y - 20;
        }
        final boolean mirror;
    }
}
