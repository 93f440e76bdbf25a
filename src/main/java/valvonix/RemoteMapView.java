/*
 * Projects the four screen corners back into world space to get the area the batch currently
 * covers, then tests rectangles for overlap with it. update must run before visible in each frame.
 */
package valvonix;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class RemoteMapView {
	private static final Matrix4 inverse = new Matrix4();
	private static final Vector3 corner = new Vector3();
	private static float left, right, top, bottom;

	public static void update(SpriteBatch batch) {
		// The inverse of projection times transform maps normalized device corners from -1 to 1
		// back into world coordinates.
		inverse.set(batch.getProjectionMatrix()).mul(batch.getTransformMatrix()).inv();
		left = top = Float.POSITIVE_INFINITY;
		right = bottom = Float.NEGATIVE_INFINITY;
		for (int x = -1; x <= 1; x += 2) {
			for (int y = -1; y <= 1; y += 2) {
				corner.set(x, y, 0f).prj(inverse);
				left = Math.min(left, corner.x);
				right = Math.max(right, corner.x);
				// top keeps the smallest corner y and bottom the largest.
				top = Math.min(top, corner.y);
				bottom = Math.max(bottom, corner.y);
			}
		}
	}

	public static boolean visible(float x, float y, float width, float height) {
		// Widens the bounds by 2 units on every side, so tiles just at the edge still count as
		// visible.
		return x + width >= left - 2f && x <= right + 2f && y + height >= top - 2f && y <= bottom + 2f;
	}

	public static float top() { return top; }
	public static float bottom() { return bottom; }

	private RemoteMapView() {}
}
