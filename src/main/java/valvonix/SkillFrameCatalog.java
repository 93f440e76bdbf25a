/*
 * Loads the skill frame catalog JSON from a resolved package, polling at most once per second
 * until the load either succeeds or fails. validate checks the version, table sizes, name formats
 * and cross references, and throws IllegalArgumentException on the first problem. Any failure
 * makes poll return null and stop trying until reset clears its state.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashSet;
import java.util.Set;

/** Loads and validates the optional skill frame catalog; on failure the shipped frames are kept. */
public final class SkillFrameCatalog {
	/**
	 * Set on success or on any failure; only reset clears it.
	 */
	private static volatile boolean settled;
	private static volatile long retryAt;

	private SkillFrameCatalog() {}

	public static JsonValue poll() {
		if (settled || !SpineAssets.enabled() || System.nanoTime() < retryAt) return null;
		// Moved forward before the attempt, so an unresolved package is retried a second later
		// rather than on every call.
		retryAt = System.nanoTime() + 1_000_000_000L;
		try {
			FileHandle file = SpineAssets.resolvePackage("skill_frame_catalog", null, "catalog.json");
			// An unresolved package leaves settled false, which allows a later retry.
			if (file == null) return null;
			if (!file.exists() || file.length() > 1_048_576L) throw new IllegalArgumentException("Size");
			JsonValue root = new JsonReader().parse(file);
			validate(root);
			settled = true;
			return root;
		} catch (Exception err) {
			settled = true;
			Utils.println("Remote skill catalog rejected; keeping shipped frames");
			return null;
		}
	}

	public static void validate(JsonValue root) {
		if (root == null || !root.isObject() || root.getInt("version", 0) != 1)
			throw new IllegalArgumentException("Version");
		JsonValue images = root.get("images"), bindings = root.get("bindings"), packages = root.get("packages");
		if (images == null || !images.isObject() || images.size < 1 || images.size > 8192
				|| bindings == null || !bindings.isObject() || bindings.size != images.size
				|| packages == null || !packages.isObject() || packages.size < 1 || packages.size > 256)
			throw new IllegalArgumentException("Tables");
		Set<String> names = new HashSet<String>();
		for (JsonValue item = packages.child; item != null; item = item.next)
			if (!names.add(item.name) || !item.name.matches("[a-z0-9_-]{1,64}") || !item.isObject()
					|| !item.getString("revision", "").matches("[a-f0-9]{64}"))
				throw new IllegalArgumentException("Package");
		names.clear();
		for (JsonValue item = images.child; item != null; item = item.next) {
			// The digit pattern is checked before parseInt, so parsing cannot throw for a bad key,
			// and ids stay within 0 to 32767.
			if (!names.add(item.name) || !item.name.matches("[0-9]{1,5}")
					|| Integer.parseInt(item.name) > Short.MAX_VALUE || !item.isArray() || item.size != 4)
				throw new IllegalArgumentException("Frame");
			for (JsonValue value = item.child; value != null; value = value.next)
				if (!value.isLong() || value.asLong() < 1L || value.asLong() > 2048L)
					throw new IllegalArgumentException("Dimensions");
			// Each image must be bound to a package that exists in the packages table.
			if (packages.get(bindings.getString(item.name, "")) == null)
				throw new IllegalArgumentException("Binding");
		}
		names.clear();
		// Together with the equal table sizes, this makes bindings and images cover exactly the
		// same keys.
		for (JsonValue item = bindings.child; item != null; item = item.next)
			if (!names.add(item.name) || images.get(item.name) == null || !item.isString())
				throw new IllegalArgumentException("Binding key");
	}

	public static void reset() {
		settled = false;
		retryAt = 0L;
	}
}
