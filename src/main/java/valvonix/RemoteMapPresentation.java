/*
 * Loads an alternative visual package for a map from a remote service and swaps it in without
 * stalling rendering. The render thread calls frame(id) every frame, and frame submits at most one
 * background task per minute; that task fetches a descriptor, stages and validates the package,
 * and publishes it as pending under the class lock. Later frames promote pending to warming,
 * decode its background PNGs on a second worker, upload one texture per frame, and then make it
 * active and reload the map. configure bumps two counters, generation and authorityGeneration, so
 * stale tasks and warm-ups drop their results. directory, revision and map fall back to
 * RemoteMapRuntime whenever no active candidate matches.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public final class RemoteMapPresentation {
  /**
   * A single daemon thread, so at most one descriptor fetch and package stage runs at a time, and
   * it never keeps the JVM alive on exit.
   */
  private final static ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() { public Thread newThread(Runnable r) { Thread t = new Thread(r, "map-presentation"); t.setDaemon(true); return t; } });
  /**
   * Set by the worker under the class lock once a package is validated, and consumed by frame on
   * the render thread.
   */
  private static volatile Candidate pending;
  /**
   * Read by the worker without the lock when checking whether a fetched revision is already shown,
   * hence volatile.
   */
  private static volatile Candidate active;
  private static Future<?> task;
  private static Candidate warming;
  /**
   * Count of background images in the warming manifest that are already uploaded, in manifest
   * order.
   */
  private static int warmIndex;
  /**
   * Uploaded textures keyed by manifest path, owned here until takeTexture hands one out or a
   * discard disposes them.
   */
  private static final Map<String, Texture> warmed = new HashMap<String, Texture>();
  private static volatile String failedRevision;
  /**
   * The generation at which warming began; if generation moves on, frame abandons the warm-up.
   */
  private static long warmingEpoch;
  private static FutureTask<Pixmap> imageDecode;
  private static String imagePath;
  /**
   * A separate single thread, so PNG decoding never waits behind a slow network fetch; discardWarm
   * relies on its FIFO order.
   */
  private final static ExecutorService imageWorker = Executors.newSingleThreadExecutor(new ThreadFactory() { public Thread newThread(Runnable r) { Thread t = new Thread(r, "presentation-png-decode"); t.setDaemon(true); return t; } });
  /**
   * generation changes only on a full reset and invalidates tasks, warm-ups and the active scene;
   * authorityGeneration also changes when the endpoint or token is replaced and invalidates only
   * in-flight tasks.
   */
  private static long generation, authorityGeneration;
  /**
   * Wall-clock millisecond time before which frame will not start a new poll; zero means poll on
   * the next eligible frame.
   */
  private static long nextPoll;
  private static int polledMap = -1;
  private static int taskMap = -1;
  private static String endpoint, token;

  public synchronized static void configure(String publicEndpoint, String authToken) { configure(publicEndpoint, authToken, false); }
  /**
   * With preserveSelectedScene and an unchanged endpoint, only the token is swapped: no counter
   * moves, so an in-flight request may still publish.
   */
  static synchronized void configure(String publicEndpoint, String authToken, boolean preserveSelectedScene) {
    if(preserveSelectedScene && publicEndpoint != null && publicEndpoint.equals(endpoint) && authToken != null) {
      // A new token forces an immediate poll only when nothing is fetching, pending or warming and
      // the active scene is not for the polled map.
      if(!authToken.equals(token) && (task == null || task.isDone()) && pending == null && warming == null && (active == null || active.id != polledMap)) nextPoll = 0;
      token = authToken;
      return;
    }
    // Any in-flight task sees the changed counter at its next check and returns without
    // publishing.
    authorityGeneration++;
    pending = null;
    nextPoll = 0;
    if(task != null) { task.cancel(true); task = null; }
    taskMap = -1;
    // A full reset also drops the active scene; the next frame then sees warmingEpoch behind
    // generation and discards any warm-up.
    if(!preserveSelectedScene) {
      generation++;
      active = null;
      polledMap = -1;
      failedRevision = null;
    }
    endpoint = publicEndpoint;
    token = authToken;
  }
  public synchronized static void clear() { configure(null, null); }

  public synchronized static void frame(final int id) {
    // A warm-up is dropped if a reset happened, the map is no longer active, the map changed, or
    // the runtime's legacy revision no longer matches the one the package was validated against.
    if(warming != null && (warmingEpoch != generation || !RemoteMapRuntime.active(id) || warming.id != id || !warming.legacy.equals(RemoteMapRuntime.revision(id)))) discardWarm();
    if(pending != null && (!RemoteMapRuntime.active(id) || pending.id != id || !pending.legacy.equals(RemoteMapRuntime.revision(id)))) pending = null;
    // Textures left behind after the active scene was cleared have no owner and are disposed.
    if(active == null && warming == null && !warmed.isEmpty()) discardWarm();
    // A pending candidate identical to the active scene would only redo the same warm-up.
    if(pending != null && active != null && sameScene(active, pending)) pending = null;
    if(warming == null && pending != null) {
      warming = pending;
      pending = null;
      warmIndex = 0;
      warmingEpoch = generation;
      warming.timing.warmStarted = System.nanoTime();
      // Textures from the previous active scene that were never taken are disposed here, before
      // the new warm-up fills the map.
      for(Texture texture : warmed.values()) texture.dispose();
      warmed.clear();
    }
    if(warming != null) {
      final Candidate current = warming;
      try {
        final File root = current.directory;
        current.timing.frames++;
        int seen = 0;
        boolean incomplete = false;
        // At most one background image is decoded or uploaded per frame.
        JsonValue.JsonIterator iterator = current.manifest.get("files").iterator();
        while (iterator.hasNext()) {
          final String path = iterator.next().getString("path");
          // seen counts only background images, because the short-circuit skips the increment for
          // other files. With warmIndex 1 and three images, the first is skipped (seen 0 < 1) and
          // the second is processed.
          if(!backgroundImage(path) || seen++ < warmIndex) continue;
          incomplete = true;
          // Each image takes at least two frames: one to queue the decode and a later one to
          // upload it.
          if(imageDecode == null) {
            final FileHandle file = new FileHandle(new File(root, path));
            final long queued = System.nanoTime();
            imagePath = path;
            imageDecode = new FutureTask<Pixmap>(new Callable<Pixmap>() {
              public Pixmap call() {
                final long started = System.nanoTime();
                current.timing.decodeQueue += started - queued;
                try { return PngDecode.decode(file); }
                finally { current.timing.decode += System.nanoTime() - started; }
              }
            });
            imageWorker.execute(imageDecode);
          } else if(imageDecode.isDone()) {
            Pixmap pixmap;
            try { pixmap = imageDecode.get(); }
            catch(Exception exception) { imageDecode = null; imagePath = null; throw new RuntimeException("Presentation decode failed", exception); }
            imageDecode = null;
            String pixmapPath = imagePath;
            imagePath = null;
            Texture texture = null;
            final long upload = System.nanoTime();
            // Clearing texture after the put keeps the finally block from disposing a texture that
            // now belongs to warmed. The pixmap is always disposed because the texture holds its
            // own copy of the pixels.
            try { texture = new Texture(pixmap); texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); warmed.put(pixmapPath, texture); texture = null; }
            finally { pixmap.dispose(); if(texture != null) texture.dispose(); current.timing.upload += System.nanoTime() - upload; }
            current.timing.images++;
            warmIndex++;
          } else incomplete = true;
          // Only the first unfinished image is handled each frame, whatever state it is in.
          break;
        }
        // incomplete stays false only when every background image is already uploaded, so
        // activation comes one frame after the last upload.
        if(!incomplete) {
          active = current;
          warming = null;
          GameSrc main = GameSrc.gI();
          // The scene is reloaded only if the game is currently showing this map; otherwise the
          // active candidate is used when the map is next loaded.
          if(main.mapID == id) {
            if(main.mapLoaded)
              main.reloadMap(id);
            if(DataCenter.gI().currentScreen instanceof GameSrc)
              ((GameSrc)DataCenter.gI().currentScreen).refresh();
          }
          System.out.println("[Map presentation] Activated map=" + id + " revision=" + current.revision);
          logTiming("activated", id, current.timing);
        }
      } catch(RuntimeException failure) {
        failedRevision = current.revision;
        discardWarm();
        System.err.println("[Map presentation] background preparation failed: " + failure.getClass().getSimpleName() + "; previous scene retained; retry permitted");
        logTiming("warm-failed", id, current.timing);
      }
    }
    // Switching maps allows an immediate poll for the new one.
    if(polledMap != id) { polledMap = id; nextPoll = 0; }
    // A fetch still running for another map is cancelled so the single worker is free for the
    // current map.
    if(task != null && !task.isDone() && taskMap != id && RemoteMapRuntime.active(id)) {
      int cancelledMap = taskMap; task.cancel(true); task = null; taskMap = -1; nextPoll = 0;
      System.out.println("[Map presentation] Cancelled map=" + cancelledMap + " nextMap=" + id + " reason=map-switch");
    }
    // Polling waits while a warm-up or fetch is in progress, and waits for both an endpoint and a
    // token.
    if(!RemoteMapRuntime.active(id) || endpoint == null || token == null || System.currentTimeMillis() < nextPoll || warming != null || (task != null && !task.isDone())) return;
    // If the task finishes without publishing, for example because the revision is already active,
    // the next poll is one minute away. A failing task overwrites this with a shorter delay.
    nextPoll = System.currentTimeMillis() + 60_000L;
    taskMap = id;
    // These snapshots let the task tell, at each checkpoint, whether a reset, a new authority or a
    // map switch happened after it was submitted.
    final long epoch = generation, authorityEpoch = authorityGeneration;
    final String legacy = RemoteMapRuntime.revision(id), origin = endpoint, bearer = token;
    final Timing timing = new Timing();
    task = worker.submit(new Runnable() { public void run() {
      timing.queue = System.nanoTime() - timing.requested;
      try {
        synchronized(RemoteMapPresentation.class) {
          if(epoch != generation || authorityEpoch != authorityGeneration || polledMap != id || Thread.currentThread().isInterrupted()) return;
        }
        JsonValue descriptor = fetch(origin, "/v2/map-presentation/" + id + "/" + legacy, bearer, timing);
        if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Presentation task interrupted");
        String selected = descriptor.getString("presentationRevision");
        String gameplay = descriptor.getString("gameplayRevision");
        // The descriptor must use schema 2, name this map and legacy revision, and carry both
        // revisions as 64 lowercase hex characters; anything else fails before any package
        // download.
        if(descriptor.getInt("schemaVersion") != 2 || descriptor.getInt("mapId") != id || !legacy.equals(descriptor.getString("legacyRevision")) || !selected.matches("[a-f0-9]{64}") || !gameplay.matches("[a-f0-9]{64}")) throw new IOException("Visual identity mismatch");
        Candidate resident = active;
        // The same revision already showing for the same legacy revision needs no staging, so the
        // task ends quietly.
        if(resident != null && resident.id == id && selected.equals(resident.revision) && legacy.equals(resident.legacy)) return;
        synchronized(RemoteMapPresentation.class) {
          if(epoch != generation || authorityEpoch != authorityGeneration || polledMap != id || Thread.currentThread().isInterrupted()) return;
        }
        // The cache sits three directory levels above the runtime's directory for this map.
        File cache = new File(RemoteMapRuntime.directory(id).getParentFile().getParentFile().getParentFile(), "map-presentation-cache");
        long packageStarted = System.nanoTime();
        File staged;
        try { staged = RemoteMapPackage.stage(cache, id, selected, descriptor.getString("manifestHash"), RemoteMapPackage.cdn("/maps/presentation/" + id + "/" + selected + "/")); } finally { timing.packageStage = System.nanoTime() - packageStarted; }
        long validationStarted = System.nanoTime();
        JsonValue manifest = new JsonReader().parse(new FileHandle(new File(staged, "manifest.json")));
        JsonValue map = new JsonReader().parse(new FileHandle(new File(staged, "map.json")));
        JsonValue runtimeSize = RemoteMapRuntime.map(id).get("logical_size");
        JsonValue mapSize = map.get("logical_size");
        JsonValue descriptorSize = descriptor.get("logicalSize");
        // The staged manifest must carry the descriptor's gameplay revision, and the two-element
        // logical size must agree exactly across the runtime map, the staged map.json and the
        // descriptor.
        if(!gameplay.equals(manifest.getString("gameplayRevision")) || mapSize.size != 2 || descriptorSize.size != 2 || runtimeSize.getFloat(0) != mapSize.getFloat(0) || runtimeSize.getFloat(1) != mapSize.getFloat(1) || descriptorSize.getFloat(0) != mapSize.getFloat(0) || descriptorSize.getFloat(1) != mapSize.getFloat(1)) throw new IOException("Visual coordinate mismatch");
        timing.validation = System.nanoTime() - validationStarted;
        timing.ready = System.nanoTime();
        // The final check and the publish share one lock hold, so a configure call cannot land
        // between them.
        synchronized(RemoteMapPresentation.class) { if(epoch != generation || authorityEpoch != authorityGeneration || polledMap != id || Thread.currentThread().isInterrupted()) return; pending = new Candidate(id, legacy, selected, staged, map, manifest, timing); }
        logTiming("prepared", id, timing);
      } catch(Exception exception) {
        boolean current;
        // A superseded task leaves nextPoll alone. A current one retries in ten seconds, or at
        // once if the token was rotated after a 401 or 403.
        synchronized(RemoteMapPresentation.class) { current = epoch == generation && authorityEpoch == authorityGeneration && polledMap == id; if(current) nextPoll = retryAfterTokenRotation(exception, bearer, token) ? 0 : System.currentTimeMillis() + 10_000L; }
        System.err.println("[Map presentation] map=" + id + " elapsedMs=" + ((System.nanoTime() - timing.requested) / 1_000_000L) + " failure=" + exception.getClass().getSimpleName() + (current ? "" : " reason=superseded"));
        logTiming(current ? "prepare-failed" : "prepare-cancelled", id, timing);
      }
    } });
  }

  /**
   * Returns true only for a descriptor HTTP status of 401 or 403 when both tokens are non-null and
   * differ. For example, a 403 sent with token A while the current token is B gives true, and the
   * same 403 with token B gives false.
   */
  static boolean retryAfterTokenRotation(Exception failure, String requestToken, String currentToken) {
    if(!(failure instanceof DescriptorHttpException) || requestToken == null || currentToken == null || requestToken.equals(currentToken)) return false;
    int status = ((DescriptorHttpException)failure).status;
    return status == 401 || status == 403;
  }

  static final class DescriptorHttpException extends IOException {
    final int status;
    DescriptorHttpException(int descriptorStatus) { super("Presentation unavailable"); status = descriptorStatus; }
  }

  /**
   * Fetches and parses the descriptor, recording network and parse time into timing even when a
   * step throws.
   */
  private static JsonValue fetch(String base, String path, String bearer, Timing timing) throws IOException {
    RemoteMapPackage.https(base, "/v2/map-presentation/", bearer);
    long started = System.nanoTime();
    // Stripping one trailing slash avoids a double slash before the path, which always starts with
    // one.
    URL url = new URL(base.replaceAll("/$", "") + path);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    // Redirects are not followed, so any 3xx response fails the status check as a
    // DescriptorHttpException.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setRequestProperty("Authorization", "Bearer " + bearer);
    String json;
    try {
      int status = connection.getResponseCode();
      if(status != 200)
        throw new DescriptorHttpException(status);
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for(int read; (read = input.read(buffer)) != -1;) {
          // The body is capped at 64 KiB before each write; 63,000 bytes held plus a 4,096-byte
          // read would exceed 65,536 and throw.
          if(bytes.size() + read > 64 * 1024) throw new IOException("Descriptor too large");
          bytes.write(buffer, 0, read);
        }
        json = new String(bytes.toByteArray(), "UTF-8");
      }
    } finally {
      connection.disconnect();
      timing.descriptorNetwork = System.nanoTime() - started;
    }
    long parseStarted = System.nanoTime();
    try { return new JsonReader().parse(json); }
    finally { timing.descriptorParse = System.nanoTime() - parseStarted; }
  }

  /**
   * warmStarted of zero marks a candidate that never began warming, so both warm durations print
   * as zero; all durations are nanoseconds divided down to milliseconds.
   */
  private static void logTiming(String stage, int id, Timing timing) {
    long now = System.nanoTime();
    System.out.println(
      "[Map presentation timing] map=" + id +
      " stage=" + stage +
      " elapsedMs=" + ((now - timing.requested) / 1_000_000L) +
      " queueMs=" + (timing.queue / 1_000_000L) +
      " descriptorNetworkMs=" + (timing.descriptorNetwork / 1_000_000L) +
      " descriptorParseMs=" + (timing.descriptorParse / 1_000_000L) +
      " packageStageMs=" + (timing.packageStage / 1_000_000L) +
      " validationMs=" + (timing.validation / 1_000_000L) +
      " readyWaitMs=" + (timing.warmStarted == 0L ? 0L : ((timing.warmStarted - timing.ready) / 1_000_000L)) +
      " warmWallMs=" + (timing.warmStarted == 0L ? 0L : ((now - timing.warmStarted) / 1_000_000L)) +
      " decodeQueueMs=" + (timing.decodeQueue / 1_000_000L) +
      " decodeMs=" + (timing.decode / 1_000_000L) +
      " uploadMs=" + (timing.upload / 1_000_000L) +
      " images=" + timing.images +
      " frames=" + timing.frames);
  }

  static Candidate scenery(int id) { return selected(id); }
  /**
   * The active candidate counts only while its map is active and its legacy revision still equals
   * the runtime's; otherwise callers get null and the accessors below fall back to
   * RemoteMapRuntime.
   */
  private static Candidate selected(int id) {
    Candidate candidate = active;
    return candidate != null && candidate.id == id && RemoteMapRuntime.active(id) && candidate.legacy.equals(RemoteMapRuntime.revision(id)) ? candidate : null;
  }
  public static File directory(int id) { Candidate candidate = selected(id); return candidate == null ? RemoteMapRuntime.directory(id) : candidate.directory; }
  public static String revision(int id) { Candidate candidate = selected(id); return candidate == null ? RemoteMapRuntime.revision(id) : candidate.revision; }
  public static JsonValue map(int id) { Candidate candidate = selected(id); return candidate == null ? RemoteMapRuntime.map(id) : candidate.map; }
  /**
   * A decode already queued cannot be withdrawn, so a follow-up job on the same single-thread
   * worker waits for it and disposes its pixmap; a failed decode leaves nothing to dispose.
   */
  private static void discardWarm() {
    if(imageDecode != null) {
      final FutureTask<Pixmap> abandoned = imageDecode;
      imageDecode = null;
      imagePath = null;
      imageWorker.execute(new Runnable() { public void run() { try { abandoned.get().dispose(); } catch(Exception ignored) {} } });
    }
    for(Texture texture : warmed.values()) texture.dispose();
    warmed.clear();
    warming = null;
    warmIndex = 0;
  }
  /**
   * Removing the texture transfers ownership to the caller, so later discards will not dispose it.
   * Textures are handed out only for the active candidate's directory.
   */
  public synchronized static Texture takeTexture(File root, String path) {
    Candidate candidate = active;
    return candidate != null && candidate.directory.equals(root) ? warmed.remove(path) : null;
  }
  static boolean sameScene(Candidate left, Candidate right) {
    // All four fields must match; the same revision staged in another directory counts as a
    // different scene.
    return left.id == right.id && left.legacy.equals(right.legacy) && left.revision.equals(right.revision) && left.directory.equals(right.directory);
  }
  /**
   * Only PNGs under tiles/ or layers/ are warmed. For example, "tiles/a.png" qualifies and
   * "objects/a.png" does not.
   */
  static boolean backgroundImage(String path) { return path.endsWith(".png") && (path.startsWith("tiles/") || path.startsWith("layers/")); }

  /**
   * True only when every tile of every visible layer exists on disk with non-zero length; a layer
   * without a visible flag counts as visible, and null input or a pack without layers gives false.
   */
  static boolean readyBackground(File root, JsonValue pack) {
    if(root == null || pack == null || pack.get("layers") == null) return false;
    FileHandle base = new FileHandle(root);
    for(JsonValue layer : pack.get("layers")) if(layer.getBoolean("visible", true)) for(JsonValue tile : layer.get("tiles")) {
      FileHandle file = base.child(tile.getString("file"));
      if(!file.exists() || file.length() == 0) return false;
    }
    return true;
  }

  private RemoteMapPresentation() {}

  /**
   * Nanosecond timestamps and durations for one candidate, from the request until activation;
   * requested is fixed when the poll is submitted.
   */
  private static final class Timing {
    final long requested = System.nanoTime();
    long queue, descriptorNetwork, descriptorParse, packageStage, validation, ready, warmStarted;
    long decodeQueue, decode, upload;
    int images, frames;
  }

  /**
   * An immutable snapshot of one validated package: map id, the legacy revision it was checked
   * against, its presentation revision, staged directory, and parsed map and manifest.
   */
  private static final class Candidate {
    final int id;
    final String legacy, revision;
    final File directory;
    final JsonValue map, manifest;
    final Timing timing;
    Candidate(int id, String legacy, String revision, File directory, JsonValue map, JsonValue manifest, Timing timing) {
      this.id = id; this.legacy = legacy; this.revision = revision; this.directory = directory; this.map = map; this.manifest = manifest; this.timing = timing;
    }
  }
}
