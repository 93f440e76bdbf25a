/*
 * Runs a planner thread that, every two seconds, enqueues downloads for the current map, the
 * selected and quick-slot skills and the mobs on screen into a AssetDownloadQueues instance owned
 * by that run. Each job first checks isCurrent against its owner, so work from a stopped, replaced
 * or disconnected run does nothing. Results are stored in done as an expiry time: Long.MAX_VALUE
 * once an asset is stored, and short times for deferrals and failures, so a key is skipped until
 * its time passes. Jobs defer while demand was signalled in the last half second or requests are
 * pending.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Best-effort background prefetching of map, skill and mob assets. */
public final class AssetPrefetch {
    private static Thread planner;
    private static volatile AssetDownloadQueues queues;
    /**
     * nanoTime of the last demand call; idle requires more than 500 ms to have passed since then.
     */
    private static volatile long demandAt;
    /**
     * Maps a job or cache key to the wall-clock millisecond until which it counts as finished. It
     * is written from worker threads and read by the planner.
     */
    private static final Map<String, Long> done = new ConcurrentHashMap<String, Long>();

    private AssetPrefetch() {
    }
    public static void demand() {
        demandAt = System.nanoTime();
    }
    public static synchronized void start() {
        // Tears down the previous planner and queues first, so only one run can ever be current.
        // Clearing done stops old results from suppressing downloads in the new run.
        stop();
        done.clear();
        // With this system property set, queues stays null, so isCurrent is false for every owner
        // and nothing is planned.
        if (Boolean.getBoolean("privirio.vps.lowMemory")) return;
        queues = new AssetDownloadQueues(2);
        // Captured in a local so the planner compares against its own instance rather than
        // whatever the static field holds later.
        AssetDownloadQueues current = queues;
        planner = new Thread(() -> plan(current), "prefetch-planner");
        planner.setDaemon(true);
        planner.start();
    }
    public static synchronized void stop() {
        if (planner != null) planner.interrupt();
        AssetDownloadQueues old = queues;
        queues = null;
        if (old != null) old.close();
    }
    private static boolean isCurrent(AssetDownloadQueues owner) {
        // Fails for a replaced or stopped run, after a disconnect, or once the calling thread has
        // been interrupted.
        return queues == owner && Session.gI().isConnected() && !Thread.currentThread().isInterrupted();
    }
    /**
     * Synchronized with start and stop, so a result from an old run cannot be written after start
     * has cleared done.
     */
    private static synchronized void complete(AssetDownloadQueues owner, String key, long until) {
        if (isCurrent(owner)) done.put(key, until); }
    private static boolean idle() {
        return Session.gI().isConnected()
                && System.nanoTime() - demandAt > 500_000_000L
                && PendingRequests.outgoing.isEmpty()
                && PendingRequests.incoming.isEmpty();
    }

