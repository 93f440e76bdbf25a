/*
 * Plays short Spine skeleton effects over the game view. cast and splash queue timed effects, and
 * draw advances, positions and renders them each frame with its own polygon batch, pausing the
 * caller's sprite batch around that work. Assets load lazily through prewarm and load, possibly
 * over several calls. Any failure sets a flag that silences every method until dispose. All state
 * is static and shared, and the public methods synchronize on the class; reset, called from cast,
 * splash and draw, drops pending effects whenever the map changes.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.ArrayList;
import java.util.Iterator;

public final class DaoSpineFx {
	private static final int LIMIT = 32;
	/**
	 * Effects older than five seconds are dropped in draw even when their animation has not
	 * completed.
	 */
	private static final long MAX_AGE_NANOS = 5_000_000_000L;
	private static final float SPEED = 3f, SKELETON_SCALE = 0.06f, OFFSET_X = -4f, OFFSET_Y = 3f;
	/**
	 * Hit splashes play at 80% of the tuned speed and are drawn 12 units higher, before zoom is
	 * applied.
	 */
	private static final float HIT_RAISE_Y = 12f, HIT_SPEED_MULTIPLIER = 0.8f;
	private static final String BASE = "resource/spine/dao7x/dianwei/DianWei_skill1",
			HIT_BASE = "resource/spine/dao7x/dianwei/305008_attack2_hit",
			ANIMATION = "animation";

	private DaoSpineFx() {
	}

	public static synchronized void cast(Char caster, Entity target) {
		if (failed || caster == null)
			return;
		reset();
		// Evicts the oldest effects first so the list never holds more than LIMIT; with 32 queued,
		// index 0 is dropped before the new effect is added.
		while (effects.size() >= LIMIT)
			effects.remove(0);
		// Anchors the effect to the caster and mirrors it horizontally when caster.dir equals 3 (facing left); the
		// stored x and y are used only when there is no anchor.
		effects.add(new Effect(ThanLongMount.renderX(caster), ThanLongMount.renderY(caster), caster.dir == 3, 0f, caster, false));
	}

	public static synchronized void splash(Entity target) {
		if (failed || target == null)
			return;
		reset();
		while (effects.size() >= LIMIT)
			effects.remove(0);
		// Splashes have no anchor, so they stay at the position captured here even if the target
		// moves.
		effects.add(new Effect(ThanLongMount.renderX(target), ThanLongMount.renderY(target), false, 0f, null, true));
	}

	public static synchronized void prewarm() {
		if (failed || batch != null)
			return;
		// A failure here stays in effect until dispose, because only dispose clears failed.
		try {
			load();
		} catch (Throwable e) {
			failed = true;
			Utils.println("DaoSpineFx prewarm: " + e);
		}
	}

	public static synchronized void draw(Graphics g) {
		reset();
		prewarm();
		if (failed || effects.isEmpty() || g == null)
			return;
		SpriteBatch parent = g.getSpriteBatch();
		boolean parentDrawing = parent.isDrawing();
		try {
			// batch stays null until load finishes every stage, so drawing is skipped while assets
			// are still being prepared.
			if (batch == null)
				return;
			// Ends the caller's batch so its queued sprites are flushed before this batch draws
			// over them; the finally block restarts it.
			if (parentDrawing) {
				parent.end();
			}
			batch.setProjectionMatrix(parent.getProjectionMatrix());
			batch.setTransformMatrix(parent.getTransformMatrix());
			batch.begin();
			// Clamps the step to a tenth of a second so a long stall does not jump an animation
			// far ahead.
			float dt = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
			float zoom = DataCenter.gI().zoomLevel;
			float speed = SpineTuning.daoSpeed, offX = SpineTuning.daoOffsetX, offY = SpineTuning.daoOffsetY;
			for (Iterator<Effect> i = effects.iterator(); i.hasNext();) {
				Effect e = i.next();
				float effectSpeed = e.hit ? speed * HIT_SPEED_MULTIPLIER : speed;
				if (System.nanoTime() - e.created > MAX_AGE_NANOS) {
					i.remove();
					continue;
				}
				if (targetGone(e.anchor)) {
					i.remove();
					continue;
				}
				e.time += dt * effectSpeed;
				// A negative time means a start delay is still pending; the callers here always
				// pass zero delay.
				if (e.time < 0f)
					continue;
				if (e.skeleton == null) {
					e.skeleton = new Skeleton(e.hit ? hitData : data);
					e.state = new AnimationState(new AnimationStateData(e.hit ? hitData : data));
					e.state.setAnimation(0, ANIMATION, false);
				}
				e.state.update(dt * effectSpeed);
				e.state.apply(e.skeleton);
				e.skeleton.setScaleX(e.mirrored ? -zoom : zoom);
				// Y scale is always negative, which flips the skeleton vertically, while X is
				// negated only for mirrored effects.
				e.skeleton.setScaleY(-zoom);
				float dx = e.mirrored ? -offX : offX;
				float actorX = e.anchor == null ? (float) e.x : ThanLongMount.renderX(e.anchor);
				float actorY = e.anchor == null ? (float) e.y : ThanLongMount.renderY(e.anchor);
				// Offsets are added in world units and then multiplied by zoom: with actorX 100,
				// offX 2, g.translateX 10 and zoom 2, x is 224, or 216 when mirrored.
				e.skeleton.setPosition((actorX + dx + g.translateX) * zoom,
						(actorY + offY - (e.hit ? HIT_RAISE_Y : 0f) + g.translateY) * zoom);
				e.skeleton.updateWorldTransform();
				renderer.draw(batch, e.skeleton);
				if (!loggedDraw) {
					loggedDraw = true;
					Utils.println("DaoSpineFx drew zoom=" + zoom + " x=" + actorX + " y=" + actorY + " tx=" + g.translateX
							+ " ty=" + g.translateY);
				}
				// The animation was set to play once, so a completed track 0 ends the effect.
				if (e.state.getCurrent(0).isComplete())
					i.remove();
			}
		} catch (Throwable e) {
			failed = true;
			effects.clear();
			preparingMain.dispose();
			preparingHit.dispose();
			Utils.println("DaoSpineFx: " + e);
		} finally {
			// Restarts the caller's batch only if it was drawing on entry, so the caller gets its
			// batch back in the same state.
			try {
				if (batch != null && batch.isDrawing())
					batch.end();
				if (parentDrawing && !parent.isDrawing())
					parent.begin();
			} catch (Exception ignored) {
			}
		}
	}

	public static synchronized void dispose() {
		effects.clear();
		preparingMain.dispose();
		preparingHit.dispose();
		if (batch != null) {
			batch.dispose();
			batch = null;
		}
		if (atlas != null) {
			atlas.dispose();
			atlas = null;
		}
		if (hitAtlas != null) {
			hitAtlas.dispose();
			hitAtlas = null;
		}
		data = null;
		hitData = null;
		renderer = null;
		failed = false;
		// Resetting mapId makes the next reset call treat the current map as new and clear
		// effects.
		mapId = -1;
	}

	private static final ArrayList<Effect> effects = new ArrayList<>();
	private static final PreparedSpineAtlas preparingMain = new PreparedSpineAtlas(),
			preparingHit = new PreparedSpineAtlas();
	private static boolean failed, loggedDraw;
	private static int mapId = -1;
	private static SkeletonData data;
	private static SkeletonData hitData;
	private static TextureAtlas atlas;
	private static TextureAtlas hitAtlas;
	private static TwoColorPolygonBatch batch;
	private static SkeletonRenderer renderer;

	/**
	 * Loads assets in stages across calls and returns true only once the batch exists. A null
	 * atlas from poll, or finishing the main skeleton data, returns false, so the remaining stages
	 * run on a later prewarm.
	 */
	private static boolean load() {
		if (batch != null)
			return true;
		FileHandle jsonFile = SpineAssets.resolve(BASE, ".json"), atlasFile = SpineAssets.resolve(BASE, ".atlas");
		FileHandle hitJson = SpineAssets.resolve(HIT_BASE, ".json"),
				hitAtlasFile = SpineAssets.resolve(HIT_BASE, ".atlas");
		if (jsonFile == null || atlasFile == null || hitJson == null || hitAtlasFile == null)
			return false;
		if (atlas == null)
			atlas = preparingMain.poll(atlasFile);
		if (atlas == null)
			return false;
		if (data == null) {
			SkeletonJson json = new IosSafeSkeletonJson(atlas);
			json.setScale(SpineTuning.daoScale);
			data = json.readSkeletonData(jsonFile);
			if (data.findAnimation(ANIMATION) == null)
				throw new IllegalStateException("Missing animation " + ANIMATION);
			return false;
		}
		if (hitAtlas == null)
			hitAtlas = preparingHit.poll(hitAtlasFile);
		if (hitAtlas == null)
			return false;
		SkeletonJson hitJsonLoader = new IosSafeSkeletonJson(hitAtlas);
		hitJsonLoader.setScale(SpineTuning.daoScale);
		hitData = hitJsonLoader.readSkeletonData(hitJson);
		if (hitData.findAnimation(ANIMATION) == null)
			throw new IllegalStateException("Missing Dao hit animation " + ANIMATION);
		renderer = new SkeletonRenderer();
		renderer.setPremultipliedAlpha(false);
		batch = new TwoColorPolygonBatch();
		return true;
	}

	/**
	 * Only Mob anchors can end an effect early; other anchors, and null, are never treated as
	 * gone.
	 */
	private static boolean targetGone(Entity e) {
		if (e instanceof Mob) {
			Mob m = (Mob) e;
			return m.hp <= 0 || m.status == 4 || m.status == 5;
		}
		return false;
	}

	private static void reset() {
		// mapId starts at -1, so the first call always counts as a map change and runs prewarm.
		short current = GameSrc.gI().mapID;
		if (mapId != current) {
			prewarm();
			mapId = current;
			effects.clear();
		}
	}

	private static final class Effect {
		final int x, y;
		final boolean mirrored;
		final long created = System.nanoTime();
		final Entity anchor;
		final boolean hit;
		float time;
		Skeleton skeleton;
		AnimationState state;

		Effect(int x, int y, boolean mirrored, float delay, Entity anchor, boolean hit) {
			this.x = x;
			this.y = y;
			this.mirrored = mirrored;
			time = -delay;
			this.anchor = anchor;
			this.hit = hit;
		}
	}

	private static final class IosSafeSkeletonJson extends SkeletonJson {
		IosSafeSkeletonJson(TextureAtlas atlas) {
			super(atlas);
		}

		/**
		 * Overwrites the skeleton object's spine field with a fixed string before the base loader
		 * reads it; files without a skeleton object pass through unchanged.
		 */
		@Override
		protected JsonValue parse(FileHandle file) {
			JsonValue root = super.parse(file);
			JsonValue skeleton = root.get("skeleton");
			if (skeleton != null) {
				skeleton.remove("spine");
				skeleton.addChild("spine", new JsonValue("3.8.75"));
			}
			return root;
		}
	}
}
