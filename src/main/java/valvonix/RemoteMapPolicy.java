/*
 * Decides whether a map keeps legacy weather, caching each map's runtime settings until its
 * presentation revision changes.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMapPolicy {
	private static final Map<Integer, String> revisions = new HashMap<Integer, String>();
	private static final Map<Integer, JsonValue> policies = new HashMap<Integer, JsonValue>();

	/** Maps without an active remote package always use legacy weather. */
	public static synchronized boolean legacyWeather(int mapId) {
		if (!RemoteMapRuntime.active(mapId)) return true;
		String revision = RemoteMapPresentation.revision(mapId);
		// A missing cache entry compares unequal, so the first call for a map always loads its
		// runtime section.
		if (!revision.equals(revisions.get(mapId))) {
			policies.put(mapId, RemoteMapPresentation.map(mapId).get("runtime"));
			revisions.put(mapId, revision);
		}
		JsonValue policy = policies.get(mapId);
		return policy != null && policy.getBoolean("legacyWeather", false);
	}

	private RemoteMapPolicy() {
	}
}