    /**
     * For example, an until of now + 2000 makes the key eligible again after 2 s.
     */
    private static boolean finished(String key) {
        Long until = done.get(key);
        return until != null && System.currentTimeMillis() < until;
    }
    private static void image(final AssetDownloadQueues owner, final AssetDownloadQueues.Group group, final String url, final String cacheKey, boolean urgent) {
        // Only urgent requests are enqueued; non-urgent ones are ignored.
        if (!urgent || !isCurrent(owner)) return;
        // A retry mark is honoured until it passes; a stored mark is not enough on its own: if
        // the cached entry is gone, the image is fetched again.
        if (finished(cacheKey) && (!Long.valueOf(Long.MAX_VALUE).equals(done.get(cacheKey)) || Binary.read(cacheKey) != null)) return;
        owner.enqueue(group, cacheKey, urgent, () -> {
            if (!isCurrent(owner)) return;
            // While the game is busy, the download is deferred and retried about 2 s later.
            if (!idle()) {
                complete(owner, cacheKey, System.currentTimeMillis() + 2_000L);
                return;
            }
            if (Binary.read(cacheKey) != null) {
                complete(owner, cacheKey, Long.MAX_VALUE);
                return;
            }
            byte[] raw = HttpsImageAssets.fetch(url);
            // A failed fetch, or an owner that was replaced during the download, is retried after
            // 30 s.
            if (raw == null || !isCurrent(owner)) {
                complete(owner, cacheKey, System.currentTimeMillis() + 30_000L);
                return;
            }
            Binary.write(cacheKey, Utils.encode(raw.clone()));
            complete(owner, cacheKey, Long.MAX_VALUE);
        });
    }
    private static void skill(final AssetDownloadQueues owner, final String skillKey, final String expectedRevision, boolean urgent) {
        if (!isCurrent(owner)) return;
        // The revision is part of the key, so each revision of a skill is tracked separately; for
        // example "a:3" and "a:4" are distinct keys.
        final String jobKey = expectedRevision == null ? skillKey : skillKey + ":" + expectedRevision;
        if (expectedRevision != null) {
            // Drops results recorded for other revisions of the same skill. ConcurrentHashMap lets
            // the loop remove entries while iterating.
            for (String old : done.keySet()) {
                if (old.startsWith(skillKey + ":") && !old.equals(jobKey)) done.remove(old);
            }
        }
        if (finished(jobKey)) return;
        owner.enqueue(AssetDownloadQueues.Group.VFX, jobKey, urgent, () -> {
            if (!isCurrent(owner)) return;
            JsonValue latest = SkillFrameSpine.prefetchIndex();
            // If the latest index names a different revision, the job ends without recording
            // anything, so the same key can be enqueued again on a later pass.
            if (expectedRevision != null && latest != null) {
                JsonValue entry = latest.get("packages").get(skillKey);
                if (entry == null || !expectedRevision.equals(entry.getString("revision"))) return;
            }
            if (!idle()) {
                complete(owner, jobKey, System.currentTimeMillis() + 2_000L);
                return;
            }
            // A successful prefetch is kept for good; a failed one is retried after 5 s.
            if (SpineAssets.prefetchSkill(skillKey, expectedRevision)) {
                complete(owner, jobKey, Long.MAX_VALUE);
            } else {
                complete(owner, jobKey, System.currentTimeMillis() + 5_000L);
            }
        });
    }
    private static void effect(AssetDownloadQueues owner, final JsonValue frames, final int effectId) {
        final DataCenter data = DataCenter.gI();
        // Effect id 0, negative ids, out-of-range ids and empty slots are skipped, and so are
        // parts that are missing or out of range.
        if (data.effects == null || effectId <= 0 || effectId >= data.effects.length || data.effects[effectId] == null) return;
        for (PriviRio_EffectLayer group : data.effects[effectId].layers) {
            if (data.effectParts == null || group.partId < 0 || group.partId >= data.effectParts.length || data.effectParts[group.partId] == null) continue;
            for (PriviRio_PartFrame entry : data.effectParts[group.partId].frames) {
                frame(owner, frames, entry.imageId);
            }
        }
    }
    private static void frame(AssetDownloadQueues owner, final JsonValue frames, final int frameId) {
        // bindings maps a frame id, written as a string, to a skill package key; frames with no
        // binding are skipped.
        String skillKey = frames.get("bindings").getString(Integer.toString(frameId), null);
        if (skillKey != null) {
            JsonValue entry = frames.get("packages").get(skillKey);
            String revision = entry.getString("revision");
            skill(owner, skillKey, revision, true);
        }
    }
    /**
     * Keeps one skill per idTemplate, with the selected skill first and then the quick slots in
     * order. For example, selected 5 with slots [3, 5, null, 7] gives [5, 3, 7]; two null inputs
     * give an empty array.
     */
    static Skill[] selectedFirst(Skill selected, Skill[] quickSlots) {
        LinkedHashMap<Object, Skill> ordered = new LinkedHashMap<Object, Skill>();
        if (selected != null) ordered.put(selected.idTemplate, selected);
        if (quickSlots != null) for (Skill skill : quickSlots) {
            if (skill != null && !ordered.containsKey(skill.idTemplate)) {
                ordered.put(skill.idTemplate, skill);
            }
        }
        return ordered.values().toArray(new Skill[ordered.size()]);
    }
    private static void priorities(AssetDownloadQueues owner, JsonValue local) {
        JsonValue frames = SkillFrameSpine.prefetchIndex();
        // The remote index is preferred, and the bundled index parsed by plan is the fallback.
        if (frames == null) frames = local;
        // Map images are queued only when the map is not handled by RemoteMapRuntime.
        if (!RemoteMapRuntime.active(GameSrc.gI().mapID)) {
            image(owner, AssetDownloadQueues.Group.MAP, "map/" + GameSrc.gI().mapID + ".png", "mapsmall_" + GameSrc.gI().mapID, true);
            image(owner, AssetDownloadQueues.Group.MAP, "mapscale/" + GameSrc.gI().mapID + ".png", "mapscale_" + GameSrc.gI().mapID, true);
        }
        DataCenter data = DataCenter.gI();
        Skill[] skills = selectedFirst(Char.gI().selectedSkill, GameSrc.gI().quickSlots);
        if (skills != null) {
            for (Skill skill : skills) {
                if (skill == null) continue;
                // Checks both rig variants, 0 and 1, of each skill.
                for (int projectile = 0; projectile < 2; projectile++) {
                    SpineRigs.Rig rig = SpineRigs.rig(skill.idTemplate, projectile);
                    if (rig != null) {
                        // The key comes from the first path segment of the rig path; for example,
                        // a path "fire/rig.json" gives "skill70_fire".
                        String key = "skill70_" + rig.path.substring(0, rig.path.indexOf('/'));
                        skill(owner, key, null, true);
                    }
                }
                // Skill motions are looked up by the template's base id, boxed as a Short.
                PriviRio_SkillMotion entry = data.skillMotions == null ? null : data.skillMotions.get(Short.valueOf(Skill70Registry.baseId(skill.idTemplate)));
                if (entry == null) continue;
                effect(owner, frames, entry.effectId);
                if (entry.steps == null) continue;
                for (PriviRio_MotionStep[] actions : entry.steps) {
                    for (PriviRio_MotionStep action : actions) {
                        effect(owner, frames, action.effectId);
                        // The projectile id must be positive and within the array, with a non-null
                        // entry that has frame ids.
                        if (data.projectiles == null || action.projectileId <= 0 || action.projectileId >= data.projectiles.length || data.projectiles[action.projectileId] == null || data.projectiles[action.projectileId].frames == null) continue;
                        for (short frameId : data.projectiles[action.projectileId].frames) frame(owner, frames, frameId);
                    }
                }
            }
        }

        // Only Mob entries are used, and each icon id becomes a char_icon_ cache key.
        Object[] mobs = GameSrc.gI().vMob.toArray();
        for (Object object : mobs) {
            if (!(object instanceof Mob)) continue;
            MobTemplate template = ((Mob) object).getMobTemplate();
            if (template.iconSets == null) continue;
            for (MobIconSet icons : template.iconSets) {
                if (icons == null || icons.icons == null) continue;
                for (IconRef icon : icons.icons) {
                    image(owner, AssetDownloadQueues.Group.MOB, "iconChar/" + icon.id + ".png", "char_icon_" + icon.id, true);
                }
            }
        }

    }
    private static void plan(AssetDownloadQueues owner) {
        try {
            // The bundled index is parsed once per run and reused on every pass.
            JsonValue frames = new JsonReader().parse(Gdx.files.internal("skill-frames-paged.json"));
            while (isCurrent(owner)) {
                try {
                    // A runtime exception only ends the current pass; the next pass, two seconds
                    // later, tries again.
                    priorities(owner, frames);
                } catch (RuntimeException planningRace) {
                }
                Thread.sleep(2_000);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception planningFailure) {
            Utils.println("Prefetch planner: " + planningFailure.getClass().getSimpleName());
        }
    }
}
