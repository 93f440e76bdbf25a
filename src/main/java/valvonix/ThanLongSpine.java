/*
 * Draws the Thần Long mount with Spine for each riding character, loading the atlas and skeleton
 * lazily and keeping one animation instance per character. draw is the entry point. It hands
 * catalog-listed mounts to MountCatalog. For the rest it calls load, which can take several frames
 * because the atlas is polled from PreparedSpineAtlas. It then picks stand or run from movement
 * and renders through its own batch while the game's SpriteBatch is paused. All shared state
 * belongs to one SpineAssets session generation: when that changes, everything is disposed and
 * rebuilt.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.valvonix.x6.SharedSkeletonData;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.IdentityHashMap;
import java.util.Map;

/** Renders the Thần Long mount with Spine. */
public final class ThanLongSpine {

  /**
   * Keyed by object identity, so two Char objects that compare equal still get separate instances.
   */
  private static final Map<Char, Instance> instances =
      new IdentityHashMap<Char, Instance>();
  private static final PreparedSpineAtlas preparing = new PreparedSpineAtlas();
  private static FileHandle skeletonInput;
  /**
   * Set once the skeleton file has been located, so later load calls go straight to polling the
   * atlas.
   */
  private static boolean inputsSubmitted;
  private static TextureAtlas atlas;
  private static SkeletonData data;
  private static TwoColorPolygonBatch batch;
  private static SkeletonRenderer renderer;
  private static int mapId = -1;
  /**
   * Once set, draw stops trying until dispose clears it.
   */
  private static boolean failed;
  /**
   * Generation the loaded assets belong to; it is compared with SpineAssets before and after every
   * slow step.
   */
  private static long generation = SpineAssets.sessionGeneration();

  private ThanLongSpine() {}

  private static FileHandle detached(FileHandle file) {
    return file instanceof SpineMemoryFile ? ((SpineMemoryFile) file).detach() : file;
  }

  private static void discardStaleSession() {
    long current = SpineAssets.sessionGeneration();
    if (generation == current) return;
    dispose();
    generation = current;
  }

  private static boolean load() {
    // Returns false without touching anything when the session has moved on; draw then disposes
    // through discardStaleSession.
    if (generation != SpineAssets.sessionGeneration()) return false;
    if (data != null) return true;
    try {
      FileHandle atlasFile = null;
      // The first call resolves the atlas and the skeleton file beside it, named after the last
      // segment of BASE plus .skel.
      if (!inputsSubmitted) {
        atlasFile = SpineAssets.resolve(ThanLongMount.BASE, ".atlas");
        if (atlasFile == null
            || generation != SpineAssets.sessionGeneration()) {
          return false;
        }
        String skeletonPath = ThanLongMount.BASE.substring(ThanLongMount.BASE.lastIndexOf('/') + 1)
            + ".skel";
        FileHandle skeletonFile =
            detached(atlasFile.sibling(skeletonPath));
        if (generation != SpineAssets.sessionGeneration()) return false;
        skeletonInput = skeletonFile;
        inputsSubmitted = true;
      }
      if (generation != SpineAssets.sessionGeneration()) return false;
      // While poll yields null, load returns false and draw retries on the next frame.
      if (atlas == null) atlas = preparing.poll(atlasFile);
      if (atlas == null
          || generation != SpineAssets.sessionGeneration()) {
        return false;
      }

      FileHandle skeletonFile = skeletonInput;
      // The skeleton input is consumed here. If parsing throws, the catch resets inputsSubmitted,
      // so the next attempt resolves the files again.
      skeletonInput = null;
      SkeletonData loaded = SharedSkeletonData.parse(atlas, skeletonFile, ThanLongMount.SCALE, true);
      if (generation != SpineAssets.sessionGeneration()) return false;
      // Both clips are required because draw switches between them; a missing one is treated as a
      // load failure.
      if (loaded.findAnimation(ThanLongMount.ANIMATION) == null
          || loaded.findAnimation(ThanLongMount.RUN_ANIMATION) == null) {
        throw new IllegalStateException("Missing dragon stand/run animation");
      }

      renderer = new SkeletonRenderer();
      renderer.setPremultipliedAlpha(false);
      batch = new TwoColorPolygonBatch();
      data = loaded;
      return true;
    } catch (RuntimeException e) {
      preparing.dispose();
      if (atlas != null) atlas.dispose();
      atlas = null;
      data = null;
      skeletonInput = null;
      inputsSubmitted = false;
      throw e;
    }
  }

  public static synchronized void clearRider(Char rider) {
    // After a session change every instance holds old skeleton data, so all of them are dropped,
    // not just this rider.
    if (generation != SpineAssets.sessionGeneration()) instances.clear();
    else instances.remove(rider);
    MountCatalog.clearRider(rider);
  }

