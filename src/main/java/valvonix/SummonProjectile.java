/*
 * Loads a summon's projectile catalog, a small JSON file in the summon's package id plus
 * "_projectile". It validates the catalog against the summon binding and turns it into a Config
 * holding a Spine binding plus launch origin and timing. resolve caches one result per summon
 * binding, including null for absent or rejected catalogs. read validates the catalog and builds
 * the binding by serializing its fields and parsing them with SpineVisualConfig.read.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Resolves the optional projectile Spine for a summon binding from its
 * projectile catalog.
 */
public final class SummonProjectile {
    private SummonProjectile() {}
    /**
     * A null value records a known absence, which containsKey distinguishes from a binding not yet
     * resolved.
     */
    private static final Map<SpineVisualConfig.Binding, Config> cache =
            new WeakHashMap<SpineVisualConfig.Binding, Config>();

    public static final class Config {
        public final SpineVisualConfig.Binding rig;
        public final float originX;
        public final float originY;
        public final int delayMillis;
        public final int flightMillis;
        public final int speedPerTick;

        private Config(SpineVisualConfig.Binding rig, float originX, float originY,
                       int delayMillis, int flightMillis, int speedPerTick) {
            this.rig = rig;
            this.originX = originX;
            this.originY = originY;
            this.delayMillis = delayMillis;
            this.flightMillis = flightMillis;
            this.speedPerTick = speedPerTick;
        }
    }

    /**
     * Only summon bindings qualify, and two specific summon packages never get a projectile.
     */
    static boolean isProjectileApplicable(SpineVisualConfig.Binding value) {
        return value != null && "summon".equals(value.kind)
                && !"summon_susano_lam_song_kiem".equals(value.packageId)
                && !"summon_susano_totsuka_yata".equals(value.packageId);
    }

    /**
     * Synchronized, so cache checks and insertions never interleave between callers.
     */
    public static synchronized Config resolve(SpineVisualConfig.Binding summon) {
        if (!isProjectileApplicable(summon)) return null;
        if (cache.containsKey(summon)) return cache.get(summon);
        try {
            FileHandle file = SpineAssets.resolvePackage(summon.packageId + "_projectile",
                    null, "catalog.json");
            // A null handle is not cached, so resolution is retried on the next call. A handle
            // whose file does not exist is cached as absent.
            if (file == null) return null;
            if (!file.exists()) {
                cache.put(summon, null);
                return null;
            }
            // Catalogs over 16384 bytes are rejected before parsing and cached as null, like any
            // other failure.
            if (file.length() > 16384) {
                throw new IOException("Projectile catalog size");
            }
            Config config = read(new JsonReader().parse(file), summon);
            cache.put(summon, config);
            return config;
        } catch (Exception rejected) {
            cache.put(summon, null);
            Utils.println("Projectile catalog rejected: " + rejected.getClass().getSimpleName());
            return null;
        }
    }

    /** Parses and normalizes a catalog without touching the filesystem. */
    public static Config read(JsonValue root, SpineVisualConfig.Binding summon)
            throws IOException {
        // Every check throws IOException. Runtime failures, such as a missing required key, are
        // wrapped into one, so callers see a single failure type.
        try {
            // The catalog must be version 1 and name the same object id and owner package as the
            // summon.
            if (root == null || !root.isObject() || root.getInt("version", 0) != 1
                    || !"summon".equals(summon.kind)
                    || root.getInt("objectId", -1) != summon.objectId
                    || !summon.packageId.equals(root.getString("ownerPackageId", ""))) {
                throw new IOException("Projectile identity");
            }
            String format = root.getString("format", "");
            if (!"json".equals(format) && !"skel".equals(format)) {
                throw new IOException("Projectile format");
            }
            String packageId = root.getString("packageId", "");
            // For example, owner "summon_x" requires packageId "summon_x_projectile".
            if (!packageId.equals(summon.packageId + "_projectile")) {
                throw new IOException("Projectile package");
            }
            int delay = root.getInt("delayMillis", -1);
            int flight = root.getInt("flightMillis", -1);
            // Delay must be 0..5000 ms and flight 1..10000 ms, the same ranges
            // SummonProjectileFlight accepts.
            if (delay < 0 || delay > 5000 || flight < 1 || flight > 10000) {
                throw new IOException("Projectile timing");
            }
            float ox = num(root, "originX", -10000f, 10000f);
            float oy = num(root, "originY", -10000f, 10000f);

            // The body combines the summon's object id and revision with the projectile package id (as
            // the asset id with '-' read as '_', which asset ids do not allow)
            // and the catalog's path, format, Spine version, config revision, scale and speed. It
            // is then parsed by the same reader as other bindings.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeByte(1);
            out.writeShort(1);
            out.writeByte(1);
            out.writeInt(summon.objectId);
            out.writeUTF(packageId.replace('-', '_'));
            out.writeUTF(summon.revision);
            out.writeUTF(packageId);
            out.writeUTF(root.getString("path"));
            out.writeByte("json".equals(root.getString("format")) ? 0 : 1);
            out.writeUTF(root.getString("spineVersion"));
            out.writeLong(root.getLong("configRevision"));
            // Offsets stay zero; the origin is carried in the Config instead.
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeFloat(num(root, "scale", 0.001f, 8f));
            out.writeFloat(num(root, "speed", 0.01f, 16f));
            // A single animation, mapped to the "loop" key.
            out.writeUTF("title");
            out.writeByte(1);
            out.writeUTF("loop");
            out.writeUTF(root.getString("animation"));

            // The body is framed by a leading constant and its byte length, and only the first
            // parsed binding is kept.
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            DataOutputStream meta = new DataOutputStream(metadata);
            meta.writeInt(SpineVisualConfig.MAGIC);
            meta.writeInt(body.size());
            meta.write(body.toByteArray());
            SpineVisualConfig.Binding binding = SpineVisualConfig.read(
                    new DataInputStream(new ByteArrayInputStream(metadata.toByteArray())))
                    .values().iterator().next();
            // With packageLatest set, the renderer resolves the package with a null revision
            // instead of the summon's revision.
            binding.packageLatest = true;
            // Defaults to 20 when absent and must fit 1..127 for SummonLegacyBullet's byte speed.
            int speedPerTick = root.getInt("speedPerTick", 20);
            if (speedPerTick < 1 || speedPerTick > 127) {
                throw new IOException("Projectile speed");
            }
            return new Config(binding, ox, oy, delay, flight, speedPerTick);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid projectile catalog", invalid);
        }
    }

    /**
     * Requires the key to hold a number, then rejects NaN, infinity and values outside low..high.
     * For example, scale 0 fails the 0.001 lower bound.
     */
    private static float num(JsonValue root, String key, float low, float high)
            throws IOException {
        if (!root.has(key) || !root.get(key).isNumber()) {
            throw new IOException("Missing projectile number");
        }
        float value = root.getFloat(key);
        if (Float.isNaN(value) || Float.isInfinite(value) || value < low || value > high) {
            throw new IOException("Projectile bounds");
        }
        return value;
    }
}
