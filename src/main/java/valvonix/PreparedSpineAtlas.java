/*
 * Loads a Spine texture atlas in two phases. A daemon worker parses the atlas file and decodes
 * every page image to a Pixmap, then repeated poll calls on the render thread turn those Pixmaps
 * into textures one step at a time. A static uploadFrame shared by all instances allows at most
 * one upload step per Canvas.renderFrame across every atlas, and frames lost to that gate are
 * counted. Each load gets a Timing that prints its phase durations once it ends as ready, failed
 * or disposed.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData.Page;
import com.valvonix.x6.SharedAssetWorkers;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

final class PreparedSpineAtlas {
    /** The shared atlas lane decodes the pages of every slot one at a time. */
    private static final ExecutorService WORKER = SharedAssetWorkers.ATLAS;
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Render frame of the latest upload step by any instance; poll returns null while this equals
     * the current frame.
     */
    private static int uploadFrame = Integer.MIN_VALUE;
    /**
     * The worker builds a separate PreparedSpineAtlas that holds only data and pixels; this outer
     * instance tracks the progress.
     */
    private FutureTask<PreparedSpineAtlas> pending;
    /**
     * Decoded result being turned into textures; set once the task completes and cleared when the
     * load is ready or fails.
     */
    private PreparedSpineAtlas uploading;
    private Timing timing;
    /**
     * Page now being uploaded; it advances only after uploadStep reports that page complete.
     */
    private int nextPage;
    private TextureAtlasData data;
    private final ArrayList<Pixmap> pixels = new ArrayList<>();

    private static final class Timing {
        final long id = IDS.incrementAndGet();
        final long queued = System.nanoTime();
        final String name;
        volatile long started;
        volatile long decoded;
        long uploadStarted;
        long uploadCpu;
        int steps;
        int gateFrames;
        int lastGateFrame = Integer.MIN_VALUE;

        Timing(FileHandle atlas) {
            // Characters other than letters, digits, underscore, dot and hyphen become
            // underscores, and the name is cut to 80 characters.
            String safeName = atlas.name().replaceAll("[^A-Za-z0-9_.-]", "_");
            name = safeName.substring(0, Math.min(80, safeName.length()));
        }

        /**
         * Each phase runs from its start to the next phase's start, or to now if the next never
         * began. A load disposed mid-decode therefore reports decodeMs up to now and a readyWaitMs
         * of 0.
         */
        void report(String status, int pages) {
            long end = System.nanoTime();
            System.out.println("[SpineAtlas] id=" + id
                    + " asset=" + name
                    + " status=" + status
                    + " queueMs=" + ms(started == 0L ? end - queued : started - queued)
                    + " decodeMs=" + ms(started == 0L ? 0L : (decoded == 0L ? end : decoded) - started)
                    + " readyWaitMs=" + ms(decoded == 0L ? 0L : (uploadStarted == 0L ? end : uploadStarted) - decoded)
                    + " uploadWallMs=" + ms(uploadStarted == 0L ? 0L : end - uploadStarted)
                    + " uploadCpuMs=" + ms(uploadCpu)
                    + " gateFrames=" + gateFrames
                    + " steps=" + steps
                    + " pages=" + pages
                    + " totalMs=" + ms(end - queued));
        }

        private static long ms(long nanos) {
            // Negative spans are clamped to 0 before whole milliseconds are taken.
            return Math.max(0L, nanos) / 1_000_000L;
        }
    }

    TextureAtlas poll(FileHandle atlas) {
        if (pending == null) {
            if (atlas == null)
                return null;
            Timing current = new Timing(atlas);
            timing = current;
            pending = new FutureTask<>(() -> {
                PreparedSpineAtlas result = new PreparedSpineAtlas();
                current.started = System.nanoTime();
                try {
                    // If a page decode throws, the Pixmaps already made are disposed before the
                    // error is rethrown.
                    result.data = new TextureAtlasData(atlas, atlas.parent(), false);
                    for (Page page : result.data.getPages())
                        result.pixels.add(PngDecode.decode(page.textureFile));
                    return result;
                } catch (RuntimeException error) {
                    result.release();
                    throw error;
                } finally {
                    current.decoded = System.nanoTime();
                }
            });
            WORKER.execute(pending);
        }
        if (!pending.isDone())
            return null;
        // gateFrames counts each distinct frame spent waiting, not each call.
        if (uploadFrame == Canvas.renderFrame) {
            if (timing.lastGateFrame != Canvas.renderFrame) {
                timing.lastGateFrame = Canvas.renderFrame;
                timing.gateFrames++;
            }
            return null;
        }
        if (uploading == null) {
            try {
                // A decode failure is reported and the state cleared so the next poll starts
                // afresh, and then it is rethrown.
                uploading = pending.get();
            } catch (Exception e) {
                timing.report("decode-failed", 0);
                timing = null;
                pending = null;
                throw new RuntimeException("Atlas decode", e);
            }
        }
        PreparedSpineAtlas current = uploading;
        long cpuStart = System.nanoTime();
        if (timing.uploadStarted == 0L)
            timing.uploadStarted = cpuStart;
        try {
            if (nextPage < current.data.getPages().size) {
                uploadFrame = Canvas.renderFrame;
                timing.steps++;
                Page page = current.data.getPages().get(nextPage);
                Pixmap pixmap = current.pixels.get(nextPage);
                // A page takes several polls. The first creates a staged texture and clears the
                // Pixmap's slot so release skips it. Later polls call uploadStep until it returns
                // true, and only then does nextPage advance.
                if (page.texture == null) {
                    page.texture = SpineTextureQuality.stagedEquipment(pixmap);
                    current.pixels.set(nextPage, null);
                    page.texture.setWrap(page.uWrap, page.vWrap);
                } else if (SpineTextureQuality.uploadStep(page.texture)) {
                    nextPage++;
                }
            }
            // Once every page is uploaded, this same poll builds the TextureAtlas, reports, frees
            // the remaining Pixmaps and resets all state for a new load.
            if (nextPage < current.data.getPages().size)
                return null;
            TextureAtlas ready = SpineTextureQuality.finish(new TextureAtlas(current.data));
            timing.uploadCpu += System.nanoTime() - cpuStart;
            // Zeroing cpuStart stops the finally block from adding this upload time a second time.
            cpuStart = 0L;
            timing.report("ready", current.data.getPages().size);
            current.release();
            uploading = null;
            pending = null;
            timing = null;
            nextPage = 0;
            return ready;
        } catch (RuntimeException e) {
            timing.uploadCpu += System.nanoTime() - cpuStart;
            cpuStart = 0L;
            timing.report("upload-failed", current.data.getPages().size);
            releaseTextures(current);
            current.release();
            uploading = null;
            pending = null;
            timing = null;
            nextPage = 0;
            throw e;
        } finally {
            if (cpuStart != 0L)
                timing.uploadCpu += System.nanoTime() - cpuStart;
        }
    }

    private static void releaseTextures(PreparedSpineAtlas atlas) {
        for (Page page : atlas.data.getPages()) {
            if (page.texture != null) {
                page.texture.dispose();
                page.texture = null;
            }
        }
    }

    /**
     * While uploading, textures and Pixmaps are freed at once. If only a task exists, a cleanup
     * queued behind it on the single worker waits for its result and frees the Pixmaps, ignoring
     * any failure.
     */
    void dispose() {
        FutureTask<PreparedSpineAtlas> task = pending;
        pending = null;
        if (timing != null) {
            timing.report("disposed", uploading == null ? 0 : uploading.data.getPages().size);
            timing = null;
        }
        if (uploading != null) {
            releaseTextures(uploading);
            uploading.release();
            uploading = null;
        } else if (task != null) {
            WORKER.execute(() -> {
                try {
                    task.get().release();
                } catch (Exception ignored) {
                }
            });
        }
        nextPage = 0;
    }

    private void release() {
        for (Pixmap pixmap : pixels) {
            if (pixmap != null)
                pixmap.dispose();
        }
        pixels.clear();
    }
}
