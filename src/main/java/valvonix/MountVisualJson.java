/*
 * Turns one JSON mount object into a MountCatalog.Entry by writing it in the binary config layout
 * and decoding it with SpineVisualConfig.read, so JSON input goes through the same parser as
 * binary input. The binding supplies identity and asset fields, and the JSON must agree with it.
 * Tuning values are range-checked, animations are bounded and must include idle and run, and the
 * rider socket stays optional.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MountVisualJson {
   private MountVisualJson() {
   }

   /**
    * Converts one JSON mount object into a catalog entry by way of the binary config format.
    */
   public static MountCatalog.Entry read(JsonValue root, SpineVisualConfig.Binding binding) throws IOException {
      // itemId must equal binding.objectId and packageId must match. A missing version defaults to
      // 0 and is rejected.
      if (root == null || !root.isObject() || root.getInt("version", 0) != 1 || root.getInt("itemId", -1) != binding.objectId
              || !binding.packageId.equals(root.getString("packageId", ""))) {
         throw new IOException("Mount identity");
      } else {
         // Seat values are checked before anything is written, but they travel on the entry
         // itself, never in the encoded body.
         float seatX = num(root, "seatX", -1000.0F, 1000.0F);
         float seatY = num(root, "seatY", -1000.0F, 1000.0F);
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(body);
         // These fields must follow the order SpineVisualConfig.read expects; moving or dropping
         // one breaks decoding of every later field.
         data.writeByte(1);
         data.writeShort(1);
         data.writeByte(0);
         data.writeInt(binding.objectId);
         data.writeUTF(binding.assetId);
         data.writeUTF(binding.revision);
         data.writeUTF(binding.packageId);
         data.writeUTF(binding.path);
         // Any format other than exactly "json" encodes as 1.
         data.writeByte("json".equals(binding.format) ? 0 : 1);
         data.writeUTF(binding.spineVersion);
         // configRevision defaults to 1 when absent, unlike the tuning fields below, which are
         // required.
         data.writeLong(root.getLong("configRevision", 1L));
         data.writeFloat(num(root, "offsetX", -10000.0F, 10000.0F));
         data.writeFloat(num(root, "offsetY", -10000.0F, 10000.0F));
         // Scale must lie in [0.001, 8] and speed in [0.01, 16], bounds included.
         data.writeFloat(num(root, "scale", 0.001F, 8.0F));
         data.writeFloat(num(root, "speed", 0.01F, 16.0F));
         data.writeUTF("feet");
         JsonValue animations = root.get("animations");
         // Between 2 and 16 entries are allowed, so the count fits the single byte written next.
         // Each entry is written as its key and then its value read as a string.
         if (animations == null || !animations.isObject() || animations.size < 2 || animations.size > 16 || !animations.has("idle")
                 || !animations.has("run")) {
            throw new IOException("Mount animations");
         } else {
            data.writeByte(animations.size);

            for (JsonValue item = animations.child; item != null; item = item.next) {
               data.writeUTF(item.name);
               data.writeUTF(item.asString());
            }

            data.flush();
            // The body is framed with a fixed leading int and its byte length before being
            // decoded.
            ByteArrayOutputStream full = new ByteArrayOutputStream();
            DataOutputStream wrapped = new DataOutputStream(full);
            wrapped.writeInt(SpineVisualConfig.MAGIC);
            wrapped.writeInt(body.size());
            wrapped.write(body.toByteArray());
            wrapped.flush();
            // Only the first decoded binding is used.
            SpineVisualConfig.Binding value = SpineVisualConfig.read(new DataInputStream(new ByteArrayInputStream(full.toByteArray()))).values()
                    .iterator().next();
            value.packageLatest = true;
            // The rider socket is null when the "riderSocket" key is absent, and it throws if the
            // key is present but malformed.
            return new MountCatalog.Entry(value, seatX, seatY, MountRiderSocket.read(root.get("riderSocket")));
         }
      }
   }

   /**
    * A missing key throws rather than falling back to a default. Bounds are inclusive, and NaN
    * fails because it is neither finite nor comparable.
    */
   private static float num(JsonValue root, String name, float min, float max) throws IOException {
      if (!root.has(name)) {
         throw new IOException("Missing mount tuning");
      } else {
         float value = root.getFloat(name);
         if (!Float.isNaN(value) && !Float.isInfinite(value) && !(value < min) && !(value > max)) {
            return value;
         } else {
            throw new IOException("Mount tuning range");
         }
      }
   }
}
