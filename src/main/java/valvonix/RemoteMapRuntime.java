/*
 * Keeps per-map state in parallel concurrent maps keyed by map id: the source directory, scale,
 * revision hash, encoded collision bytes, socket-delivered JSON and the revision the session has
 * selected. prepare installs a map from a directory whose name carries its hash, while bootstrap
 * installs JSON received over the socket for a catalog-advertised revision and selects it at once.
 * select marks a prepared revision for the session, and reader hands out the encoded geometry only
 * while that selection still matches the stored revision. clearSession drops every selection and
 * all socket-installed data. Every public method synchronizes on the class, so the maps change
 * together.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteMapRuntime {
	private static final ConcurrentHashMap<Integer, File> directories = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, Float> scales = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, byte[]> prepared = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, String> revisions = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, JsonValue> socketMaps = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, JsonValue> socketCollisions = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, String> selected = new ConcurrentHashMap<>();

	/** Validates a verified map directory and caches its encoded collision geometry. */
	public static synchronized void prepare(int mapId, String sha256, File directory, float scale) throws IOException {
		// The hash must be exactly 64 lowercase hex characters and the directory name must begin
		// with that hash followed by "-verified-"; otherwise nothing is read and an IOException is
		// thrown.
		if (sha256 == null || directory == null || !sha256.matches("[a-f0-9]{64}")
				|| !directory.getName().startsWith(sha256 + "-verified-"))
			throw new IOException("Unverified map directory");
		Float existingScale = scales.get(mapId);
		// Returns early when nothing would change: same directory and hash, a bit-identical scale,
		// bytes already cached, no conflicting selection and the collision file still present.
		// Comparing floatToIntBits distinguishes 0f from -0f.
		if (directory.equals(directories.get(mapId)) && sha256.equals(revisions.get(mapId)) && existingScale != null
				&& Float.floatToIntBits(existingScale) == Float.floatToIntBits(scale)
				&& prepared.containsKey(mapId) && (!selected.containsKey(mapId) || sha256.equals(selected.get(mapId)))
				&& new File(directory, "collision.json").isFile())
			return;
		JsonValue collision = new JsonReader().parse(new FileHandle(new File(directory, "collision.json")));
		if (collision.getInt("map_id") != mapId)
			throw new IOException("Wrong map identity");
		// Once a revision is selected, a different one is refused until clearSession clears the
		// selection.
		if (selected.containsKey(mapId) && !sha256.equals(selected.get(mapId)))
			throw new IOException("Cannot replace active map revision; leave map/session first");
		// For map 107 only, when the socket already supplied this revision, the package's
		// collision JSON must serialize to the identical text.
		if (mapId == GroundMapPolicy.MAP_ID && socketCollisions.containsKey(mapId) && sha256.equals(revisions.get(mapId))
				&& !socketCollisions.get(mapId).toJson(JsonWriter.OutputType.json)
						.equals(collision.toJson(JsonWriter.OutputType.json)))
			throw new IOException("Ground navigation changed within revision");
		byte[] candidate = RemoteMapGeometry.encode(collision, scale);
		// When the same revision arrived over the socket, the directory's encoded geometry must
		// match it byte for byte.
		if (socketMaps.containsKey(mapId) && sha256.equals(revisions.get(mapId))
				&& !Arrays.equals(candidate, prepared.get(mapId)))
			throw new IOException("Socket/package geometry mismatch");
		if (mapId == GroundMapPolicy.MAP_ID)
			GroundMapPolicy.registerTemplate(mapId,
					new JsonReader().parse(new FileHandle(new File(directory, "map.json"))));
		// State is written only after every check has passed, so a failed prepare leaves the
		// earlier entry intact. Dropping the socket entries makes map and collision read from the
		// directory from now on.
		prepared.put(mapId, candidate);
		directories.put(mapId, directory);
		scales.put(mapId, scale);
		revisions.put(mapId, sha256);
		socketMaps.remove(mapId);
		socketCollisions.remove(mapId);
	}

	public static synchronized void select(int mapId, String sha256) throws IOException {
		if (!sha256.equals(revisions.get(mapId)))
			throw new IOException("Required map revision is not ready");
		selected.put(mapId, sha256);
	}

	public static synchronized boolean active(int mapId) {
		String selectedSha = selected.get(mapId);
		return selectedSha != null && selectedSha.equals(revisions.get(mapId));
	}

	public static synchronized Reader reader(int mapId) throws IOException {
		if (!active(mapId))
			throw new IOException("Negotiated map unavailable");
		byte[] bytes = prepared.get(mapId);
		if (bytes == null)
			throw new IOException("Map not prepared");
		// Hands out a copy, so a caller cannot alter the cached bytes.
		return new Reader(bytes.clone());
	}

	/** Returns the prepared directory of a map. */
	public static synchronized File directory(int mapId) {
		return directories.get(mapId);
	}

	public static synchronized float scale(int mapId) {
		// Unboxes the stored value, so the map must have been prepared or bootstrapped first.
		return scales.get(mapId);
	}

	public static synchronized String revision(int mapId) {
		return revisions.get(mapId);
	}

	/**
	 * Selections are cleared for every map, but only socket-installed maps lose their cached data;
	 * directory-prepared maps keep it and can be selected again without another prepare.
	 */
	public static synchronized void clearSession() {
		selected.clear();
		for (Integer mapId : socketMaps.keySet()) {
			prepared.remove(mapId);
			directories.remove(mapId);
			scales.remove(mapId);
			revisions.remove(mapId);
		}
		socketMaps.clear();
		socketCollisions.clear();
	}

	/** Loads map and collision data received over the socket for an advertised revision. */
	public static synchronized void bootstrap(int mapId, String sha256, float scale,
			byte[] payload, File storageRoot) throws IOException {
		RemoteMapCatalog.Entry entry = RemoteMapCatalog.entries().get(mapId);
		// The revision and scale must equal the catalog entry exactly, and the payload may hold at
		// most 1048576 bytes.
		if (entry == null || !entry.revision.equals(sha256)
				|| Float.floatToIntBits(entry.scale) != Float.floatToIntBits(scale)
				|| payload.length > 1048576)
			throw new IOException("Unadvertised map bootstrap");
		// The payload is a UTF-8 JSON object that must carry both a "map" and a "collision"
		// member.
		JsonValue root = new JsonReader().parse(new String(payload, "UTF-8"));
		JsonValue map = root.get("map");
		JsonValue collision = root.get("collision");
		if (map == null || collision == null || collision.getInt("map_id") != mapId)
			throw new IOException("Invalid map bootstrap identity");
		byte[] candidate = RemoteMapGeometry.encode(collision, scale);
		// Receiving the already active or directory-prepared revision again only selects it,
		// provided the geometry is identical; any difference is rejected.
		if (sha256.equals(revisions.get(mapId)) && (active(mapId)
				|| (!socketMaps.containsKey(mapId) && prepared.containsKey(mapId)))) {
			if (!Arrays.equals(candidate, prepared.get(mapId))
					|| (mapId == GroundMapPolicy.MAP_ID && !collision(mapId).toJson(JsonWriter.OutputType.json)
							.equals(collision.toJson(JsonWriter.OutputType.json))))
				throw new IOException("Socket geometry changed within revision");
			selected.put(mapId, sha256);
			return;
		}
		if (selected.containsKey(mapId) && !sha256.equals(selected.get(mapId)))
			throw new IOException("Active map revision changed");
		GroundMapPolicy.registerTemplate(mapId, map);
		socketMaps.put(mapId, map);
		socketCollisions.put(mapId, collision);
		prepared.put(mapId, candidate);
		scales.put(mapId, scale);
		revisions.put(mapId, sha256);
		// Only a path under storageRoot/mapId named after the hash is recorded; nothing is created
		// here, and map and collision prefer the socket JSON while it is stored.
		directories.put(mapId, new File(new File(storageRoot, Integer.toString(mapId)), sha256 + "-socket"));
		// Unlike prepare, a bootstrap selects the revision immediately.
		selected.put(mapId, sha256);
	}

	/**
	 * Socket JSON wins; otherwise map.json is parsed again from the directory on every call.
	 */
	public static synchronized JsonValue map(int mapId) {
		JsonValue socket = socketMaps.get(mapId);
		return socket != null ? socket
				: new JsonReader().parse(new FileHandle(new File(directory(mapId), "map.json")));
	}

	public static synchronized JsonValue collision(int mapId) {
		JsonValue socket = socketCollisions.get(mapId);
		return socket != null ? socket
				: new JsonReader().parse(new FileHandle(new File(directory(mapId), "collision.json")));
	}

	private RemoteMapRuntime() {}
}
