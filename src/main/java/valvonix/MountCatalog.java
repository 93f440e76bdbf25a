/*
 * Holds the server-sent mount catalog, keyed by item id, and draws the equipped mount for a
 * character. apply replaces the catalog from a binary stream. get looks up the equipped item and
 * lazily overlays an optional per-package JSON tuning file, caching the result. draw advances
 * per-character motion state and may record a rider socket point, which riderX and riderY use only
 * in the same render frame. clear bumps a session counter so that tuning resolved before it is
 * discarded.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class MountCatalog {
	public static final class Entry {
		/**
		 * The visual's objectId is the catalog key, and it matches the mount item id.
		 */
		final SpineVisualConfig.Binding visual;
		final float seatX, seatY;
		final MountRiderSocket socket;
		Entry(SpineVisualConfig.Binding visual, float seatX, float seatY) {
			this(visual, seatX, seatY, null);
		}

		Entry(SpineVisualConfig.Binding visual, float seatX, float seatY, MountRiderSocket socket) {
			this.visual = visual;
			this.seatX = seatX;
			this.seatY = seatY;
			this.socket = socket;
		}
	}

	/**
	 * Maps a catalog entry, by identity, to its JSON-tuned replacement, or to itself when the
	 * package has no tuning file.
	 */
	private static final Map<Entry, Entry> tuned = new ConcurrentHashMap<>();
	private static volatile Map<Integer, Entry> entries = Collections.emptyMap();
	/**
	 * Incremented by clear; resolves that began in an older session do not cache their result.
	 */
	private static long session;
	/**
	 * Weak keys let motion state disappear with the character.
	 */
	private static final Map<Char, Motion> motion = new WeakHashMap<>();
	private static final class Motion {
		int x, y, map, tickFrame = Integer.MIN_VALUE, socketFrame = Integer.MIN_VALUE;
		float time, seatX, seatY;
		long generation = SpineAssets.sessionGeneration(), moved, frame = System.nanoTime();
		Entry entry; boolean running, flip;
		final Vector2 socketPoint = new Vector2();
	}

	private MountCatalog() {
	}

	public static boolean contains(int itemId) {
		return entries.containsKey(itemId);
	}

	public static Entry get(Char character) {
		Item item = MountEquipment.equipped(character);
		return item == null ? null : resolve(entries.get(Integer.valueOf(item.id)));
	}

	/**
	 * Reads the cache and catalog under the class lock but loads the file outside it, so parsing
	 * never blocks apply.
	 */
	private static Entry resolve(Entry entry) {
		if (entry == null)
			return null;
		Entry resolved; long generation;
		synchronized (MountCatalog.class) {
			resolved = tuned.get(entry);
			if (resolved != null)
				return resolved;
			// The entry was replaced by a newer catalog, so it is used as is and not cached.
			if (entries.get(entry.visual.objectId) != entry)
				return entry;
			generation = session;
		}
		try {
			FileHandle file = SpineAssets.resolvePackage(entry.visual.packageId, null, "mount_visual.json");
			// A null handle is not cached, so the lookup is retried on the next call.
			if (file == null)
				return entry;
			if (!file.exists())
				return cacheResolved(entry, entry, generation);
			// Files over 64 KiB are rejected and the untuned entry is cached.
			if (file.length() > 64L << 10)
				throw new IOException("Mount JSON size");
			resolved = MountVisualJson.read(new JsonReader().parse(file), entry.visual);
		} catch (Exception exception) {
			Utils.println("Mount JSON rejected: " + exception.getClass().getSimpleName());
			resolved = entry;
		}
		return cacheResolved(entry, resolved, generation);
	}

	private static synchronized Entry cacheResolved(Entry entry, Entry resolved, long generation) {
		// Drops the result if clear or apply ran during the file load.
		if (session != generation || entries.get(entry.visual.objectId) != entry)
			return entry;
		// If another thread cached first, its result wins, so every caller sees one instance.
		Entry current = tuned.get(entry);
		if (current != null)
			return current;
		tuned.put(entry, resolved);
		return resolved;
	}

	/**
	 * Keeps the old instance when content is equal, so cached tuning and each Motion.entry
	 * identity survive a resend of an unchanged catalog.
	 */
	static Entry reconcileEntry(Entry current, Entry incoming) {
		return current == null || !current.visual.sameContent(incoming.visual)
				|| Float.floatToIntBits(current.seatX) != Float.floatToIntBits(incoming.seatX)
				|| Float.floatToIntBits(current.seatY) != Float.floatToIntBits(incoming.seatY)
				|| (current.socket == null ? incoming.socket != null : !current.socket.same(incoming.socket))
				? incoming : current;
	}

	public static synchronized void apply(DataInputStream in) {
		try {
			// Limits the stream to 1 MiB and 512 entries; any failure leaves the previous catalog
			// untouched.
			if (in.available() > 1 << 20)
				throw new IOException("Mount catalog size");
			if (in.readInt() != MessageDispatcher.MNT1 || in.readUnsignedByte() != 1)
				throw new IOException("Mount version");
			int count = in.readUnsignedShort();
			if (count > 512)
				throw new IOException("Mount count");
			Map<Integer, Entry> next = new HashMap<>();
			for (int i = 0; i < count; i++) {
				Map<?, SpineVisualConfig.Binding> single = SpineVisualConfig.read(in);
				if (single.size() != 1) throw new IOException("Mount binding count");
				SpineVisualConfig.Binding binding = single.values().iterator().next();
				float seatX = in.readFloat(), seatY = in.readFloat();
				// Each binding must be a mob with an id of at most 32766, finite seats within
				// ±1000 and a run animation; a duplicate objectId fails through put.
				if (!"mob".equals(binding.kind) || binding.objectId > 32766 || Float.isNaN(seatX)
						|| Float.isInfinite(seatX) || Float.isNaN(seatY) || Float.isInfinite(seatY)
						|| Math.abs(seatX) > 1_000f || Math.abs(seatY) > 1_000f || !binding.animations.containsKey("run")
						|| next.put(binding.objectId, new Entry(binding, seatX, seatY)) != null)
					throw new IOException("Mount tuning");
			}
			// Trailing bytes reject the whole payload.
			if (in.available() != 0)
				throw new IOException("Mount tail");
			for (Map.Entry<Integer, Entry> item : next.entrySet())
				item.setValue(reconcileEntry(entries.get(item.getKey()), item.getValue()));
			entries = Collections.unmodifiableMap(next);
			// Cached tuning survives only for entries still present.
			tuned.keySet().retainAll(new HashSet<>(next.values()));
		} catch (Exception exception) {
			Utils.println("Mount catalog rejected: " + exception.getClass().getSimpleName());
		}
	}

	public static boolean draw(Graphics graphics, Char character) {
		Entry entry = get(character);
		if (entry == null || graphics == null)
			return false;
		Motion motion = MountCatalog.motion.get(character);
		short mapId = GameSrc.gI().mapID;
		// Motion restarts when the entry, map or asset session changes, so animation time starts
		// at zero.
		if (motion == null || motion.entry != entry || motion.map != mapId || motion.generation != SpineAssets.sessionGeneration()) {
			motion = new Motion(); motion.x = character.cx; motion.y = character.cy;
			motion.entry = entry; motion.map = mapId; MountCatalog.motion.put(character, motion);
		}
		// Time advances once per render frame, by at most 0.1 s, however often the character is
		// drawn.
		if (motion.tickFrame != Canvas.renderFrame) {
			long now = System.nanoTime();
			motion.time += Math.max(0f, Math.min(.1f, (now - motion.frame) / 1e9f));
			motion.frame = now; motion.tickFrame = Canvas.renderFrame;
			if (motion.x != character.cx || motion.y != character.cy)
				motion.moved = now;
			// A position change within the last 120 ms selects the run animation, otherwise idle.
			boolean recentlyMoved = now - motion.moved < 120_000_000L;
			motion.x = character.cx; motion.y = character.cy; motion.running = recentlyMoved;
		}
		// Invalidates last frame's socket until the renderer supplies a new point.
		motion.socketFrame = Integer.MIN_VALUE;
		boolean drawn = SpineVisualRenderer.drawMount(graphics, motion, entry.visual,
				motion.running ? "run" : "idle", motion.time, character.cx, character.cy,
				character.isFacingLeft(), entry.socket, motion.socketPoint);
		float zoom = DataCenter.gI().zoomLevel;
		if (drawn && entry.socket != null && zoom > 0 && !Float.isNaN(motion.socketPoint.x)
				&& !Float.isNaN(motion.socketPoint.y)) {
			motion.flip = character.isFacingLeft();
			// Converts the screen socket to a character-relative seat: zoom 2, point x 500,
			// translateX -100, cx 300 gives 250 + 100 - 300 = 50.
			motion.seatX = motion.socketPoint.x / zoom - graphics.translateX - character.cx;
			motion.seatY = motion.socketPoint.y / zoom - graphics.translateY - character.cy;
			motion.socketFrame = Canvas.renderFrame;
		}
		return drawn;
	}

	static float riderX(Char character, Entry entry) {
		Motion motion = MountCatalog.motion.get(character);
		// Without a fresh socket, the catalog seat is mirrored when facing left, so seatX 12
		// becomes -12.
		return validSocket(character, entry, motion)
				? motion.seatX : entry.seatX * (character.isFacingLeft() ? -1 : 1);
	}

	static float riderY(Char character, Entry entry) {
		Motion motion = MountCatalog.motion.get(character);
		return validSocket(character, entry, motion) ? motion.seatY : entry.seatY;
	}

	private static boolean validSocket(Char character, Entry entry, Motion motion) {
		// The socket counts only if it was drawn this frame at the character's current position,
		// map, session and facing.
		return entry != null && entry.socket != null && motion != null && motion.entry == entry
				&& motion.socketFrame == Canvas.renderFrame && motion.map == GameSrc.gI().mapID
				&& motion.generation == SpineAssets.sessionGeneration() && motion.x == character.cx
				&& motion.y == character.cy && motion.flip == character.isFacingLeft();
	}

	public static void clearRider(Char character) {
		motion.remove(character);
	}

	public static synchronized void clear() {
		// Bumping the session stops in-flight resolves from caching stale entries.
		session++;
		entries = Collections.emptyMap();
		tuned.clear();
	}
}
