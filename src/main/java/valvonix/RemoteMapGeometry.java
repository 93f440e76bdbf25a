/*
 * Converts a map's JSON collision description into a byte layout of big-endian shorts, rejecting
 * any value that is out of bounds or too large for the layout. encode() writes a header with the
 * scaled map size, then a closed ground polygon, then each one-way surface as a point list.
 * scaled() and point() validate and convert every coordinate. Maps whose policy field matches the
 * special value go to GroundMapPolicy instead.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RemoteMapGeometry {
	/**
	 * Rejects NaN, infinite and out-of-range values before rounding; 1234.6 with factor 0.5 gives
	 * 617.
	 */
	private static int scaled(float value, float factor, int limit) throws IOException {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0 || value > limit)
			throw new IOException("Collision coordinate outside map");
		int output = Math.round(value * factor);
		if (output > Short.MAX_VALUE) throw new IOException("Collision exceeds wire format");
		return output;
	}

	private static void point(DataOutputStream data, JsonValue item, float factor, int width, int height)
			throws IOException {
		if (item.size != 2) throw new IOException("Invalid collision point");
		data.writeShort(scaled(item.getFloat(0), factor, width));
		data.writeShort(scaled(item.getFloat(1), factor, height));
	}

	public static byte[] encode(JsonValue map, float scale) throws IOException {
		// This branch returns before any of the checks below run.
		if ("hang_rong_sv2".equals(map.getString("policy", ""))) return GroundMapPolicy.geometry(map, scale);
		int width = map.getInt("width");
		int height = map.getInt("height");
		if (width <= 0 || height <= 0 || width > Short.MAX_VALUE || height > Short.MAX_VALUE
				|| scale <= 0 || scale > 1.0f)
			throw new IOException("Invalid map dimensions or scale");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(output);
		data.writeShort(0);
		data.writeShort(0);
		// The map size is its own limit; width 2000 at scale 0.5 is written as 1000.
		data.writeShort(scaled(width, scale, width));
		data.writeShort(scaled(height, scale, height));
		JsonValue ground = map.get("ground_polygon");
		JsonValue surfaces = map.get("surfaces");
		// At most 254 ground points keeps the count written below, which adds the closing point,
		// within one unsigned byte.
		if (ground == null || ground.size < 3 || ground.size > 254 || surfaces == null
				|| surfaces.size > 4096) throw new IOException("Invalid collision counts");
		data.writeByte(1);
		data.writeByte(ground.size + 1); // close solid polygon
		for (JsonValue item : ground) point(data, item, scale, width, height);
		point(data, ground.get(0), scale, width, height);
		int oneWayCount = 0;
		// Surfaces default to one-way. The only solid surface accepted is the one with id ground,
		// and it is left out of the output.
		for (JsonValue item : surfaces) {
			if (item.getBoolean("one_way", true)) oneWayCount++;
			else if (!"ground".equals(item.getString("id", ""))) throw new IOException("Unsupported solid geometry");
		}
		data.writeShort(oneWayCount);
		for (JsonValue item : surfaces) {
			if (!item.getBoolean("one_way", true)) continue;
			JsonValue curve = item.get("points");
			data.writeBoolean(true);
			if (curve != null) {
				if (curve.size < 2 || curve.size > 128)
					throw new IOException("Invalid curve count");
				data.writeShort(curve.size);
				int previous = -1;
				for (JsonValue point : curve) {
					int pointX = scaled(point.getFloat(0), scale, width);
					// x must strictly increase after scaling; points at 100 and 100.8 with scale
					// 0.5 both round to 50 and are rejected.
					if (pointX <= previous) throw new IOException("Collapsed or reversed curve");
					point(data, point, scale, width, height);
					previous = pointX;
				}
			} else {
				// A platform without a points list becomes a two-point horizontal segment at
				// height y.
				int left = scaled(item.getFloat("x1"), scale, width);
				int right = scaled(item.getFloat("x2"), scale, width);
				int y = scaled(item.getFloat("y"), scale, height);
				if (left >= right) throw new IOException("Invalid platform");
				data.writeShort(2);
				data.writeShort(left);
				data.writeShort(y);
				data.writeShort(right);
				data.writeShort(y);
			}
		}
		data.writeShort(0);
		data.writeShort(0);
		data.flush();
		return output.toByteArray();
	}

	private RemoteMapGeometry() {
	}
}
