/*
 * Draws a map's animated decorations from its JSON objects list. Clocks have hands that follow
 * local wall-clock time. Images slide between two x positions on a repeating period and can be
 * cropped to a clip rectangle. Positions are in map units, converted with RemoteMapWeather's scale
 * factors.
 */
package valvonix;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Calendar;

/** Decorative per-map object layer. */
public final class RemoteMapObjects {
	/**
	 * Reused for every clipped object instead of allocating a new region.
	 */
	private static final TextureRegion clipped = new TextureRegion();
	private static final Calendar calendar = Calendar.getInstance();

	/**
	 * Draws the cap texture as a rotated bar from (x, y); an origin at zero x and half the height
	 * makes it pivot on that end.
	 */
	private static void line(Graphics paint, float x, float y, float length, float width, float degrees) {
		float zoom = DataCenter.gI().zoomLevel;
		float scale = RemoteMapWeather.worldScale;
		paint.getSpriteBatch().draw(RemoteMapWeather.cap(),
				(x * RemoteMapWeather.sx * scale + paint.translateX) * zoom,
				(y * RemoteMapWeather.sy * scale + paint.translateY) * zoom,
				0, width * RemoteMapWeather.sy * scale * zoom / 2,
				length * RemoteMapWeather.sx * scale * zoom, width * RemoteMapWeather.sy * scale * zoom, 1, 1, degrees);
	}

	public static void draw(Graphics paint, JsonValue map, float time) {
		JsonValue objects = map.get("objects");
		if (objects == null) return;
		int drawn = 0;
		for (JsonValue descriptor : objects) {
			// Every entry counts toward the cap, including disabled or unknown ones, so only the
			// first 64 are considered.
			if (++drawn > 64) break;
			if (!descriptor.getBoolean("enabled", true)) continue;
			String type = descriptor.getString("type", "");
			if ("clock".equals(type)) {
				float x = descriptor.getFloat("x");
				float y = descriptor.getFloat("y");
				float radius = Math.max(1, Math.min(128, descriptor.getFloat("radius", 29)));
				calendar.setTimeInMillis(System.currentTimeMillis());
				float second = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f;
				float minute = calendar.get(Calendar.MINUTE) + second / 60;
				// Calendar.HOUR is the 12-hour value. The hands turn 30 degrees per hour and 6 per
				// minute or second, shifted by 90; at 3:15:00 the hour hand is at 7.5 and the
				// minute hand at 0.
				float hour = calendar.get(Calendar.HOUR) + minute / 60;
				SpriteBatch batch = paint.getSpriteBatch();
				batch.setColor(.45f, .31f, .15f, 1);
				line(paint, x, y, radius * .50f, radius * .075f, hour * 30 - 90);
				line(paint, x, y, radius * .73f, radius * .05f, minute * 6 - 90);
				batch.setColor(.69f, .29f, .22f, 1);
				line(paint, x, y, radius * .80f, radius * .022f, second * 6 - 90);
				continue;
			}
			if (!"translate".equals(type)) continue;
			TextureRegion image = RemoteMapWeather.image(descriptor.getString("file"));
			if (image == null) continue;
			float period = Math.max(.1f, descriptor.getFloat("period_seconds", 10));
			// The position wraps every period: from_x 0, to_x 200, period 10 and time 25 give
			// fraction 0.5, so x is 100.
			float x = descriptor.getFloat("from_x") + (descriptor.getFloat("to_x") - descriptor.getFloat("from_x"))
					* ((time % period) / period);
			float y = descriptor.getFloat("y");
			float width = descriptor.getFloat("width");
			float height = descriptor.getFloat("height");
			JsonValue cropJson = descriptor.get("clip");
			TextureRegion source = image;
			// Intersects the image with the clip rectangle and trims the texture coordinates by
			// the same fractions; x 0 and width 100 against a clip from 25 to 75 keeps U from a
			// quarter to three quarters of its span.
			if (cropJson != null) {
				float left = Math.max(x, cropJson.getFloat("x"));
				float right = Math.min(x + width, cropJson.getFloat("x") + cropJson.getFloat("width"));
				float top = Math.max(y, cropJson.getFloat("y"));
				float bottom = Math.min(y + height, cropJson.getFloat("y") + cropJson.getFloat("height"));
				if (right <= left || bottom <= top) continue;
				source = clipped;
				source.setRegion(image);
				float u1 = image.getU();
				float v1 = image.getV2();
				float uSpan = image.getU2() - u1;
				float vSpan = image.getV() - v1;
				source.setU(u1 + uSpan * (left - x) / width);
				source.setU2(u1 + uSpan * (right - x) / width);
				// The view is y-down, so the top edge is drawn from V2 and the bottom from V.
				source.setV2(v1 + vSpan * (top - y) / height);
				source.setV(v1 + vSpan * (bottom - y) / height);
				x = left;
				y = top;
				width = right - left;
				height = bottom - top;
			}
			RemoteMapWeather.paint(paint, source, x * RemoteMapWeather.sx, y * RemoteMapWeather.sy,
					width * RemoteMapWeather.sx, height * RemoteMapWeather.sy,
					Math.max(0, Math.min(1, descriptor.getFloat("alpha", 1))));
		}
	}

	private RemoteMapObjects() {
	}
}
