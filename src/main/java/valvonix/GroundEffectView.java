/*
 * Tracks the world-space rectangle a sprite batch currently shows, so ground effects outside it
 * can be culled. update inverts the batch's combined projection and transform and maps the four
 * clip-space corners back into world space. visible then tests boxes against that rectangle, so
 * update must run with the current matrices first.
 */
package valvonix;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class GroundEffectView{
	private static final Matrix4 inverse=new Matrix4();
	private static final Vector3 corner=new Vector3();
	private static float left,right,top,bottom;
	/** Updates the inclusive world-space view rectangle from the active game batch. */
	public static void update(SpriteBatch batch){
		inverse.set(batch.getProjectionMatrix()).mul(batch.getTransformMatrix()).inv();
		// Bounds start inverted so the min/max over the four corners sets them.
		top=Float.POSITIVE_INFINITY; left=Float.POSITIVE_INFINITY;
		bottom=Float.NEGATIVE_INFINITY; right=Float.NEGATIVE_INFINITY;
		for(int sx=-1;sx<=1;sx+=2)for(int sy=-1;sy<=1;sy+=2){
			corner.set(sx,sy,0).prj(inverse);
			left=Math.min(left,corner.x); right=Math.max(right,corner.x);
			top=Math.min(top,corner.y); bottom=Math.max(bottom,corner.y);
		}
	}
	/** Coordinates are top-left map/runtime coordinates, so {@code y+height} is the lower bound. */
	public static boolean visible(float x,float y,float width,float height){
		// The 2-unit margin counts boxes that just touch an edge as visible.
		return x+width>=left-2f&&x<=right+2f&&y+height>=top-2f&&y<=bottom+2f;
	}
	public static float top(){return top;}
	public static float bottom(){return bottom;}
	private GroundEffectView(){}
}
