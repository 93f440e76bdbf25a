/*
 * Reads a version-1 JSON playback file for the Moc Long effect and validates it into immutable
 * settings. Each of the launch, flight and hit sections must give an animation name and a scale.
 * The flight section also gives a speed.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Playback settings for the Moc Long effect: launch, flight and hit animations with their scales and flight speed.
 */
final class MocLongVfx {
	final String launch, flight, hit;
	final boolean flightEnabled;
	final float launchScale, flightScale, hitScale, speed;

	private MocLongVfx(JsonValue root) {
		if (root.getInt("version") != 1)
			throw new IllegalArgumentException("MocLong VFX version");
		JsonValue launch = root.get("launch"), flight = root.get("flight"), hit = root.get("hit");
		// The flight animation and speed are still read and checked when flight is disabled.
		flightEnabled = flight.getBoolean("enabled", true);
		this.launch = launch.getString("animation");
		this.flight = flight.getString("animation");
		this.hit = hit.getString("animation");
		launchScale = scale(launch);
		flightScale = scale(flight);
		hitScale = scale(hit);
		speed = flight.getFloat("speed");
		// Speed must be finite and within 1 to 5000; NaN fails the isFinite test.
		if (!Float.isFinite(speed) || speed < 1f || speed > 5_000f)
			throw new IllegalArgumentException("MocLong speed");
	}

	private static float scale(JsonValue value) {
		float scale = value.getFloat("scale");
		// Accepts any finite scale greater than 0 and at most 10.
		if (!Float.isFinite(scale) || scale <= 0f || scale > 10f)
			throw new IllegalArgumentException("MocLong scale");
		return scale;
	}

	/**
	 * Returns null when no playback file resolves; a bad file throws from the parse or the checks
	 * instead.
	 */
	static MocLongVfx poll() {
		FileHandle handle = SpineAssets.resolve("resource/spine/skill70/moc_long/playback", ".json");
		return handle == null ? null : new MocLongVfx(new JsonReader().parse(handle));
	}
}
