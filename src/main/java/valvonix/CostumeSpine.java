/*
 * Maps a character's equipped suit or weapon-slot item to a Spine skeleton definition, loads that
 * skeleton step by step across frames, keeps one animated instance per character, and draws it
 * with weapon and accessory layers around it. Definitions come from the binary block read by
 * apply, from built-in selector entries keyed by a template's idChar, or from bundled default rigs
 * used for dead characters and plain appearances. Rigs are cached by definition id and tied to the
 * SpineAssets session generation. When that generation changes, discardStaleRigs drops rigs,
 * instances, previews, afterimage poses and wardrobe warm-up state. Instances are reset on every
 * map change, and no static state here is locked apart from the volatile definitions reference.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

public final class CostumeSpine {
	/**
	 * Replaced whole by an unmodifiable map in apply, so a reader sees either the previous table
	 * or the complete new one. Keys are suit item ids, or idPartNew for bosses.
	 */
	private static volatile Map<Integer, Definition> definitions = Collections.emptyMap();
	/**
	 * Keyed by Definition.id. Ids read by apply are limited to 0..32766, while selector rigs use
	 * the negated idChar and default rigs use -1001..-1009, so the three sources never share a
	 * key.
	 */
	private static final Map<Integer, Rig> rigs = new HashMap<>();
	/**
	 * Weak keys let an instance be dropped once its Char is unreachable elsewhere. Previews get
	 * their own map so painting a preview of a Char never replaces or advances that Char's world
	 * instance.
	 */
	private static final Map<Char, Instance> instances = new WeakHashMap<>();
	private static final Map<Char, Instance> previews = new WeakHashMap<>();
	/**
	 * True only while drawPreview runs. It routes drawRig to previews, skips the dead-body
	 * fallback, skips weapon preloading, and makes Instance.update stop after advancing time.
	 */
	private static boolean previewMode;
	private static final Map<Char, AfterimagePose> afterimages = new WeakHashMap<>();
	private static final class AfterimagePose { final String animation; final float time;
		AfterimagePose(String animation, float time) { this.animation = animation; this.time = time; }
	}
	/**
	 * Copies the track 0 animation name and time from the source's world instance under the
	 * ghost's key, so the ghost's Instance.update holds that frozen pose instead of running its
	 * own state. Nothing is stored if the source has no instance or no current track.
	 */
	public static void captureAfterimage(Char source, Char ghost) {
		Instance spineInstance = instances.get(source);
		if (spineInstance == null) return;
		TrackEntry current = spineInstance.state.getCurrent(0);
		if (current != null) afterimages.put(ghost, new AfterimagePose(current.getAnimation().getName(), current.getAnimationTime()));
	}
	/**
	 * The old flag is restored in finally, so nested preview calls and exceptions thrown from
	 * paint leave the mode as it was before.
	 */
	public static void drawPreview(Graphics g, Char ch, int x, int y, Vector effects, int h, int frame, boolean flip) {
		boolean previous = previewMode;
		previewMode = true;
		try { ch.paint(g, x, y, effects, h, frame, flip); } finally { previewMode = previous; }
	}
	private static TwoColorPolygonBatch batch;
	private static SkeletonRenderer renderer;
	/**
	 * -1 means no map has been seen yet. Whenever GameSrc reports another mapID, both instance
	 * maps are cleared before drawing.
	 */
	private static int mapId = -1;
	/**
	 * Starts at Long.MIN_VALUE so the first discardStaleRigs call always runs its clearing pass
	 * and records the current generation.
	 */
	private static long renderedGeneration = Long.MIN_VALUE;
	/**
	 * Reused for every draw so computing the placed transform allocates nothing.
	 */
	private static final com.badlogic.gdx.math.Matrix4 placed = new com.badlogic.gdx.math.Matrix4();

	/** Body part ids that fall back to the bundled default costume rigs. */
	private static final int[] DEFAULT_COMPONENTS = { 4, 6, 7, 8, 18, 2, 1, 3, 5 };
	/**
	 * Parallel to DEFAULT_COMPONENTS: index i of one array pairs with index i of the other.
	 */
	private static final Definition[] DEFAULT_DEFS = new Definition[DEFAULT_COMPONENTS.length];
	static {
		for (int i = 0; i < DEFAULT_DEFS.length; i++) {
			// Two-digit code from the index: i = 0 gives "01" with id -1001, and i = 8 gives "09"
			// with id -1009 and path costume/character_default_09/Default_09.
			String code = (i + 1 < 10 ? "0" : "") + (i + 1);
			DEFAULT_DEFS[i] = new Definition(-1001 - i, "costume/character_default_" + code + "/Default_" + code, .25f, "idle", "run", "attack");
		}
	}
	/**
	 * The last summary logged for the local player, kept so an identical selection is not printed
	 * twice.
	 */
	private static String lastLocalSelection = "";
	private static final Vector DEAD_LAYERS = new Vector();

	private CostumeSpine() { }

	/**
	 * same() compares every field except id. A definition that comes back under the same id with
	 * different content therefore makes drawRig and preloadDef dispose the cached rig and build a
	 * new one.
	 */
	private static final class Definition {
		final int id; final String path, stand, run, attack; final float scale;
		Definition(int id, String path, float scale, String stand, String run, String attack) {
			this.id = id; this.path = path; this.scale = scale; this.stand = stand; this.run = run; this.attack = attack;
		}
		boolean same(Definition o) { return o != null && path.equals(o.path) && scale == o.scale && stand.equals(o.stand) && run.equals(o.run) && attack.equals(o.attack); }
	}

	/**
	 * Reads a header int, a version byte that must be 1, a count byte, and then one row per
	 * costume. An empty stream keeps the current table. Any bad header, invalid row, duplicate id
	 * or early end of stream only logs, and the old table stays because definitions is assigned
	 * after every row has parsed.
	 */
	public static void apply(Reader in) {
		try {
			if (in.dis.available() == 0) return;
			if (in.dis.readInt() != MessageDispatcher.SCP1 || in.dis.readUnsignedByte() != 1) throw new java.io.IOException("Unsupported costume block");
			int count = in.dis.readUnsignedByte(); if (count > 255) throw new java.io.IOException("Too many costumes");
			Map<Integer, Definition> read = new HashMap<Integer, Definition>();
			for (int i = 0; i < count; i++) {
				int id = in.dis.readUnsignedShort(); String path = in.dis.readUTF(); float scale = in.dis.readFloat();
				String stand = in.dis.readUTF(), run = in.dis.readUTF(), attack = in.dis.readUTF();
				// Scale is tested as !(scale >= .01f) and !(scale <= 1f), so NaN fails both and is
				// rejected along with values outside 0.01..1. Paths must be exactly two segments
				// below costume/, and animation names must be 1 to 80 characters.
				if (id > 32766 || !path.matches("costume/[a-z0-9_]+/[A-Za-z0-9_]+") || !(scale >= .01f) || !(scale <= 1f)
				|| !stand.matches("[A-Za-z0-9_ -]{1,80}") || !run.matches("[A-Za-z0-9_ -]{1,80}") || !attack.matches("[A-Za-z0-9_ -]{1,80}")
				|| read.containsKey(id)) throw new java.io.IOException("Invalid costume row");
				read.put(id, new Definition(id, path, scale, stand, run, attack));
			}
			definitions = java.util.Collections.unmodifiableMap(read);
		} catch (Exception e) { Utils.println("Costume metadata ignored: " + e); }
	}

	/**
	 * Builds a new Definition on every call, with id equal to the negated special value. Any
	 * special value not in the list returns null.
	 */
	private static Definition selectorDefinition(int special) {
		switch (special) {
		case 169: return new Definition(-169, "costume/character_selector_169/Selector_169_Sasuke", .25f, "idle", "run", "attack");
		case 170: return new Definition(-170, "costume/character_selector_170/Selector_170_Hashirama_Luc_Dao", .25f, "idle", "run", "attack");
		case 171: return new Definition(-171, "costume/character_selector_171/Selector_171_Naruto_Luc_Dao", .25f, "idle", "run", "attack");
		case 172: return new Definition(-172, "costume/character_selector_172/Selector_172_Thanh_Giong_New", .25f, "idle", "run", "attack");
		case 173: return new Definition(-173, "costume/character_selector_173/Selector_173_Black_Panther", .25f, "idle", "run", "attack");
		case 174: return new Definition(-174, "costume/character_selector_174/Selector_174_Naruto_Hien_Nhan", .25f, "idle", "run", "attack");
		case 175: return new Definition(-175, "costume/character_selector_175/Selector_175_IronMan", .25f, "idle", "run", "attack");
		case 176: return new Definition(-176, "costume/character_selector_176/Selector_176_Doctor_Strange", .25f, "idle", "run", "attack");
		case 177: return new Definition(-177, "costume/character_selector_177/Selector_177_Captain_America", .25f, "idle", "run", "attack");
		case 178: return new Definition(-178, "costume/character_selector_178/Selector_178_Sakura_Tiec_Bai_Bien", .25f, "idle", "run", "attack");
		case 189: return new Definition(-189, "costume/character_selector_189/Selector_189_Muzan", .25f, "idle", "run", "attack");
		}
		return null;
	}

	/**
	 * With useCostumeSelect, selectCaiTrang 1 hides the costume, 2 hides the weapon slot and 3
	 * hides both. Otherwise transformed hides the costume, hideFashion hides the weapon slot, and
	 * a non-negative costumeOverride suppresses the costume entirely. arrItemBody must hold more
	 * than 16 slots.
	 */
	private static Definition selected(Char c) {
		boolean hideCostume = c.useCostumeSelect ? c.selectCaiTrang == 1 || c.selectCaiTrang == 3 : c.transformed;
		boolean hideWeapon = c.useCostumeSelect ? c.selectCaiTrang == 2 || c.selectCaiTrang == 3 : c.hideFashion;
		if (hideCostume || !c.useCostumeSelect && c.costumeOverride >= 0 || c.arrItemBody == null || c.arrItemBody.length <= 16) return null;
		Item weapon = c.arrItemBody[16];
		// Slot 16 wins over the suit. For example, idChar 170 yields definition -170 even if the
		// suit has its own entry. If idChar is positive but not a selector value, the result is
		// null and the suit is never checked.
		if (!hideWeapon && weapon != null && weapon.getItemTemplate().idChar > 0) return selectorDefinition(weapon.getItemTemplate().idChar);
		Item suit = c.arrItemBody[14];
		if (suit == null) return null;
		Definition special = selectorDefinition(suit.getItemTemplate().idChar);
		// For the suit in slot 14, a selector match on its idChar is used before the table entry
		// keyed by the suit's item id.
		return special != null ? special : definitions.get(suit.id);
	}

	public static boolean visible(Char c) { return c != null && c.status != 5 && selected(c) != null; }

	/**
	 * Instance.update compares costumeCastSequence against the last value it saw and plays the
	 * attack only if costumeCastNanos is less than 500 ms old.
	 */
	public static void cast(Char c) { c.costumeCastSequence++; c.costumeCastNanos = System.nanoTime(); }

	/**
	 * One rig per definition per session generation. load is polled every frame and moves through
	 * input resolution, atlas preparation and skeleton parsing without blocking.
	 */
	private static final class Rig {
		final Definition def; final long generation = SpineAssets.sessionGeneration();
		TextureAtlas atlas; SkeletonData data; final PreparedSpineAtlas preparing = new PreparedSpineAtlas();
		final PreparedEquipmentRig parsing = new PreparedEquipmentRig();
		boolean failed; long loadStarted, inputsReady, atlasReady; FileHandle skeletonInput; boolean inputsSubmitted;
		JsonValue layers;
		Rig(Definition def) { this.def = def; }
		/**
		 * Returns false while any stage is pending and true once data is ready. Generation is
		 * checked after each stage so that a session switch stops the load. On a runtime failure
		 * the rig is marked failed, disposed and the error rethrown, and because failed is tested
		 * first, the rig never tries to load again.
		 */
		boolean load() {
			if (generation != SpineAssets.sessionGeneration() || failed) return false;
			if (data != null) return true;
			if (loadStarted == 0) loadStarted = System.nanoTime();
			// Equipment rigs read a JSON skeleton plus equipment_layers.json. All other paths read
			// a binary .skel with no layers.
			boolean equipment = def.path.startsWith("costume/character_");
			try {
				FileHandle atlasFile = null;
				if (!inputsSubmitted) {
					atlasFile = SpineAssets.resolve("resource/spine/" + def.path, ".atlas");
					if (atlasFile == null || generation != SpineAssets.sessionGeneration()) return false;
					// The stem is the last path segment, so
					// "costume/character_default_01/Default_01" gives "Default_01" and the sibling
					// file "Default_01.json".
					String stem = def.path.substring(def.path.lastIndexOf('/') + 1);
					FileHandle graphFile = atlasFile.sibling(stem + (equipment ? ".json" : ".skel"));
					if (graphFile instanceof SpineMemoryFile) graphFile = ((SpineMemoryFile) graphFile).detach();
					skeletonInput = graphFile;
					if (equipment) layers = new JsonReader().parse(atlasFile.sibling("equipment_layers.json"));
					inputsReady = System.nanoTime();
					inputsSubmitted = true;
				}
				if (generation != SpineAssets.sessionGeneration()) return false;
				// atlasFile is non-null only on the call that first submits the inputs. Later
				// polls pass null and rely on the preparation already started.
				if (atlas == null) atlas = preparing.poll(atlasFile);
				if (atlas == null || generation != SpineAssets.sessionGeneration()) return false;
				if (atlasReady == 0) atlasReady = System.nanoTime();
				// The skeleton input is handed to the parser once and then cleared, so later polls
				// pass null while the same parse continues.
				FileHandle graph = skeletonInput; skeletonInput = null;
				data = parsing.poll(atlas, graph, def.scale, !equipment);
				if (data == null || generation != SpineAssets.sessionGeneration()) return false;
				// All three configured animations must exist. A missing one throws, which marks
				// the rig failed in the catch below.
				for (String animation : new String[] { def.stand, def.run, def.attack }) if (data.findAnimation(animation) == null) throw new IllegalStateException("Missing " + animation);
				Utils.println("[CostumeReady] " + def.path + " totalMs=" + ((System.nanoTime() - loadStarted) / 1000000L)
						+ " inputsMs=" + ((inputsReady - loadStarted) / 1000000L)
						+ " atlasMs=" + ((atlasReady - inputsReady) / 1000000L)
						+ " rigMs=" + ((System.nanoTime() - atlasReady) / 1000000L));
				return true;
			} catch (RuntimeException e) { failed = true; dispose(); throw e; }
		}
		/**
		 * failed is left untouched, so a rig disposed after a failure still reports failed to
		 * callers that kept a reference to it.
		 */
		void dispose() { preparing.dispose(); parsing.releaseAtlas(atlas); atlas = null; data = null; layers = null; skeletonInput = null; inputsSubmitted = false; atlasReady = 0; inputsReady = 0; loadStarted = 0; }
	}

	/**
	 * Per-character skeleton and animation state built from a ready rig. groundOffset and
	 * visualHeight are fixed at construction from the setup pose.
	 */
	private static final class Instance {
		final Rig rig; final int entity; final Skeleton skeleton; final AnimationState state; final float groundOffset; final int visualHeight;
		int tick = Integer.MIN_VALUE, sequence = -1, x, y; long last = System.nanoTime(), moved, idleSince;
		boolean ruleHideWeapon, wasMounted; boolean posed;
		Instance(Rig rig, Char c) {
			this.rig = rig; entity = c.idEntity; x = c.cx; y = c.cy; skeleton = new Skeleton(rig.data);
			// The "kong" skin is used when present. Otherwise the default skin is used, and if
			// there is none the skeleton keeps no skin.
			if (rig.data.findSkin("kong") != null) skeleton.setSkin("kong");
			else if (rig.data.getDefaultSkin() != null) skeleton.setSkin(rig.data.getDefaultSkin());
			skeleton.setSlotsToSetupPose();
			if (rig.def.path.startsWith("costume/character_")) {
				skeleton.updateWorldTransform(); com.badlogic.gdx.math.Vector2 bounds = new com.badlogic.gdx.math.Vector2(), size = new com.badlogic.gdx.math.Vector2();
				skeleton.getBounds(bounds, size, new com.badlogic.gdx.utils.FloatArray());
				// For equipment rigs, groundY from the layers is scaled by def.scale, so groundY
				// 40 at scale .25 gives 10. Without groundY, the bottom of the setup-pose bounds
				// is used instead.
				groundOffset = rig.layers != null && rig.layers.has("groundY") ? rig.layers.getFloat("groundY") * rig.def.scale : bounds.y;
			} else groundOffset = 0;
			skeleton.updateWorldTransform(); com.badlogic.gdx.math.Vector2 bounds = new com.badlogic.gdx.math.Vector2(), size = new com.badlogic.gdx.math.Vector2();
			skeleton.getBounds(bounds, size, new com.badlogic.gdx.utils.FloatArray());
			// Height above the ground line, never below 1. With bounds.y 10, size.y 70 and
			// groundOffset 10, the result is ceil(10 + 70 - 10) = 70.
			visualHeight = Math.max(1, (int)Math.ceil(bounds.y + size.y - groundOffset));
			state = new AnimationState(new AnimationStateData(rig.data)); state.setAnimation(0, rig.def.stand, true);
		}
		/**
		 * Returns true when the skeleton was posed during this call and false when it was already
		 * updated in this renderFrame. Mount changes, the frame guard, afterimage poses, time
		 * advance, preview mode, casts and attacks are handled in that order before the idle and
		 * movement choice.
		 */
		boolean update(Char c) {
			boolean mounted = c.actionState != 6 && c.hasFashionMountEffect();
			// Getting on or off a mount restarts from the stand pose and absorbs any pending cast,
			// so a cast made before the switch does not play after it.
			if (wasMounted != mounted) {
				wasMounted = mounted; idleSince = 0; moved = System.nanoTime(); sequence = c.costumeCastSequence;
				tick = Integer.MIN_VALUE; posed = false; state.clearTracks(); skeleton.setToSetupPose(); state.setAnimation(0, rig.def.stand, true);
			}
			// Several draw calls in the same render frame advance the animation only once.
			if (tick == Canvas.renderFrame) return false; tick = Canvas.renderFrame;
			AfterimagePose afterimage = afterimages.get(c);
			// An afterimage pose is held at a fixed time on a non-looping track. It is ignored if
			// this rig lacks that animation.
			if (afterimage != null && rig.data.findAnimation(afterimage.animation) != null) {
				TrackEntry current = state.getCurrent(0); if (current == null || !current.getAnimation().getName().equals(afterimage.animation)) current = state.setAnimation(0, afterimage.animation, false);
				current.setTrackTime(afterimage.time); state.apply(skeleton); return true;
			}
			// The frame delta is clamped to 0..0.1 s, so a 0.5 s stall advances the animation by
			// only 0.1 s before the speed setting is applied.
			long now = System.nanoTime(); float seconds = Math.min(.1f, Math.max(0f, (now - last) / 1000000000f)); last = now;
			if (x != c.cx || y != c.cy) moved = now; x = c.cx; y = c.cy; state.update(seconds * PerformanceSettings.speed());
			if (previewMode) { state.apply(skeleton); return true; }
			// The new sequence is recorded even when the cast is older than 500 ms, so a stale
			// cast never plays later. A fresh cast plays the attack once at 1.5x speed.
			if (sequence != c.costumeCastSequence) { sequence = c.costumeCastSequence; if (c.actionState != 6 && now - c.costumeCastNanos < 500000000L) state.setAnimation(0, rig.def.attack, false).setTimeScale(1.5f); }
			TrackEntry current = state.getCurrent(0); boolean attacking = current != null && current.getAnimation().getName().equals(rig.def.attack) && !current.isComplete(); ruleHideWeapon = false;
			if (attacking) idleSince = 0;
			// Outside actionState 6, an unfinished attack is left to run before any other
			// animation is chosen.
			if (c.actionState != 6 && attacking) { state.apply(skeleton); return true; }
			// A position change within the last 120 ms counts as running. After that, the stand
			// animation is used.
			String desired = now - moved < 120000000L ? rig.def.run : rig.def.stand;
			// Equipment rigs map actionState to named animations such as "di_len", "bay", "roi"
			// and "die". Any name this rig lacks falls back to stand.
			if (rig.def.path.startsWith("costume/character_")) {
				switch (c.actionState) {
				case 1: desired = rig.def.run; break; case 2: desired = "di_len"; break; case 3: desired = "bay"; break;
				case 4: desired = "roi"; break; case 6: desired = "die"; break; default: desired = rig.def.stand;
				}
				if (rig.data.findAnimation(desired) == null) desired = rig.def.stand;
			}
			boolean riding = c.actionState != 6 && c.hasFashionMountEffect();
			if (riding) desired = rig.data.findAnimation("ride") != null ? "ride" : rig.def.stand;
			// Idle time starts counting on the first stand frame. After alternateIdleDelay
			// seconds, 5 by default, the alternateIdle animation is used if the rig has it; a
			// delay of 3 switches after 3e9 ns.
			if (rig.def.stand.equals(desired) && !attacking) {
				if (idleSince == 0) idleSince = now;
				String alternate = rig.layers == null ? null : rig.layers.getString("alternateIdle", null);
				float delay = rig.layers == null ? 5f : rig.layers.getFloat("alternateIdleDelay", 5f);
				if (alternate != null && rig.data.findAnimation(alternate) != null && now - idleSince >= (long) (Math.max(0f, delay) * 1E09)) desired = alternate;
			} else idleSince = 0;
			// A state label for the rules. In the default case it is "idle" once idle timing has
			// started and "run" otherwise.
			String baseState = c.actionState == 6 ? "dead" : c.actionState == 1 ? "run" : c.actionState == 2 ? "jump" : c.actionState == 3 ? "fly" : c.actionState == 4 ? "fall" : idleSince != 0 ? "idle" : "run";
			if (riding) baseState = "ride";
			// Health as a percentage, so hp 250 of 1000 gives 25. It is -1 when hpFull is not
			// positive.
			float health = c.hpFull > 0 ? 100f * c.hp / c.hpFull : -1f;
			// Dead characters pass null layers, so no layer rules apply to them.
			CostumeAnimationRules.Result rule = CostumeAnimationRules.select(c.actionState == 6 ? null : rig.layers, baseState,
					idleSince == 0 ? 0f : (now - idleSince) / 1000000000f, health, desired, rig.data);
			ruleHideWeapon = rule.hideWeapon;
			// The track is restarted only when the chosen name or loop flag differs, so an
			// unchanged choice keeps playing without a restart.
			if (current == null || !current.getAnimation().getName().equals(rule.animation) || current.getLoop() != rule.loop) current = state.setAnimation(0, rule.animation, rule.loop);
			current.setTimeScale(rule.speed);
			state.apply(skeleton); return true;
		}
	}

	private static boolean drawDefault(Graphics g, Char c, int body, int x, int y, boolean head) {
		for (int i = 0; i < DEFAULT_COMPONENTS.length; i++) if (DEFAULT_COMPONENTS[i] == body) { drawRig(g, c, x, y, head, DEFAULT_DEFS[i]); return true; }
		return false;
	}

	/**
	 * Draws the default rig for the first shown layer whose partId has one, then draws wings on
	 * top unless actionState is 6. Returns false if no layer matched.
	 */
	public static boolean drawDefaultLayers(Graphics g, Char c, Vector data, int x, int y, boolean head) {
		for (int i = 0; i < data.size(); i++) { PriviRio_AppearanceLayer part = (PriviRio_AppearanceLayer)data.elementAt(i); if (part.isShown() && drawDefault(g, c, part.partId, x, y, head)) {
			if (c.actionState != 6) WingAnimation.draw(g, c.arrItemBody, x, y); return true;
		} }
		return false;
	}

	public static boolean draw(Graphics g, Char c, int x, int y, boolean head) {
		// In the world, dead characters always use the default rig from their base appearance
		// layers, whatever costume they wear.
		if (!previewMode && c.actionState == 6) {
			Vector dead = DEAD_LAYERS; dead.removeAllElements(); DataCenter.gI().appearances[PriviRio_Appearance.index(0,c.gioiTinh,c.idClass,c.idChar,0,0)].fillLayers(dead,0);
			return drawDefaultLayers(g, c, dead, x, y, head);
		}
		Definition definition = selected(c);
		// For the local player, a selection summary is logged only when an input changes.
		if (c.isMe()) {
			Item suit = c.arrItemBody == null || c.arrItemBody.length <= 14 ? null : c.arrItemBody[14];
			Item cosmetic = c.arrItemBody == null || c.arrItemBody.length <= 16 ? null : c.arrItemBody[16];
			int body = suit == null ? -1 : suit.id, fashionId = cosmetic == null ? -1 : cosmetic.id, count = definitions.size();
			Boolean hideFashion = c.hideFashion, transformed = c.transformed; Integer special = c.costumeOverride;
			boolean changed = body != lastBodyId || fashionId != lastFashionId || count != lastDefCount || definition != lastDef
					|| !java.util.Objects.equals(hideFashion, lastHideFashion) || !java.util.Objects.equals(transformed, lastTransformed)
					|| !java.util.Objects.equals(special, lastOverride);
			if (changed) {
				lastBodyId = body; lastFashionId = fashionId; lastDefCount = count; lastDef = definition; lastHideFashion = hideFashion; lastTransformed = transformed;
				lastOverride = special;
				String summary = "body=" + body + " fashion=" + fashionId + " hideFashion=" + hideFashion
						+ " transformed=" + transformed + " override=" + special
						+ " binding=" + (definition == null ? "none" : definition.path)
						+ " definitions=" + count;
				// Selector definitions are new objects on every call, so definition != lastDef can
				// be true each frame. Comparing the summary string stops identical lines from
				// being logged again.
				if (!summary.equals(lastLocalSelection)) {
					lastLocalSelection = summary; Utils.println("[CostumeSelection] " + summary);
				}
			}
		}
		return drawRig(g, c, x, y, head, definition);
	}
	/**
	 * Integer.MIN_VALUE makes the first local-player draw count as changed.
	 */
	private static int lastBodyId = Integer.MIN_VALUE, lastFashionId, lastDefCount;
	private static Object lastHideFashion, lastTransformed, lastOverride; private static Definition lastDef;

	/**
	 * 80 is returned until the boss has a world instance.
	 */
	public static int bossVisualHeight(Char boss) { Instance instance = instances.get(boss); return instance == null ? 80 : instance.visualHeight; }

	public static boolean drawBoss(Graphics g, Char c, int x, int y, boolean head, int idPartNew) {
		return drawRig(g, c, x, y, head, definitions.get(idPartNew));
	}

	/**
	 * Runs its clearing pass once per generation change. It disposes rigs from older generations
	 * and clears every per-character cache and the wardrobe state.
	 */
	private static void discardStaleRigs() {
		long current = SpineAssets.sessionGeneration();
		if (renderedGeneration == current) return; renderedGeneration = current;
		for (Iterator<Rig> i = rigs.values().iterator(); i.hasNext(); ) { Rig rig = i.next(); if (rig.generation != current) { rig.dispose(); i.remove(); } }
		instances.clear(); previews.clear(); afterimages.clear(); wardrobePending = null; wardrobeWarm.clear(); wardrobeScanAt = 0; mapId = -1;
	}

	/**
	 * Returns false only when there is no definition. While loading, after a generation change or
	 * on failure it still returns true, so callers draw nothing else in place of the costume.
	 */
	private static boolean drawRig(Graphics g, Char c, int x, int y, boolean head, Definition definition) {
		discardStaleRigs();
		if (definition == null) return false;
		try {
			if (mapId != GameSrc.gI().mapID) { instances.clear(); previews.clear(); mapId = GameSrc.gI().mapID; }
			Rig rig = rigs.get(definition.id);
			// A missing rig, or one whose contents differ from the definition, is replaced, and
			// the old one is disposed first.
			if (rig == null || !rig.def.same(definition)) { if (rig != null) rig.dispose(); rigs.put(definition.id, rig = new Rig(definition)); }
			FrameProfiler.begin(FrameProfiler.COSTUME_LOAD);
			boolean ready;
			try { ready = rig.load(); } finally { FrameProfiler.end(FrameProfiler.COSTUME_LOAD); }
			if (!previewMode) CostumeWeaponSpine.preload(c);
			if (rig.generation != SpineAssets.sessionGeneration()) { discardStaleRigs(); return true; }
			if (!ready) {
				Instance obsolete = (previewMode ? previews : instances).get(c);
				// While the new rig loads, the character keeps drawing the previous rig it had,
				// provided that rig is ready, not failed and from the current generation.
				if (obsolete != null && obsolete.rig != rig && obsolete.rig.data != null && !obsolete.rig.failed && obsolete.rig.generation == SpineAssets.sessionGeneration()) return drawRig(g, c, x, y, head, obsolete.rig.def);
				return true;
			}
			if (rig.generation != SpineAssets.sessionGeneration()) { discardStaleRigs(); return true; }
			Map<Char, Instance> store = previewMode ? previews : instances;
			Instance instance = store.get(c);
			// A new instance is built when the rig changes or when this Char now carries a
			// different entity id.
			if (instance == null || instance.rig != rig || instance.entity != c.idEntity) {
				long started = ArrivalProfiler.begin();
				try { store.put(c, instance = new Instance(rig, c)); } finally { ArrivalProfiler.asset("costumeInstance", started); }
			}
			FrameProfiler.begin(FrameProfiler.COSTUME_POSE);
			boolean changed;
			try { changed = instance.update(c); } finally { FrameProfiler.end(FrameProfiler.COSTUME_POSE); }
			// head mirrors X. Y is always negated, and both are scaled by zoom.
			float zoom = DataCenter.gI().zoomLevel; Skeleton s = instance.skeleton; float sx = head ? -zoom : zoom, sy = -zoom;
			// The world transform is recomputed only after a pose change or when scale or position
			// differ from what this draw needs.
			if (changed || !instance.posed || s.getScaleX() != sx || s.getScaleY() != sy || s.getX() != 0 || s.getY() != 0) {
				s.setScaleX(sx); s.setScaleY(sy); s.setPosition(0,0); s.updateWorldTransform(); instance.posed = true;
			}
			s.getColor().a = Math.max(0,Math.min(1,g.alpha));
			if (batch == null) { batch = new TwoColorPolygonBatch(); renderer = new SkeletonRenderer(); renderer.setPremultipliedAlpha(false); }
			if (rig.generation != SpineAssets.sessionGeneration()) { discardStaleRigs(); return true; }
			// The parent batch is ended while the polygon batch draws and resumed in finally, even
			// if drawing throws.
			SpriteBatch parent = g.getSpriteBatch(); boolean resume = parent.isDrawing();
			FrameProfiler.begin(FrameProfiler.SPINE);
			try {
				if (resume) parent.end();
				batch.setProjectionMatrix(parent.getProjectionMatrix());
				// Translation is applied in zoomed units, so x 100, translateX -20 and zoom 2 give
				// an X of 160.
				batch.setTransformMatrix(placed.set(parent.getTransformMatrix()).translate((x + g.translateX) * zoom, (y + g.translateY + instance.groundOffset) * zoom, 0));
				batch.begin(); TrackEntry currentTrack = instance.state.getCurrent(0); String animationName = currentTrack.getAnimation().getName(); float animationTime = currentTrack.getAnimationTime();
				// When weaponOnly is set in the layers, both accessory passes are skipped.
				boolean weaponOnly = rig.layers != null && rig.layers.getBoolean("weaponOnly", false);
				if (!weaponOnly) CostumeAccessorySpine.draw(batch, renderer, c, instance.skeleton, definition.scale, animationName, animationTime, true, rig.layers);
				CostumeWeaponSpine.prepare(previewMode ? "preview-draw" : "world-draw");
				boolean weaponFront = rig.layers == null ? CostumeWeaponSpine.front(Math.abs(definition.id), animationName, animationTime) : CostumeWeaponSpine.front(rig.layers, animationName, animationTime);
				boolean hideWeapon = instance.ruleHideWeapon;
				JsonValue hidden = rig.layers == null ? null : rig.layers.get("hiddenAnimations");
				// Any animation named in hiddenAnimations hides the weapon, in addition to the
				// rule's own flag.
				for (JsonValue it = hidden == null ? null : hidden.child; it != null; it = it.next) if (animationName.equals(it.asString())) hideWeapon = true;
				// Draw order is back accessories, the weapon behind, the body, the weapon in
				// front, and then front accessories.
				if (!hideWeapon && !weaponFront) CostumeWeaponSpine.draw(batch, renderer, c, instance.skeleton, definition.scale, animationName, animationTime, previewMode ? "preview-draw" : "world-draw");
				renderer.draw(batch, instance.skeleton);
				if (!hideWeapon && weaponFront) CostumeWeaponSpine.draw(batch, renderer, c, instance.skeleton, definition.scale, animationName, animationTime, previewMode ? "preview-draw" : "world-draw");
				if (!weaponOnly) CostumeAccessorySpine.draw(batch, renderer, c, instance.skeleton, definition.scale, animationName, animationTime, false, rig.layers);
			} finally {
				if (batch.isDrawing()) batch.end();
				if (resume && !parent.isDrawing()) parent.begin();
				FrameProfiler.end(FrameProfiler.SPINE);
			}
			return true;
		} catch (RuntimeException e) { Rig rig = rigs.get(definition.id); if (rig != null) rig.failed = true; Utils.println("Costume " + definition.id + " unavailable: " + e); return true; }
	}

	private static final Set<Integer> wardrobeWarm = new HashSet<Integer>();
	private static Definition wardrobePending; private static long wardrobeScanAt;
	/**
	 * Keeps at most one bag costume loading at a time and polls it until it is ready or failed. It
	 * rescans the bag every 500 ms for suit or weapon items (types 14 and 16) and warms at most
	 * two distinct definitions per generation, skipping the visible one.
	 */
	private static void warmWardrobe(Char c, Rig visible) {
		if (wardrobePending != null) {
			preloadDef(wardrobePending);
			Rig rig = rigs.get(wardrobePending.id); if (rig != null && (rig.data != null || rig.failed)) wardrobePending = null;
			return;
		}
		long now = System.nanoTime();
		if (wardrobeWarm.size() >= 2 || now < wardrobeScanAt || c.arrItemBag == null) return;
		wardrobeScanAt = now + 500000000L;
		for (Item item : c.arrItemBag) {
			if (item == null || item.getItemTemplate() == null) continue;
			byte type = item.getItemTemplate().type; if (type != 14 && type != 16) continue;
			Definition d = definitions.get(item.id); if (d == null) d = selectorDefinition(item.getItemTemplate().idChar);
			if (d == null || d.id == visible.def.id || wardrobeWarm.contains(d.id)) continue;
			Rig rig = rigs.get(d.id); if (rig != null && (rig.data != null || rig.failed)) continue;
			wardrobeWarm.add(d.id); wardrobePending = d; preloadDef(d); return;
		}
	}

	private static long selfTraceGeneration = Long.MIN_VALUE;
	private static int selfTraceMap, selfTraceEntity, selfTraceBody, selfTraceStage;
	private static boolean selfTraceHidden, selfTraceStateFlag;
	/**
	 * Logs the local player's rig stage only when the generation, map, entity, body id, stage,
	 * hidden flag or stateFlag changes.
	 */
	private static void traceSelf(Char c, Definition def) {
		if (c == null || !c.isMe()) return;
		Rig rig = def == null ? null : rigs.get(def.id);
		long generation = SpineAssets.sessionGeneration(); short map = GameSrc.gI().mapID;
		int body = def == null ? -1 : def.id;
		// Stage order is: 0 no rig, 1 failed, 2 skeleton ready, 3 atlas ready and parse pending, 4
		// inputs submitted, 5 not started.
		int stage = rig == null ? 0 : rig.failed ? 1 : rig.data != null ? 2 : rig.atlas != null ? 3 : rig.inputsSubmitted ? 4 : 5;
		if (generation == selfTraceGeneration && map == selfTraceMap && c.idEntity == selfTraceEntity
				&& body == selfTraceBody && stage == selfTraceStage && c.hidden == selfTraceHidden && c.stateFlag == selfTraceStateFlag) return;
		selfTraceGeneration = generation; selfTraceMap = map; selfTraceEntity = c.idEntity;
		selfTraceBody = body; selfTraceStage = stage; selfTraceHidden = c.hidden; selfTraceStateFlag = c.stateFlag;
		Utils.println("[SelfRig] gen=" + generation + " map=" + map + " entity=" + c.idEntity + " body=" + body
				+ " stage=" + (stage == 0 ? "absent" : stage == 1 ? "failed" : stage == 2 ? "ready" : stage == 3 ? "parse" : stage == 4 ? "atlas" : "inputs")
				+ " hidden=" + c.hidden + " status=" + c.status + " A=" + c.stateFlag);
	}

	private static final Vector PRELOAD_LAYERS = new Vector();
	/**
	 * Starts loading the costume a character would draw, or the default rig of its first matching
	 * appearance layer. Once the rig is ready and this is not a preview, it also creates the world
	 * instance ahead of the first draw.
	 */
	public static void preload(Char c) {
		discardStaleRigs();
		if (c == null || c.status == 5) return;
		Definition definition;
		try {
			definition = selected(c);
			if (definition == null) {
				// No costume is selected, so the same default fallback used for dead characters is
				// chosen.
				PRELOAD_LAYERS.removeAllElements(); DataCenter.gI().appearances[PriviRio_Appearance.index(0, c.gioiTinh, c.idClass, c.idChar, 0, 0)].fillLayers(PRELOAD_LAYERS, 0);
				for (int i = 0; i < PRELOAD_LAYERS.size() && definition == null; i++) { PriviRio_AppearanceLayer part = (PriviRio_AppearanceLayer) PRELOAD_LAYERS.elementAt(i);
					if (!part.isShown()) continue; for (int j = 0; j < DEFAULT_COMPONENTS.length; j++) if (DEFAULT_COMPONENTS[j] == part.partId) { definition = DEFAULT_DEFS[j]; break; } }
			}
		} catch (RuntimeException e) { return; }
		// Weapon preloading runs only outside preview mode.
		preloadDef(definition); traceSelf(c, definition); if (definition != null && !previewMode) CostumeWeaponSpine.preload(c);
		if (definition == null || previewMode) return; Rig rig = rigs.get(definition.id);
		// No instance is created until the rig is fully loaded, not failed and from the current
		// session.
		if (rig == null || rig.data == null || rig.failed || rig.generation != SpineAssets.sessionGeneration()) return;
		if (mapId != GameSrc.gI().mapID) { instances.clear(); previews.clear(); mapId = GameSrc.gI().mapID; }
		Instance instance = instances.get(c); if (instance == null || instance.rig != rig || instance.entity != c.idEntity) {
			long started = ArrivalProfiler.begin();
			try { instances.put(c, new Instance(rig, c)); }
			finally { ArrivalProfiler.asset("costumePrewarmInstance", started); }
		}
	}

	public static void preloadBoss(int idPartNew) { preloadDef(definitions.get(idPartNew)); }

	/**
	 * Creates or replaces the cached rig for the definition and advances its load by one step.
	 * Errors mark the rig failed and are logged instead of thrown.
	 */
	private static void preloadDef(Definition definition) {
		discardStaleRigs();
		if (definition == null) return;
		try {
			Rig rig = rigs.get(definition.id); if (rig == null || !rig.def.same(definition)) { if (rig != null) rig.dispose(); rigs.put(definition.id, rig = new Rig(definition)); }
			rig.load();
			if (rig.generation != SpineAssets.sessionGeneration()) discardStaleRigs();
		} catch (RuntimeException e) { Rig rig = rigs.get(definition.id); if (rig != null) rig.failed = true; Utils.println("Costume preload " + definition.id + " failed: " + e); }
	    }

	/**
	 * Releases every rig, the batch and the weapon and accessory caches, and empties the
	 * definition table, so costumes need a new apply before they can be drawn again.
	 */
	public static void dispose() {
		CostumeWeaponSpine.dispose(); CostumeAccessorySpine.dispose(); wardrobePending = null; wardrobeWarm.clear(); wardrobeScanAt = 0;
		instances.clear(); previews.clear();
		for (Rig rig : rigs.values()) rig.dispose(); rigs.clear();
		if (batch != null) batch.dispose(); batch = null; renderer = null; mapId = -1; definitions = java.util.Collections.<Integer, Definition>emptyMap();
	}
}