  public static synchronized boolean draw(Graphics g, Char c) {
    discardStaleSession();
    // Catalog mounts are drawn entirely by MountCatalog and never reach the Spine instances below.
    if (ThanLongMount.riding(c) && MountCatalog.get(c) != null) return MountCatalog.draw(g, c);
    if (!ThanLongMount.riding(c) || g == null || failed) {
      clearRider(c);
      return false;
    }
    // A map change drops all instances, since the characters they were built for may no longer be
    // shown.
    if (mapId != GameSrc.gI().mapID) {
      instances.clear();
      mapId = GameSrc.gI().mapID;
    }
    try {
      if (!load()) {
        discardStaleSession();
        return false;
      }
      if (generation != SpineAssets.sessionGeneration()) {
        discardStaleSession();
        return false;
      }
      Instance instance = instances.get(c);
      // A new instance is also made when the same Char object now carries a different entity id.
      if (instance == null || instance.entityId != c.idEntity) {
        instance = new Instance(data, c);
        instances.put(c, instance);
      }
      long now = System.nanoTime();
      // Frame time is capped at 0.1 s, so after a 2 s stall the animation advances only 0.1 s.
      float dt = Math.min((now - instance.lastFrame) / 1_000_000_000f, 0.1f);
      instance.lastFrame = now;
      // Movement means a change in cx or cy within the last 120 ms, as for the catalog mounts: the
      // world steps less often than it draws. The clip is reset only when this flips, so a
      // looping stand or run is not restarted every frame.
      if (c.cx != instance.lastX || c.cy != instance.lastY) instance.movedAt = now;
      boolean moving = now - instance.movedAt < 120_000_000L;
      instance.lastX = c.cx;
      instance.lastY = c.cy;
      if (moving != instance.moving) {
        instance.moving = moving;
        instance.state.setAnimation(0,
            moving ? ThanLongMount.RUN_ANIMATION : ThanLongMount.ANIMATION, true);
      }
      instance.state.update(Math.max(0f, dt));
      instance.state.apply(instance.skeleton);

      float zoom = DataCenter.gI().zoomLevel;
      // Y is negated and X flips with facing; the position is the camera-offset coordinate scaled
      // by the zoom level.
      instance.skeleton.setScaleX(c.isFacingRight() ? -zoom : zoom);
      instance.skeleton.setScaleY(-zoom);
      instance.skeleton.setPosition(
          (c.cx + g.translateX) * zoom,
          (c.cy + g.translateY) * zoom);
      instance.skeleton.updateWorldTransform();

      SpriteBatch sprites = g.getSpriteBatch();
      boolean spritesActive = sprites.isDrawing();
      try {
        // The game's SpriteBatch is ended before the polygon batch begins, and the finally block
        // restarts it even if rendering throws.
        if (spritesActive) sprites.end();
        batch.setProjectionMatrix(sprites.getProjectionMatrix());
        batch.setTransformMatrix(sprites.getTransformMatrix());
        batch.begin();
        renderer.draw(batch, instance.skeleton);
      } finally {
        if (batch != null && batch.isDrawing()) batch.end();
        if (spritesActive && !sprites.isDrawing()) sprites.begin();
      }
      return true;
    } catch (RuntimeException e) {
      // An exception after a session change is blamed on the switch and only cleans up; otherwise
      // failed is set and drawing stops until dispose.
      if (generation != SpineAssets.sessionGeneration()) {
        discardStaleSession();
        return false;
      }
      failed = true;
      Utils.println("Thần Long Spine unavailable: " + e);
      return false;
    }
  }

  public static synchronized void dispose() {
    instances.clear();
    preparing.dispose();
    if (batch != null) batch.dispose();
    if (atlas != null) atlas.dispose();
    batch = null;
    atlas = null;
    data = null;
    skeletonInput = null;
    inputsSubmitted = false;
    renderer = null;
    failed = false;
    mapId = -1;
    // Adopting the current generation lets the next load start fresh.
    generation = SpineAssets.sessionGeneration();
  }

  private static final class Instance {
    final int entityId;
    final Skeleton skeleton;
    final AnimationState state;
    short lastX;
    short lastY;
    boolean moving;
    long movedAt = System.nanoTime() - 1_000_000_000L;
    /**
     * Seeded at creation, so the first frame's dt is the time since the instance was built.
     */
    long lastFrame = System.nanoTime();

    Instance(SkeletonData data, Char c) {
      entityId = c.idEntity;
      lastX = c.cx;
      lastY = c.cy;
      skeleton = new Skeleton(data);
      state = new AnimationState(new AnimationStateData(data));
      state.setAnimation(0, ThanLongMount.ANIMATION, true);
    }
  }

}
