/*
 * Draws skill effect frames through per-package Spine skeletons and falls back to another frame
 * renderer when a frame is not ready. A package goes through four stages: demand is recorded in a
 * two-slot preparing map, its PNG pages are decoded on a single daemon thread, the textures are
 * uploaded one step per frame under a byte budget, and the result is published as a resident Page
 * in an access-ordered cache. The entry points draw, resolveFrameSize and pump all drive this
 * pipeline from the render thread, and they share static state. A change of SpineAssets session
 * generation, or any failure, tears that state down through dispose or fail.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.valvonix.x6.SharedSkeletonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class SkillFrameSpine {

    /**
     * A resident package: its atlas, the skeleton built from it, its GPU byte cost and the usage
     * times that decide when it may be evicted.
     */
    static final class Page {
        TextureAtlas atlas;
        Skeleton skeleton;
        /**
         * GPU bytes summed from the atlas textures' real sizes when the page is published;
         * residentBytes counts the same amounts.
         */
        long bytes;
        /**
         * The frame and nanoTime of the last draw. reclaimable uses them so that a page drawn this
         * frame, or within RECENT_NS, is never evicted.
         */
        long lastFrame;
        long lastUsedNs;
        long publishedNs;
    }

    /**
     * There is exactly one decode thread, so decodes run one at a time in submission order. It is
     * a daemon thread so a pending decode does not keep the JVM alive.
     */
    private static final ExecutorService decoder = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "skill-png-decode");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds one package from the start of decoding until it is published or discarded: parsed
     * atlas data, one decoded Pixmap per atlas page in page order, the skeleton JSON handle, and
     * timing and counter fields used only for the log lines.
     */
    static final class Prepared {
        TextureAtlas.TextureAtlasData data;
        final List<Pixmap> pixels = new ArrayList<>();
        FileHandle skeleton;
        /**
         * Set when the object is built on the render thread, just before its decode task is
         * submitted. It is the start of queueMs and the tie-breaker for which waiting package
         * continues first.
         */
        final long queuedAt = System.nanoTime();
        /**
         * Written on the decoder thread and read on the render thread, so these two are volatile.
         * A value of 0 means the decode has not reached that point.
         */
        volatile long decodeStartedAt;
        volatile long decodeDoneAt;
        long decodeMs;
        long firstUploadAt;
        long uploadCpuNanos;
        /**
         * Bytes this package holds in the global reservedBytes. 0 means no reservation, and
         * admission treats any nonzero value as already admitted.
         */
        long reservation;
        int uploadIndex;
        int uploadSteps;
        int pollCount;
        int gateBlockedFrames;
        int budgetBlockedFrames;
        long budgetWaitStartedNs;
        boolean budgetWaitStarted;
        boolean budgetWaitLogged;
        /**
         * -1 is a sentinel that never matches a real frame id, so the first call always proceeds.
         */
        long uploadFrame = -1;
        long lastGateFrame = -1;
        long lastBudgetFrame = -1;

        /**
         * Counts distinct frames, not calls. Several blocked calls within one frame add 1 in
         * total.
         */
        void gateBlocked(long frame) {
            if (lastGateFrame != frame) {
                lastGateFrame = frame;
                gateBlockedFrames++;
            }
        }

        void budgetBlocked(long frame) {
            if (lastBudgetFrame != frame) {
                lastBudgetFrame = frame;
                budgetBlockedFrames++;
            }
        }

        /**
         * True once any upload work has begun: the first step has been timed, a page has finished,
         * or page 0 already has a texture. Such a package is never released as abandoned and skips
         * the age and budget filters when choosing a continuation.
         */
        boolean uploadingStarted() {
            return firstUploadAt != 0
                || uploadIndex > 0
                || data != null
                    && data.getPages().size > 0
                    && data.getPages().get(0).texture != null;
        }

        /**
         * Converts nanosecond stamps to milliseconds for logging. A stage that has not started
         * reports 0. readyWaitMs runs to now until the first upload. Example: decodeDoneAt=1.0e9
         * ns, no upload yet, now=1.25e9 ns gives readyWaitMs=250.
         */
        String stats(long now) {
            long queueMs = decodeStartedAt == 0 ? 0 : Math.max(0, (decodeStartedAt - queuedAt) / 1_000_000);
            long readyMs = decodeDoneAt == 0 ? 0
                : Math.max(0, ((firstUploadAt == 0 ? now : firstUploadAt) - decodeDoneAt) / 1_000_000);
            long wallMs = firstUploadAt == 0 ? 0 : Math.max(0, (now - firstUploadAt) / 1_000_000);
            long cpuMs = uploadCpuNanos / 1_000_000;
            return "queueMs=" + queueMs
                + " backgroundDecodeMs=" + decodeMs
                + " readyWaitMs=" + readyMs
                + " uploadWallMs=" + wallMs
                + " uploadCpuMs=" + cpuMs
                + " steps=" + uploadSteps
                + " completedPolls=" + pollCount
                + " gateWait=" + gateBlockedFrames
                + " budgetWait=" + budgetBlockedFrames;
        }

        /**
         * Releases only the CPU-side pixmaps. Slots already handed to textures are null and are
         * skipped, so calling this after a partial upload is fine.
         */
        void dispose() {
            for (Pixmap pixmap : pixels) {
                if (pixmap != null) {
                    pixmap.dispose();
                }
            }
            pixels.clear();
            skeleton = null;
        }

        /**
         * Full teardown. It frees the pixmaps, disposes every texture already allocated on atlas
         * pages, and returns the reservation to the global budget. After this the object owns
         * nothing.
         */
        void discard() {
            dispose();
            if (data != null) {
                for (TextureAtlas.TextureAtlasData.Page page : data.getPages()) {
                    if (page.texture != null) {
                        page.texture.dispose();
                        page.texture = null;
                    }
                }
            }
            releaseReservation(this);
        }

        /**
         * Does at most one unit of work per frame and returns true only when every page is
         * uploaded. For each page, the first call allocates the texture and returns false, and
         * later calls advance it until SpineTextureQuality.uploadStep reports it finished. A
         * two-page atlas therefore needs at least four frames.
         */
        boolean uploadStep() {
            long frame = Gdx.graphics.getFrameId();
            // A second call in the same frame does nothing, which spreads the upload cost across
            // frames.
            if (uploadFrame == frame) {
                return false;
            }
            uploadFrame = frame;
            if (uploadIndex >= data.getPages().size) {
                return true;
            }
            TextureAtlas.TextureAtlasData.Page page = data.getPages().get(uploadIndex);
            long start = System.nanoTime();
            if (firstUploadAt == 0) {
                firstUploadAt = start;
            }
            uploadSteps++;
            try {
                // The texture takes over the decoded pixmap. Its slot is set to null so dispose
                // never frees pixels that now belong to the texture.
                if (page.texture == null) {
                    page.texture = SpineTextureQuality.stagedSkill(pixels.get(uploadIndex));
                    pixels.set(uploadIndex, null);
                    page.texture.setWrap(page.uWrap, page.vWrap);
                    logUploadStep(start, "allocate");
                    return false;
                }
                // Only a finished page moves uploadIndex on. Otherwise the same page is resumed
                // next frame.
                if (SpineTextureQuality.uploadStep(page.texture)) {
                    uploadIndex++;
                }
                logUploadStep(start, "strip");
                // Returns true on the step that finishes the last page, so the caller can build
                // the atlas in that same frame.
                return uploadIndex >= data.getPages().size;
            } finally {
                uploadCpuNanos += System.nanoTime() - start;
            }
        }

        private void logUploadStep(long started, String step) {
            long ms = (System.nanoTime() - started) / 1_000_000;
            if (ms >= 12) {
                System.out.println("[SkillAtlas] slowStep=" + step + " ms=" + ms);
            }
        }

        /**
         * Builds the TextureAtlas from the data whose pages already have textures attached, then
         * hands it to SpineTextureQuality.finish. The time is added to uploadCpuNanos.
         */
        TextureAtlas upload() {
            long start = System.nanoTime();
            try {
                return SpineTextureQuality.finish(new TextureAtlas(data));
            } finally {
                uploadCpuNanos += System.nanoTime() - start;
            }
        }
    }

    /**
     * Package id to decode task, capped at two entries by the callers. A null value marks a
     * package whose demand is recorded but whose decode has not started. Render thread only.
     */
    private static final Map<String, FutureTask<Prepared>> preparing = new HashMap<>();
    /**
     * Latest nanoTime at which each package was demanded. An entry older than 10 s lets waiting
     * packages expire and lets finished, not yet uploading preparations be released.
     */
    private static final Map<String, Long> preparationDemand = new HashMap<>();
    /**
     * Parsed frame catalog with images, bindings and packages sections. It is volatile because
     * prefetchIndex exposes it, and it is set to null by dispose to force a fresh parse.
     */
    private static volatile JsonValue index;
    /**
     * Caches catalog lookups per sprite id, including null results, so a missing sprite is looked
     * up only once. It is cleared with the index.
     */
    private static final Map<Integer, JsonValue> frameLookups = new HashMap<>();
    /**
     * Access-ordered, so iteration starts at the least recently drawn page. admitPrepared evicts
     * in that order.
     */
    private static final LinkedHashMap<String, Page> pages = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * The system property is read in megabytes and clamped to 16 to 256. The default 48 gives 48
     * MiB, and a value of 500 becomes 256 MiB.
     */
    private static final long PAGE_BUDGET = Math.max(16,
        Math.min(256, Long.getLong("privirio.spine.skillCacheMB", 48L))) * 1024L * 1024L;
    /**
     * Twice the page budget, kept between 32 MiB and 256 MiB. Default 48 MiB gives 96 MiB, 16 MiB
     * gives 32 MiB, and 256 MiB gives 256 MiB. resident + reserved + needed, minus reclaimable
     * bytes, must stay within it.
     */
    private static final long HARD_BUDGET = Math.min(256L * 1024 * 1024, Math.max(PAGE_BUDGET * 2, 32L * 1024 * 1024));
    /**
     * A page unused for less than 2 s is never counted as reclaimable.
     */
    private static final long RECENT_NS = 2_000_000_000L;
    private static long residentBytes;
    private static long reservedBytes;
    /**
     * The frame in which an upload step last ran. Together with the per-Prepared frame check, it
     * lets only one package upload per frame.
     */
    private static long activationFrame = -1;
    /**
     * The session generation this state belongs to. When draw or pump sees a different one,
     * everything is disposed first.
     */
    private static long renderedGeneration = -1;
    /**
     * Makes pump work run only once per frame, however often it is called.
     */
    private static long pumpFrame = -1;
    private static SkeletonRenderer renderer;
    private static long lastSuppressionLog;
    /**
     * Once set, draw and pump return early until dispose resets it, so the fallback renderer is
     * used for every frame.
     */
    private static boolean failed;
    /**
     * Reused in draw to save and restore the batch colour without allocating. Because of this,
     * draw is not reentrant.
     */
    private static final Color OLD_COLOR = new Color();

    /**
     * Puts a package into a waiting slot without decoding it. Returns false when both slots are
     * held by other packages. For a package that already has a slot, this only refreshes its
     * demand time, which keeps it from expiring.
     */
    static boolean recordPackageDemand(String packageId, long demandedNs) {
        if (!preparing.containsKey(packageId) && preparing.size() >= 2) {
            return false;
        }
        if (!preparing.containsKey(packageId)) {
            preparing.put(packageId, null);
            System.out.println("[SkillAtlas] demand recorded=" + packageId
                + " phase=package slots=" + preparing.size());
        }
        preparationDemand.put(packageId, demandedNs);
        return true;
    }

    /**
     * Removes only waiting (null) slots whose demand is missing or older than 10 s, which frees
     * room for new packages. Started decodes are handled by releaseAbandonedPreparations.
     */
    static void expireWaitingPackages(long now) {
        Iterator<Map.Entry<String, FutureTask<Prepared>>> iterator = preparing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FutureTask<Prepared>> entry = iterator.next();
            Long demandedAt = preparationDemand.get(entry.getKey());
            if (entry.getValue() == null
                && (demandedAt == null || now - demandedAt > 10_000_000_000L)) {
                preparationDemand.remove(entry.getKey());
                iterator.remove();
                System.out.println("[SkillAtlas] expired package demand=" + entry.getKey()
                    + " demandAgeMs=" + (demandedAt == null ? -1 : (now - demandedAt) / 1_000_000)
                    + " slots=" + preparing.size());
            }
        }
    }

    /**
     * Starts decoding a waiting package. The session, slot and demand age must all still be valid
     * and frames must be resolved. prepared is called with recordDemand false, so the original
     * demand time is kept. Returns whether a decode task now exists.
     */
    static boolean promoteWaitingPackage(String packageId, FileHandle frames, long now, long generation) {
        Long demandedAt = preparationDemand.get(packageId);
        if (frames == null
            || generation != SpineAssets.sessionGeneration()
            || !preparing.containsKey(packageId)
            || preparing.get(packageId) != null
            || demandedAt == null
            || now - demandedAt > 10_000_000_000L) {
            return false;
        }
        prepared(packageId, frames, false);
        return preparing.get(packageId) != null;
    }

    /**
     * Finds a finished preparation whose upload has begun, preferring preferredId. Otherwise it
     * takes the first match in HashMap iteration order, which is unspecified. isDone is checked
     * first, so completedPreparation never waits here.
     */
    static String selectUploadingId(String preferredId) {
        if (preferredId != null) {
            FutureTask<Prepared> preferred = preparing.get(preferredId);
            if (preferred != null && preferred.isDone()
                && completedPreparation(preferred).uploadingStarted()) {
                return preferredId;
            }
        }
        for (Map.Entry<String, FutureTask<Prepared>> entry : preparing.entrySet()) {
            FutureTask<Prepared> preparation = entry.getValue();
            if (preparation == null || !preparation.isDone()) {
                continue;
            }
            if (completedPreparation(preparation).uploadingStarted()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Unwraps the decode result and rethrows failures as RuntimeException. A decode error surfaces
     * as the cause, and an interrupt flag is restored before throwing.
     */
    private static Prepared completedPreparation(FutureTask<Prepared> preparation) {
        try {
            return preparation.get();
        } catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Skill preparation interrupted", cause);
        } catch (ExecutionException cause) {
            throw new RuntimeException("Skill preparation failed", cause.getCause());
        }
    }

    static String selectDemandedContinuationId(String activeId, long now) {
        return selectDemandedContinuationId(activeId, now, Gdx.graphics.getFrameId());
    }

    /**
     * Chooses which other finished package should take this frame's upload step. An in-progress
     * upload always wins over one not yet started, and among equals the earliest queued wins. A
     * package not yet started is skipped if its demand is over 10 s old or it cannot fit the
     * budget now, and a skip for budget is logged as a wait.
     */
    static String selectDemandedContinuationId(String activeId, long now, long frame) {
        String selected = null;
        long selectedQueuedAt = Long.MAX_VALUE;
        boolean selectedUploading = false;
        for (Map.Entry<String, FutureTask<Prepared>> candidate : preparing.entrySet()) {
            String id = candidate.getKey();
            if (id.equals(activeId)) {
                continue;
            }
            Long demandedAt = preparationDemand.get(id);
            FutureTask<Prepared> preparation = candidate.getValue();
            if (demandedAt == null || preparation == null || !preparation.isDone()) {
                continue;
            }
            Prepared ready = completedPreparation(preparation);
            boolean uploading = ready.uploadingStarted();
            // Packages already uploading bypass the age check, so a partial upload is never
            // stranded by age alone.
            if (!uploading && now - demandedAt > 10_000_000_000L) {
                continue;
            }
            // canAdmit is evaluated here without reserving, so several candidates can look
            // admissible in the same pass. The actual reservation happens later in admitPrepared.
            if (!uploading && !canAdmit(ready, neededBytes(ready), frame, now)) {
                logBudgetWait(id, ready, neededBytes(ready), frame, now);
                continue;
            }
            // Example: A queued at t=5 and not uploading, B queued at t=9 and uploading. B is
            // chosen, because the uploading state is compared before queue time.
            if (selected == null
                || (uploading && !selectedUploading)
                || uploading == selectedUploading && ready.queuedAt < selectedQueuedAt) {
                selected = id;
                selectedQueuedAt = ready.queuedAt;
                selectedUploading = uploading;
            }
        }
        return selected;
    }

    static void releaseAbandonedPreparations(long now) {
        releaseAbandonedPreparations(now, null);
    }

    /**
     * Drops decoded preparations nobody still wants, meaning their demand is missing or over 10 s
     * old. It skips keepId, waiting slots, running decodes, anything already uploading and
     * anything holding a reservation. Stats are captured before discard because discard releases
     * the reservation.
     */
    private static void releaseAbandonedPreparations(long now, String keepId) {
        Iterator<Map.Entry<String, FutureTask<Prepared>>> iterator = preparing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FutureTask<Prepared>> entry = iterator.next();
            Long demandedAt = preparationDemand.get(entry.getKey());
            if (entry.getKey().equals(keepId)
                || entry.getValue() == null
                || !entry.getValue().isDone()
                || demandedAt != null && now - demandedAt <= 10_000_000_000L) {
                continue;
            }
            Prepared preparation = completedPreparation(entry.getValue());
            // Once upload has started or bytes are reserved, the package is only finished or torn
            // down as a whole, never released halfway.
            if (preparation.uploadingStarted() || preparation.reservation != 0) {
                continue;
            }
            String stats = " demandAgeMs=" + (demandedAt == null
                ? -1 : (now - demandedAt) / 1_000_000) + " " + preparation.stats(now);
            preparation.discard();
            preparationDemand.remove(entry.getKey());
            iterator.remove();
            System.out.println("[SkillAtlas] released abandoned preparation="
                + entry.getKey() + stats);
        }
    }

    private static Prepared prepared(String packageId, FileHandle frames) {
        return prepared(packageId, frames, true);
    }

    /**
     * Polls or starts the decode for packageId and returns the Prepared only once decoding is
     * complete, otherwise null. Abandoned preparations are released first so a slot may open up.
     * With the cap of two, a new task needs either an existing slot for this id or a free one, and
     * it also needs frames.
     */
    private static Prepared prepared(String packageId, FileHandle frames, boolean recordDemand) {
        long now = System.nanoTime();
        // packageId is kept so that its own finished but stale preparation is not discarded just
        // before it is reused.
        releaseAbandonedPreparations(now, packageId);
        FutureTask<Prepared> preparation = preparing.get(packageId);
        // put returns null only the first time this id is demanded, so the log line fires once
        // while later calls just refresh the time.
        if (recordDemand
            && (preparing.containsKey(packageId) || preparing.size() < 2)
            && preparationDemand.put(packageId, now) == null) {
            System.out.println("[SkillAtlas] demand recorded=" + packageId
                + " phase=decode slots=" + preparing.size());
        }
        // frames is only needed to start a decode. Once a task exists, callers may pass null and
        // simply poll it.
        if (preparation == null) {
            if (!preparing.containsKey(packageId) && preparing.size() >= 2) {
                return null;
            }
            if (frames == null) {
                return null;
            }
            Prepared prepared = new Prepared();
            // Runs on the decoder thread. The skeleton JSON is the Frames.json next to the atlas,
            // and a SpineMemoryFile is detached. The atlas is parsed without flipping, and each
            // page PNG is decoded in page order so that pixels.get(i) matches page i.
            preparation = new FutureTask<>(() -> {
                long decodeStartedAt = System.nanoTime();
                prepared.decodeStartedAt = decodeStartedAt;
                try {
                    FileHandle skeleton = frames.sibling("Frames.json");
                    prepared.skeleton = skeleton instanceof SpineMemoryFile
                        ? ((SpineMemoryFile) skeleton).detach() : skeleton;
                    prepared.data = new TextureAtlas.TextureAtlasData(frames, frames.parent(), false);
                    for (TextureAtlas.TextureAtlasData.Page page : prepared.data.getPages()) {
                        prepared.pixels.add(PngDecode.decode(page.textureFile));
                    }
                    long doneAt = System.nanoTime();
                    prepared.decodeDoneAt = doneAt;
                    prepared.decodeMs = (doneAt - decodeStartedAt) / 1_000_000;
                    return prepared;
                } catch (RuntimeException error) {
                    // Frees the pixmaps decoded so far before rethrowing, so a failed decode
                    // leaves no resources behind.
                    prepared.dispose();
                    throw error;
                }
            });
            // Submitted before the slot is filled. Both happen on the render thread before
            // anything reads the slot, so the order does not matter to readers.
            decoder.execute(preparation);
            preparing.put(packageId, preparation);
            Long demandedAt = preparationDemand.get(packageId);
            System.out.println("[SkillAtlas] demand promoted=" + packageId
                + " phase=decode demandAgeMs="
                + (demandedAt == null ? -1 : (now - demandedAt) / 1_000_000)
                + " slots=" + preparing.size());
        }
        // While decoding is still running the caller gets null and tries again on a later frame.
        if (!preparation.isDone()) {
            return null;
        }
        try {
            Prepared prepared = preparation.get();
            prepared.pollCount++;
            return prepared;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the preparing map and frees what each entry owns. Waiting slots are just removed.
     * Finished decodes are discarded now. A failure does not stop the loop: the first one is
     * thrown at the end and later ones are attached as suppressed. An entry whose cleanup failed
     * is skipped by continue and not removed.
     */
    private static void clearPreparing() {
        RuntimeException failure = null;
        Iterator<Map.Entry<String, FutureTask<Prepared>>> iterator = preparing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FutureTask<Prepared>> entry = iterator.next();
            FutureTask<Prepared> preparation = entry.getValue();
            Prepared prepared = null;
            if (preparation == null) {
                preparationDemand.remove(entry.getKey());
                iterator.remove();
                continue;
            }
            if (preparation.isDone()) {
                try {
                    prepared = preparation.get();
                } catch (ExecutionException ignored) {
                    // The decode failed, so there are no owned resources.
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    RuntimeException cleanupFailure = new RuntimeException(
                        "Skill cleanup interrupted", e);
                    if (failure == null) {
                        failure = cleanupFailure;
                    } else {
                        failure.addSuppressed(cleanupFailure);
                    }
                    continue;
                }
                try {
                    if (prepared != null) {
                        prepared.discard();
                    }
                } catch (RuntimeException cleanupFailure) {
                    if (failure == null) {
                        failure = cleanupFailure;
                    } else {
                        failure.addSuppressed(cleanupFailure);
                    }
                    continue;
                }
            } else {
                // A running decode cannot be discarded yet. The cleanup task goes on the same
                // single-thread executor, so it runs after that decode, waits for its result and
                // posts discard back to the render thread, where the budget counters live.
                decoder.execute(() -> {
                    try {
                        Prepared pending = preparation.get();
                        Gdx.app.postRunnable(pending::discard);
                    } catch (Exception ignored) {
                        // Decode owns no resources after failure.
                    }
                });
            }
            preparationDemand.remove(entry.getKey());
            iterator.remove();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Runs one upload step and, on any failure, discards the package and frees its slot before
     * rethrowing, so a broken package does not keep its reservation or slot.
     */
    private static Page advancePreparedUpload(Graphics graphics, String id, Prepared prepared, long generation) {
        try {
            return uploadPreparedStep(graphics, id, prepared, generation);
        } catch (RuntimeException failure) {
            if (prepared != null) {
                prepared.discard();
            }
            preparing.remove(id);
            preparationDemand.remove(id);
            throw failure;
        }
    }

    static void markUsed(Page page, long frame, long now) {
        page.lastFrame = frame;
        page.lastUsedNs = now;
    }

    /**
     * Moves a finished package from reserved to resident. Its real GPU size must be positive and
     * no larger than what was reserved. Example: a reservation of 8 MiB and a page of 6 MiB give
     * reserved -8 MiB and resident +6 MiB.
     */
    static void publishPrepared(String id, Prepared prepared, Page page, long frame, long now) {
        if (page.bytes <= 0 || page.bytes > prepared.reservation) {
            throw new IllegalStateException("Skill atlas reservation mismatch");
        }
        releaseReservation(prepared);
        page.publishedNs = now;
        markUsed(page, frame, now);
        pages.put(id, page);
        residentBytes += page.bytes;
    }

    /**
     * A page is reclaimable only if it was not drawn in this frame and has been idle at least
     * RECENT_NS. Example: last used 1.5 s ago is not reclaimable, 2.1 s ago is.
     */
    private static boolean reclaimable(Page page, long frame, long now) {
        return page.lastFrame != frame
            && now - page.lastUsedNs >= RECENT_NS;
    }

    private static boolean pressureVictim(Page page, Prepared waiter, long now) {
        return waiter.budgetWaitStarted
            && now - waiter.budgetWaitStartedNs >= 500_000_000L
            && now - page.publishedNs >= RECENT_NS;
    }

    private static boolean reclaimableFor(Page page, Prepared waiter, long frame, long now) {
        return reclaimable(page, frame, now);
    }

    /**
     * Safe to call twice: after the first call the reservation is 0, so nothing more is
     * subtracted.
     */
    static void releaseReservation(Prepared prepared) {
        reservedBytes -= prepared.reservation;
        prepared.reservation = 0;
    }

    /**
     * Estimates RGBA bytes from the sizes declared in the atlas, so the budget can be checked
     * before any texture exists.
     */
    static long neededBytes(Prepared prepared) {
        long total = 0;
        for (TextureAtlas.TextureAtlasData.Page page : prepared.data.getPages()) {
            total += SpineTextureQuality.rgbaBytes((int) page.width, (int) page.height);
        }
        return total;
    }

    /**
     * Checks whether the package would fit the hard budget if every reclaimable page were evicted.
     * A package that already has a reservation always passes. Zero, or more than the whole budget,
     * never fits. Example with a 96 MiB budget: 80 MiB resident, 24 MiB needed and 10 MiB
     * reclaimable give 94 MiB, so it fits.
     */
    static boolean canAdmit(Prepared prepared, long needed, long frame, long now) {
        if (prepared.reservation != 0) {
            return true;
        }
        if (needed <= 0 || needed > HARD_BUDGET) {
            return false;
        }
        long reclaimable = 0;
        for (Page page : pages.values()) {
            if (reclaimableFor(page, prepared, frame, now)) {
                reclaimable += page.bytes;
            }
        }
        return residentBytes + reservedBytes + needed - reclaimable <= HARD_BUDGET;
    }

    /**
     * Counts blocked frames and stamps when the wait began on every call, but logs the snapshot
     * only the first time for each package.
     */
    private static void logBudgetWait(String id, Prepared prepared, long needed, long frame, long now) {
        prepared.budgetBlocked(frame);
        if (!prepared.budgetWaitStarted) {
            prepared.budgetWaitStarted = true;
            prepared.budgetWaitStartedNs = now;
        }
        if (prepared.budgetWaitLogged) {
            return;
        }
        prepared.budgetWaitLogged = true;
        long reclaimable = 0;
        for (Page page : pages.values()) {
            if (reclaimableFor(page, prepared, frame, now)) {
                reclaimable += page.bytes;
            }
        }
        System.out.println("[SkillAtlas] admission wait=" + id
            + " neededBytes=" + needed
            + " residentBytes=" + residentBytes
            + " reservedBytes=" + reservedBytes
            + " reclaimableBytes=" + reclaimable
            + " hardBudgetBytes=" + HARD_BUDGET
            + " " + prepared.stats(now));
    }

    /**
     * Reserves the bytes for a package, evicting least recently drawn reclaimable pages until
     * resident + reserved + needed fits. canAdmit has already shown that enough reclaimable bytes
     * exist, so the package is admitted even if the loop runs out of candidates.
     */
    static boolean admitPrepared(Prepared prepared, long needed, long frame, long now) {
        if (prepared.reservation != 0) {
            return true;
        }
        if (!canAdmit(prepared, needed, frame, now)) {
            return false;
        }
        // The iterator removes entries directly. Using pages.get here would reorder the
        // access-ordered map while it is being iterated.
        Iterator<Map.Entry<String, Page>> eviction = pages.entrySet().iterator();
        while (residentBytes + reservedBytes + needed > HARD_BUDGET && eviction.hasNext()) {
            Map.Entry<String, Page> candidate = eviction.next();
            Page page = candidate.getValue();
            if (!reclaimable(page, frame, now)) {
                continue;
            }
            page.atlas.dispose();
            eviction.remove();
            residentBytes -= page.bytes;
            System.out.println("[SkillAtlas] evicted=" + candidate.getKey());
        }
        // The reservation is made once and held until publish or discard, so later steps skip
        // admission through the nonzero-reservation check.
        prepared.reservation = needed;
        reservedBytes += needed;
        return true;
    }

    /**
     * One frame of work for a package: the per-frame gate, budget admission, one upload step, and
     * on completion the atlas, skeleton, byte count and publication. Returns the published Page,
     * or null while work remains or when the session has changed.
     */
    private static Page uploadPreparedStep(Graphics graphics, String id, Prepared prepared, long generation) {
        if (prepared == null || generation != SpineAssets.sessionGeneration()) {
            return null;
        }
        long frame = Gdx.graphics.getFrameId();
        // Any package that already stepped this frame blocks all others, so at most one upload
        // step runs per frame.
        if (activationFrame == frame) {
            prepared.gateBlocked(frame);
            return null;
        }
        long needed = neededBytes(prepared);
        long admissionNow = System.nanoTime();
        if (!canAdmit(prepared, needed, frame, admissionNow)) {
            logBudgetWait(id, prepared, needed, frame, admissionNow);
            return null;
        }
        // Flushed before admission, since eviction may dispose textures that queued batch vertices
        // still use.
        graphics.getSpriteBatch().flush();
        // Only a package that logged a wait and is not yet admitted gets the one-time resumed line
        // after this admission.
        boolean resumed = prepared.budgetWaitLogged && prepared.reservation == 0;
        if (!admitPrepared(prepared, needed, frame, admissionNow)) {
            logBudgetWait(id, prepared, needed, frame, admissionNow);
            return null;
        }
        if (resumed) {
            System.out.println("[SkillAtlas] admission resumed=" + id
                + " reservedBytes=" + reservedBytes + " "
                + prepared.stats(admissionNow));
        }
        // The gate is set before the step. Even an allocate-only step uses up this frame's slot.
        activationFrame = frame;
        long uploadStarted = System.nanoTime();
        // No Page is built until the last page has been uploaded.
        if (!prepared.uploadStep()) {
            return null;
        }
        // Flushed again because building the atlas and skeleton follows immediately, after the
        // last texture step.
        Page page = new Page();
        graphics.getSpriteBatch().flush();
        page.atlas = prepared.upload();
        long skeletonStarted = System.nanoTime();
        try {
            // The skeleton handle is cleared whether parsing succeeds or fails, so the detached
            // file is not held any longer.
            page.skeleton = new Skeleton(SharedSkeletonData.parse(page.atlas, prepared.skeleton, 1f, false));
        } finally {
            prepared.skeleton = null;
        }
        // Actual GPU size replaces the RGBA estimate. publishPrepared rejects a page that comes
        // out larger than its reservation.
        for (Texture texture : page.atlas.getTextures()) {
            page.bytes += SpineTextureQuality.gpuBytes(texture.getWidth(), texture.getHeight());
        }
        // The session may have changed during this long step. If so, the package is dropped rather
        // than published into a cache that belongs to the old session.
        if (generation != SpineAssets.sessionGeneration()) {
            graphics.getSpriteBatch().flush();
            prepared.discard();
            preparing.remove(id);
            preparationDemand.remove(id);
            return null;
        }
        publishPrepared(id, prepared, page, frame, System.nanoTime());
        preparing.remove(id);
        preparationDemand.remove(id);
        long completed = System.nanoTime();
        System.out.println("[SkillAtlas] ready=" + id
            + " " + prepared.stats(completed)
            + " uploadMs=" + (skeletonStarted - uploadStarted) / 1_000_000
            + " skeletonMs=" + (completed - skeletonStarted) / 1_000_000
            + " residentMB=" + residentBytes / (1024 * 1024)
            + " pages=" + pages.size());
        // Created lazily once the first page exists, with premultiplied alpha off.
        if (renderer == null) {
            renderer = new SkeletonRenderer();
            renderer.setPremultipliedAlpha(false);
        }
        return page;
    }

    /**
     * Uses this frame's upload slot for another package when the current draw did not claim it, so
     * background packages keep moving while other frames are drawn. excludeId is the package the
     * caller has just handled.
     */
    private static void advanceActiveUploadIfIdle(Graphics graphics, String excludeId, long generation) {
        long frame = Gdx.graphics.getFrameId();
        if (activationFrame == frame) {
            return;
        }
        String id = selectDemandedContinuationId(excludeId, System.nanoTime());
        if (id == null || id.equals(excludeId)) {
            return;
        }
        FutureTask<Prepared> preparation = preparing.get(id);
        if (preparation == null || !preparation.isDone()) {
            return;
        }
        // isDone was checked above, so get does not block. Checked exceptions are wrapped and
        // runtime ones are passed on unchanged.
        try {
            advancePreparedUpload(graphics, id, preparation.get(), generation);
        } catch (RuntimeException | InterruptedException | ExecutionException failure) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            throw new RuntimeException("Active skill preparation failed", failure);
        }
    }

    private SkillFrameSpine() {
    }

    /**
     * Draws through Spine when possible. Otherwise a frame owned by the catalog only reports its
     * size and draws nothing while its package loads, and any other frame goes to the standard
     * frame renderer.
     */
    public static short[] resolveFrameSize(Graphics g, int spriteId, int flip, int x, int y, int transState) {
        short[] size = draw(g, spriteId, flip, x, y, transState, false);
        if (size != null) {
            return size;
        }
        return ownsFrame(spriteId, transState) ? frameSize(spriteId)
            : PriviRio_FrameRenderer.drawFrame(g, spriteId, flip, x, y, transState);
    }

    public static short[] resolveClippedFrameSize(Graphics g, int spriteId, int flip, int x, int y, int transState) {
        short[] size = draw(g, spriteId, flip, x, y, transState, true);
        if (size != null) {
            return size;
        }
        return ownsFrame(spriteId, transState) ? frameSize(spriteId)
            : PriviRio_FrameRenderer.drawClippedFrame(g, spriteId, flip, x, y, transState);
    }

    /**
     * Parses the bundled catalog on first use, then applies any newer catalog from
     * SkillFrameCatalog. The batch is flushed before dispose releases the old textures.
     */
    private static void ensureIndex(Graphics graphics) {
        if (index == null) {
            index = new JsonReader().parse(Gdx.files.internal("skill-frames-paged.json"));
        }
        JsonValue updated = SkillFrameCatalog.poll();
        if (updated != null) {
            if (graphics != null) {
                graphics.getSpriteBatch().flush();
            }
            // dispose sets index to null, so the new catalog must be assigned after it.
            dispose();
            index = updated;
            Utils.println("Remote skill frame catalog applied frames="
                + updated.get("images").size);
        }
    }

    /**
     * Only frames with transState 3 that are present in the catalog belong to this renderer. A
     * catalog that cannot be read makes every frame fall back.
     */
    private static boolean ownsFrame(int spriteId, int transState) {
        if (transState != 3) {
            return false;
        }
        try {
            if (index == null) {
                index = new JsonReader().parse(Gdx.files.internal("skill-frames-paged.json"));
            }
            return frameInfo(spriteId) != null;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Reports true for frames this renderer does not own, since nothing needs to load for them. An
     * owned frame counts as resident only when its package page is cached and the renderer has not
     * failed.
     */
    static boolean frameResident(int spriteId) {
        if (!ownsFrame(spriteId, 3)) {
            return true;
        }
        if (failed || index == null) {
            return false;
        }
        String packageId = index.get("bindings").getString(Integer.toString(spriteId));
        return pages.containsKey(packageId);
    }

    /**
     * Scales catalog entries 0 and 1 by zoomLevel/4 with integer division. Example: width 40 at
     * zoom 2 gives 20, and width 3 at zoom 1 gives 0.
     */
    private static short[] frameSize(int spriteId) {
        JsonValue info = index == null ? null : frameInfo(spriteId);
        int zoomLevel = DataCenter.gI().zoomLevel;
        return info == null ? new short[] {0, 0}
            : new short[] {
                (short) (info.getInt(0) * zoomLevel / 4),
                (short) (info.getInt(1) * zoomLevel / 4)
            };
    }

    private static JsonValue frameInfo(int spriteId) {
        Integer key = spriteId;
        // containsKey lets a cached null answer count as a hit.
        if (frameLookups.containsKey(key)) {
            return frameLookups.get(key);
        }
        if (index == null) {
            index = new JsonReader().parse(Gdx.files.internal("skill-frames-paged.json"));
        }
        JsonValue info = index.get("images").get(Integer.toString(spriteId));
        frameLookups.put(key, info);
        return info;
    }

    static JsonValue prefetchIndex() {
        return index;
    }

    /**
     * Draws one skill frame and returns its scaled size, or null when the caller should use the
     * fallback. On a cache miss it records demand, resolves and polls the package, and advances
     * uploads. On a hit it poses the shared package skeleton for this sprite and renders it.
     */
    private static short[] draw(Graphics graphics, int spriteId, int flip, int x, int y, int transState, boolean clipped) {
        long generation = SpineAssets.sessionGeneration();
        // A new session invalidates every page and preparation, so everything is dropped before
        // any lookup.
        if (renderedGeneration != generation) {
            graphics.getSpriteBatch().flush();
            dispose();
            renderedGeneration = generation;
        }
        if (failed || transState != 3) {
            return null;
        }
        try {
            ensureIndex(graphics);
            JsonValue info = frameInfo(spriteId);
            if (info == null) {
                return null;
            }
            String packageId = index.get("bindings").getString(Integer.toString(spriteId));
            Page page = pages.get(packageId);
            if (page == null) {
                // An upload already running for a different package is continued first, which
                // keeps the work on that package going.
                String activeId = selectUploadingId(packageId);
                if (activeId != null && !activeId.equals(packageId)) {
                    advanceActiveUploadIfIdle(graphics, null, generation);
                }
                FileHandle frames = null;
                // Demand is recorded and files resolved only while no decode exists. Once a task
                // exists, frames stays null and prepared only polls it.
                if (preparing.get(packageId) == null) {
                    String revision = index.get("packages").get(packageId).getString("revision");
                    expireWaitingPackages(System.nanoTime());
                    recordPackageDemand(packageId, System.nanoTime());
                    frames = SpineAssets.resolvePackage(packageId, revision, "Frames.atlas");
                    if (frames == null) {
                        advanceActiveUploadIfIdle(graphics, packageId, generation);
                        return null;
                    }
                    if (generation != SpineAssets.sessionGeneration()) {
                        advanceActiveUploadIfIdle(graphics, packageId, generation);
                        return null;
                    }
                }
                // While the decode runs this returns null. The call also releases abandoned
                // preparations and may use a free slot.
                Prepared prepared = prepared(packageId, frames);
                // Acceptance is reported once a decode task exists for the package.
                if (preparing.get(packageId) != null) {
                    SpineAssets.acceptReadySkillDemand(
                        packageId, index.get("packages").get(packageId).getString("revision"),
                        generation);
                }
                if (prepared == null || generation != SpineAssets.sessionGeneration()) {
                    advanceActiveUploadIfIdle(graphics, packageId, generation);
                    return null;
                }
                page = advancePreparedUpload(graphics, packageId, prepared, generation);
                if (page == null) {
                    advanceActiveUploadIfIdle(graphics, packageId, generation);
                    return null;
                }
            }
            // Checked again after upload work, since a published page may already belong to an
            // older session.
            if (generation != SpineAssets.sessionGeneration()) {
                return null;
            }
            // This also stops the page from being evicted within this frame.
            markUsed(page, Gdx.graphics.getFrameId(), System.nanoTime());
            Skeleton skeleton = page.skeleton;
            int zoomLevel = DataCenter.gI().zoomLevel;
            short[] size = new short[] {
                (short) (info.getInt(0) * zoomLevel / 4),
                (short) (info.getInt(1) * zoomLevel / 4)
            };
            // When the graphics are clipped or the config value logged as graphicsMode is above 1,
            // nothing is drawn but the size is still returned, so the fallback does not draw the
            // frame either. The log is limited to once per 5 s.
            if (graphics.isClipped() || mConfig.gI().readByte(18) > 1) {
                long now = System.nanoTime();
                if (now - lastSuppressionLog > 5_000_000_000L) {
                    lastSuppressionLog = now;
                    System.out.println("[SkillAtlas] suppressed clip=" + graphics.isClipped()
                        + " graphicsMode=" + mConfig.gI().readByte(18));
                }
                advanceActiveUploadIfIdle(graphics, packageId, generation);
                return size;
            }
            SpriteBatch batch = graphics.getSpriteBatch();
            // Rendering needs an active batch. null sends the caller to the fallback instead.
            if (!batch.isDrawing()) {
                return null;
            }
            // Example: flip 93 gives degrees 90. Not inverted, the root bone turns to -90.
            // Inverted, it turns to -270 and scaleY becomes -1.
            boolean inverted = clipped || graphics.mirrored && flip < 0;
            // Integer division truncates toward zero, so flip is rounded to a multiple of 5 toward
            // zero: 93 becomes 90 and -7 becomes -5.
            int degrees = flip / 5 * 5;
            // The skeleton is shared by every sprite in the package, so it is reset before its
            // frame slot is set to this sprite's attachment.
            skeleton.setToSetupPose();
            skeleton.setAttachment("frame", "fx_" + spriteId);
            // Negative Y scale flips the skeleton vertically, and the zoom is applied here rather
            // than through the batch.
            skeleton.setScaleX(zoomLevel);
            skeleton.setScaleY(-zoomLevel);
            Bone bone = skeleton.getRootBone();
            bone.setRotation(inverted ? -(180 + degrees) : -degrees);
            bone.setScaleX(!inverted && degrees < 0 ? -1 : 1);
            bone.setScaleY(inverted ? -1 : 1);
            float drawX = (x + graphics.translateX) * zoomLevel;
            float drawY = (y + graphics.translateY) * zoomLevel;
            int width = info.getInt(2) * zoomLevel;
            int height = info.getInt(3) * zoomLevel;
            // For right-angle rotations, width and height swap roles in the half-size remainder.
            // Example: width 15 gives 15 × 0.5 − 15/2 = 0.5, and an even width gives 0.
            boolean rightAngle = !graphics.mirrored && (degrees == 90 || degrees == 270
                || degrees == -90 || degrees == -270);
            // Offset by the fractional remainder left by the integer half-size.
            skeleton.setPosition(
                drawX + ((rightAngle ? height : width) * 0.5f - (rightAngle ? height : width) / 2),
                drawY + ((rightAngle ? width : height) * 0.5f - (rightAngle ? width : height) / 2));
            graphics.copySpineEffectColor(skeleton.getColor());
            skeleton.updateWorldTransform();
            // The renderer may change the batch blend functions and colour, so both are saved and
            // restored in finally, even if drawing throws.
            int sourceRgb = batch.getBlendSrcFunc();
            int destinationRgb = batch.getBlendDstFunc();
            int sourceAlpha = batch.getBlendSrcFuncAlpha();
            int destinationAlpha = batch.getBlendDstFuncAlpha();
            Color oldColor = OLD_COLOR.set(batch.getColor());
            try {
                // Checked once more before touching the page's textures.
                if (generation == SpineAssets.sessionGeneration()) {
                    renderer.draw(batch, skeleton);
                }
            } finally {
                batch.setBlendFunctionSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
                batch.setColor(oldColor);
            }
            // This draw did not use the upload slot for another package, so another package may
            // take this frame's step.
            advanceActiveUploadIfIdle(graphics, packageId, generation);
            return size;
        } catch (RuntimeException error) {
            fail(graphics, generation, error);
            return null;
        }
    }

    private static final Set<String> warmedSelected = new HashSet<>();

    /**
     * Preloads at most one package per call for the currently selected skill, and at most three
     * per session. It only runs in the game screen while a slot and budget room are free. Packages
     * already resident or preparing are marked warmed without using a slot.
     */
    private static void selectedWarmup(Graphics graphics, long now, long generation) {
        if (!(DataCenter.gI().currentScreen instanceof GameSrc)
            || preparing.size() >= 2
            || residentBytes + reservedBytes >= HARD_BUDGET
            || warmedSelected.size() >= 3) {
            return;
        }
        Skill skill = Char.gI().selectedSkill;
        if (skill == null || DataCenter.gI().skillMotions == null) {
            return;
        }
        ensureIndex(graphics);
        PriviRio_SkillMotion selected = DataCenter.gI().skillMotions
            .get(Skill70Registry.baseId(skill.idTemplate));
        if (selected == null) {
            return;
        }
        // A LinkedHashSet removes duplicates and keeps discovery order, so the motion's own effect
        // comes before its step effects and projectiles.
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        collectWarmMotion(packages, selected);
        for (String id : packages) {
            if (warmedSelected.size() >= 3) {
                return;
            }
            if (warmedSelected.contains(id)) {
                continue;
            }
            if (pages.containsKey(id) || preparing.containsKey(id)) {
                warmedSelected.add(id);
                continue;
            }
            JsonValue release = index.get("packages").get(id);
            if (release == null) {
                continue;
            }
            // A false result means both slots are full. Nothing is marked warmed, so the package
            // is tried again later.
            if (!recordPackageDemand(id, now)) {
                return;
            }
            warmedSelected.add(id);
            promoteWaitingPackage(id, SpineAssets.resolvePackage(
                id, release.getString("revision"), "Frames.atlas"), now, generation);
            System.out.println("[SkillAtlas] selected warmup=" + id
                + " skill=" + skill.idTemplate);
            // Only one new package is started per call, so warmup never takes both slots at once.
            return;
        }
    }

    /**
     * Collects package ids for the motion's effect and for every step's effect and projectile,
     * skipping null arrays and entries.
     */
    static void collectWarmMotion(Set<String> packages, PriviRio_SkillMotion motion) {
        if (motion == null) {
            return;
        }
        collectWarmEffect(packages, motion.effectId);
        if (motion.steps == null) {
            return;
        }
        for (PriviRio_MotionStep[] directions : motion.steps) {
            if (directions == null) {
                continue;
            }
            for (PriviRio_MotionStep direction : directions) {
                if (direction == null) {
                    continue;
                }
                collectWarmEffect(packages, direction.effectId);
                collectWarmProjectile(packages, direction.projectileId);
            }
        }
    }

    /**
     * Id 0, negative ids and ids past the array end are ignored. Both the single frame list and
     * every frame set are collected.
     */
    private static void collectWarmProjectile(Set<String> packages, int projectileId) {
        DataCenter dataCenter = DataCenter.gI();
        if (dataCenter.projectiles == null || projectileId <= 0
            || projectileId >= dataCenter.projectiles.length
            || dataCenter.projectiles[projectileId] == null) {
            return;
        }
        PriviRio_Projectile projectile = dataCenter.projectiles[projectileId];
        if (projectile.frames != null) {
            for (short frame : projectile.frames) collectWarmFrame(packages, frame);
        }
        if (projectile.frameSets != null) {
            for (short[] frames : projectile.frameSets) {
                if (frames != null) for (short frame : frames) collectWarmFrame(packages, frame);
            }
        }
    }

    private static void collectWarmFrame(Set<String> packages, int spriteId) {
        // Passing a null default means an unbound sprite id is skipped and does not throw.
        if (spriteId < 0 || index == null || index.get("bindings") == null) return;
        String packageId = index.get("bindings").getString(Integer.toString(spriteId), null);
        if (packageId != null) packages.add(packageId);
    }

    /**
     * Follows effect layers to their parts and each part frame to its image id. Layers with
     * out-of-range or missing parts are skipped.
     */
    private static void collectWarmEffect(Set<String> packages, int effectId) {
        DataCenter dataCenter = DataCenter.gI();
        if (dataCenter.effects == null || effectId <= 0 || effectId >= dataCenter.effects.length
            || dataCenter.effects[effectId] == null
            || dataCenter.effects[effectId].layers == null) {
            return;
        }
        for (PriviRio_EffectLayer step : dataCenter.effects[effectId].layers) {
            if (step == null || dataCenter.effectParts == null
                || step.partId < 0 || step.partId >= dataCenter.effectParts.length
                || dataCenter.effectParts[step.partId] == null
                || dataCenter.effectParts[step.partId].frames == null) {
                continue;
            }
            for (PriviRio_PartFrame frame : dataCenter.effectParts[step.partId].frames) {
                if (frame != null) collectWarmFrame(packages, frame.imageId);
            }
        }
    }

    /**
     * Per-frame housekeeping, run at most once per frame id: selected-skill warmup, expiry of
     * stale waiting slots, release of abandoned decodes, adoption of ready demand from
     * SpineAssets, promotion of waiting packages that have files, and one upload step if no draw
     * took the slot.
     */
    public static void pump(Graphics graphics) {
        long generation = SpineAssets.sessionGeneration();
        if (renderedGeneration != generation) {
            graphics.getSpriteBatch().flush();
            dispose();
            renderedGeneration = generation;
        }
        long frame = Gdx.graphics.getFrameId();
        if (failed || pumpFrame == frame) {
            return;
        }
        pumpFrame = frame;
        try {
            long now = System.nanoTime();
            selectedWarmup(graphics, now, generation);
            expireWaitingPackages(now);
            releaseAbandonedPreparations(now);
            // Candidates take only free slots. A stored revision that differs from the catalog
            // means the package is skipped. The loop stops once recordPackageDemand reports both
            // slots taken.
            if (index != null && preparing.size() < 2) {
                for (String[] demand : SpineAssets.readySkillDemandCandidates(now)) {
                    String packageId = demand[0];
                    String packageRevision = demand[1];
                    if (pages.containsKey(packageId)
                        || preparing.containsKey(packageId)) {
                        continue;
                    }
                    JsonValue release = index.get("packages").get(packageId);
                    if (release == null || !packageRevision.equals(
                        release.getString("revision"))) {
                        continue;
                    }
                    if (!recordPackageDemand(
                        packageId,
                        SpineAssets.readySkillDemandTime(packageId, packageRevision))) {
                        break;
                    }
                }
            }
            // The keys are copied because promotion calls prepared, which may remove abandoned
            // entries from preparing during the loop.
            List<String> waiters = new ArrayList<>(preparing.keySet());
            for (String packageId : waiters) {
                if (preparing.get(packageId) == null && index != null) {
                    JsonValue release = index.get("packages").get(packageId);
                    if (release != null && promoteWaitingPackage(
                        packageId,
                        SpineAssets.resolveReadyPackage(
                            packageId, release.getString("revision"), "Frames.atlas"),
                        now, generation)) {
                        SpineAssets.acceptReadySkillDemand(
                            packageId, release.getString("revision"), generation);
                    }
                }
            }
            // Lets a finished decode keep uploading even in frames where nothing from its package
            // is drawn.
            advanceActiveUploadIfIdle(graphics, null, generation);
        } catch (RuntimeException error) {
            fail(graphics, generation, error);
        }
    }

    /**
     * Failures from a stale session are ignored, since the generation change already resets state.
     * Otherwise all pages are freed and the renderer stays failed until dispose.
     */
    private static void fail(Graphics graphics, long generation, RuntimeException error) {
        if (generation != SpineAssets.sessionGeneration()) {
            return;
        }
        failed = true;
        graphics.getSpriteBatch().flush();
        for (Page page : pages.values()) {
            page.atlas.dispose();
        }
        pages.clear();
        residentBytes = 0;
        activationFrame = -1;
        // Runs after the pages are cleared. discard on each preparation returns its reservation,
        // bringing reservedBytes down with it.
        clearPreparing();
        Utils.println("Skill frame Spine fallback: " + error.getClass().getSimpleName());
    }

    /**
     * Frees every page and preparation and resets all per-session state, including failed. The
     * next draw parses the catalog again and rebuilds the renderer lazily.
     */
    public static void dispose() {
        for (Page page : pages.values()) {
            page.atlas.dispose();
        }
        pages.clear();
        residentBytes = 0;
        activationFrame = -1;
        pumpFrame = -1;
        clearPreparing();
        renderer = null;
        index = null;
        frameLookups.clear();
        warmedSelected.clear();
        failed = false;
    }
}
