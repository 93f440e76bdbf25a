/*
 * Merges optional per-package JSON tuning into a summon Binding. resolve loads catalog.json from
 * the package id plus "_visual". read validates it, writes the binding back out as a framed
 * SpineVisualConfig record with the tuned values, and parses that record again. Results are cached
 * in a weak map and discarded whenever the SpineAssets session generation changes. The file is
 * loaded outside the lock, so two callers may both load it; each checks the cache again before
 * storing, and the later one returns the first result.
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
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class SummonVisualJson {
    private static final Map<SpineVisualConfig.Binding, WeakReference<SpineVisualConfig.Binding>> cache
            = new WeakHashMap<SpineVisualConfig.Binding, WeakReference<SpineVisualConfig.Binding>>();
    private static long cacheGeneration = SpineAssets.sessionGeneration();

    private SummonVisualJson() {
    }

    public static synchronized void clear() {
        cache.clear();
        cacheGeneration = SpineAssets.sessionGeneration();
    }

    public static SpineVisualConfig.Binding resolve(SpineVisualConfig.Binding binding) {
        if (binding == null) return null;
        long generation = SpineAssets.sessionGeneration();
        synchronized (SummonVisualJson.class) {
            // If the generation changed before the lock was taken, the input is returned uncached.
            if (generation != SpineAssets.sessionGeneration()) return binding;
            if (cacheGeneration != generation) {
                cache.clear();
                cacheGeneration = generation;
            }
            WeakReference<SpineVisualConfig.Binding> old = cache.get(binding);
            SpineVisualConfig.Binding known = old == null ? null : old.get();
            if (known != null) return known;
        }
        // Any failure (size, parse or validation) is logged, and the unchanged input is cached. A
        // missing file is cached the same way, so the file is not read again until the generation
        // changes. A null handle returns without caching.
        SpineVisualConfig.Binding result = binding;
        try {
            FileHandle file = SpineAssets.resolvePackage(
                    binding.packageId + "_visual", null, "catalog.json");
            if (file == null) return binding;
            if (file.exists()) {
                // Files larger than 16384 bytes are rejected.
                if (file.length() > 16384L) throw new IOException("Summon tuning size");
                result = read(new JsonReader().parse(file), binding);
            }
        } catch (Exception e) {
            Utils.println("Summon JSON rejected: " + e.getClass().getSimpleName());
        }
        synchronized (SummonVisualJson.class) {
            if (generation != SpineAssets.sessionGeneration()) return binding;
            WeakReference<SpineVisualConfig.Binding> old = cache.get(binding);
            SpineVisualConfig.Binding known = old == null ? null : old.get();
            if (known != null) return known;
            WeakReference<SpineVisualConfig.Binding> reference = new WeakReference<>(result);
            // The entry is stored under both keys, so passing the merged binding back in hits the
            // cache. SummonVisual.draw does this every frame. The values are WeakReferences, so
            // the map never holds a result strongly.
            cache.put(binding, reference);
            cache.put(result, reference);
            return result;
        }
    }

    /**
     * Requires version 1, a matching objectId and packageId, a summon kind, and configRevision of
     * at least 1. Offsets, scale and speed are mandatory and range-checked, and the layer is
     * fixed. Asset, revision, path and animations are copied from base unchanged, which lets
     * SummonVisual.draw adopt the result.
     */
    public static SpineVisualConfig.Binding read(JsonValue value, SpineVisualConfig.Binding base)
            throws IOException {
        if (value == null || !value.isObject() || value.getInt("version", 0) != 1
                || value.getInt("objectId", -1) != base.objectId
                || !base.packageId.equals(value.getString("packageId", ""))
                || !"summon".equals(base.kind)) throw new IOException("Summon tuning identity");
        long revision = value.getLong("configRevision", 0L);
        if (revision < 1L) throw new IOException("Summon tuning revision");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(1);
        data.writeShort(1);
        data.writeByte(2);
        data.writeInt(base.objectId);
        data.writeUTF(base.assetId);
        data.writeUTF(base.revision);
        data.writeUTF(base.packageId);
        data.writeUTF(base.path);
        // The format is encoded as 0 for "json" and 1 for anything else.
        data.writeByte("json".equals(base.format) ? 0 : 1);
        data.writeUTF(base.spineVersion);
        data.writeLong(revision);
        data.writeFloat(num(value, "offsetX", -10000F, 10000F));
        data.writeFloat(num(value, "offsetY", -10000F, 10000F));
        data.writeFloat(num(value, "scale", 0.001F, 8F));
        data.writeFloat(num(value, "speed", 0.01F, 16F));
        data.writeUTF("behind_owner");
        // The animation count is written as a single byte.
        data.writeByte(base.animations.size());
        for (Map.Entry<String, String> item : base.animations.entrySet()) {
            data.writeUTF(item.getKey());
            data.writeUTF(item.getValue());
        }
        data.flush();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream full = new DataOutputStream(framed);
        full.writeInt(SpineVisualConfig.MAGIC);
        full.writeInt(out.size());
        full.write(out.toByteArray());
        full.flush();
        // Takes the first binding from the parsed record. packageLatest is copied over because the
        // record does not carry it.
        SpineVisualConfig.Binding merged = SpineVisualConfig.read(
                new DataInputStream(new ByteArrayInputStream(framed.toByteArray())))
                .values().iterator().next();
        merged.packageLatest = base.packageLatest;
        return merged;
    }

    private static float num(JsonValue value, String key, float min, float max)
            throws IOException {
        // The key must exist and be numeric. NaN, infinite and out-of-range values are rejected.
        if (!value.has(key) || !value.get(key).isNumber()) {
            throw new IOException("Missing summon tuning");
        }
        float output = value.getFloat(key);
        if (Float.isNaN(output) || Float.isInfinite(output) || output < min || output > max) {
            throw new IOException("Summon tuning bounds");
        }
        return output;
    }
}
