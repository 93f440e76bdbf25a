/*
 * Parses a Spine skeleton from a rig file on a shared daemon thread, so callers can poll every
 * frame without blocking. The first poll with a non-null rig queues the parse. Later polls return
 * null until it finishes, then return the same SkeletonData each time and log queue, parse and
 * poll-latency timings once. releaseAtlas clears the task and disposes the atlas, deferring the
 * dispose while a parse may still be reading it.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.SkeletonData;
import com.valvonix.x6.SharedAssetWorkers;
import com.valvonix.x6.SharedSkeletonData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

final class PreparedEquipmentRig {
    /**
     * The shared rig lane serialises parsing for every rig of every slot, on a daemon thread.
     */
    private static final ExecutorService WORKER = SharedAssetWorkers.RIG;
    /**
     * Non-null from the first queued poll until releaseAtlas; while it is set, the arguments of
     * later polls are ignored.
     */
    private FutureTask<SkeletonData> pending;
    private long queuedAt;
    /**
     * Volatile because the worker writes these and the polling thread reads them for the log line.
     */
    private volatile long startedAt;
    private volatile long finishedAt;
    private boolean reported;

    SkeletonData poll(TextureAtlas atlas, FileHandle rig) {
        return poll(atlas, rig, 1F, false);
    }

    SkeletonData poll(TextureAtlas atlas, FileHandle rig, float scale, boolean binary) {
        if (pending == null) {
            if (rig == null)
                return null;
            queuedAt = System.nanoTime();
            finishedAt = 0L;
            startedAt = 0L;
            reported = false;
            pending = new FutureTask<>(() -> {
                startedAt = System.nanoTime();
                long arrival = ArrivalProfiler.begin();
                try {
                    // Slots that parse the same rig through the same atlas share one SkeletonData.
                    return SharedSkeletonData.parse(atlas, rig, scale, binary);
                } finally {
                    finishedAt = System.nanoTime();
                    ArrivalProfiler.asset("equipmentRig", arrival);
                }
            });
            WORKER.execute(pending);
        }
        // Null means not ready yet. A failed parse surfaces as a RuntimeException on every poll
        // after completion.
        if (!pending.isDone())
            return null;
        try {
            SkeletonData data = pending.get();
            if (!reported) {
                reported = true;
                Utils.println("[EquipmentRigReady] queueMs=" + (startedAt - queuedAt) / 1_000_000L
                        + " parseMs=" + (finishedAt - startedAt) / 1_000_000L
                        + " completionPollMs=" + (System.nanoTime() - finishedAt) / 1_000_000L);
            }
            return data;
        } catch (Exception exception) {
            throw new RuntimeException("Equipment rig parse", exception);
        }
    }

    void releaseAtlas(TextureAtlas atlas) {
        if (atlas == null)
            return;
        FutureTask<SkeletonData> task = pending;
        pending = null;
        // If the parse is still running, the dispose is queued behind it on the same worker, which
        // posts it to the libGDX application thread, so the atlas outlives the read.
        if (task != null && !task.isDone())
            WORKER.execute(() -> Gdx.app.postRunnable(atlas::dispose));
        else
            atlas.dispose();
    }
}
