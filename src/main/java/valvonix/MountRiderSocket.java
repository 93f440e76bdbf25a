/*
 * Parses a rider anchor from a JSON object and projects it through a Spine bone to find where a
 * rider sits. read checks fixed schema markers and bounds and throws IOException on any mismatch,
 * but returns null when the object is absent, so the anchor is optional. sample reads the bone's
 * current world transform values, so its result follows whatever pose the skeleton last computed.
 */
package valvonix;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;

import java.io.IOException;

/**
 * Immutable, bounds-checked position-only rider anchor.
 */
public final class MountRiderSocket {
   public final String parentBone;

   public final float localX;

   public final float localY;

   public MountRiderSocket(String parentBone, float localX, float localY) {
      this.parentBone = parentBone;
      this.localX = localX;
      this.localY = localY;
   }

   /**
    * Accepts only version 1, name "rider_socket" and positionOnly true. The parent bone name must
    * be 1 to 200 characters long and hold no NUL character.
    */
   public static MountRiderSocket read(JsonValue root) throws IOException {
      if (root == null) {
         return null;
      } else if (root.isObject() && root.getInt("version", 0) == 1 && "rider_socket".equals(root.getString("name", ""))
              && root.getBoolean("positionOnly", false)) {
         String parent = root.getString("parentBone", "");
         if (parent.length() < 1 || parent.length() > 200 || parent.indexOf(0) >= 0) {
            throw new IOException("Mount socket parent");
         } else {
            return new MountRiderSocket(parent, number(root, "localX"), number(root, "localY"));
         }
      } else {
         throw new IOException("Mount socket schema");
      }
   }

   /**
    * The value must be a JSON number, so a quoted "5" fails with the number error rather than
    * being converted. It must also be finite with a magnitude of at most 10000, bounds included.
    */
   private static float number(JsonValue root, String name) throws IOException {
      JsonValue value = root.get(name);
      if (value != null && value.isNumber()) {
         float result = value.asFloat();
         if (!Float.isNaN(result) && !Float.isInfinite(result) && Math.abs(result) <= 10000.0F) {
            return result;
         } else {
            throw new IOException("Mount socket range");
         }
      } else {
         throw new IOException("Mount socket number");
      }
   }

   /**
    * Scales the local offset, then applies the bone's 2x2 world matrix and adds its world
    * position. For example, local (10, 0) at scale 2 on an identity bone at (100, 50) gives (120,
    * 50). It returns false for a missing or inactive bone, and also for a non-finite result, which
    * output still holds.
    */
   public boolean sample(Skeleton skeleton, float scale, Vector2 output) {
      Bone bone = skeleton.findBone(parentBone);
      if (bone != null && bone.isActive()) {
         float scaledX = localX * scale;
         float scaledY = localY * scale;
         output.set(bone.getA() * scaledX + bone.getB() * scaledY + bone.getWorldX(), bone.getC() * scaledX + bone.getD()
                 * scaledY + bone.getWorldY());
         return !Float.isNaN(output.x) && !Float.isInfinite(output.x) && !Float.isNaN(output.y) && !Float.isInfinite(output.y);
      } else {
         return false;
      }
   }

   /**
    * Compares float bits, so NaN matches NaN while 0.0 and -0.0 differ; null never matches.
    */
   public boolean same(MountRiderSocket other) {
      return other != null && parentBone.equals(other.parentBone) && Float.floatToIntBits(localX) == Float.floatToIntBits(other.localX)
              && Float.floatToIntBits(localY) == Float.floatToIntBits(other.localY);
   }
}
