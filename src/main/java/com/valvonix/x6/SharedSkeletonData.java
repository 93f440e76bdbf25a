/*
 * Parses Spine skeleton data from a file through a TextureAtlas, and reuses the result when the
 * same file content, scale, format and atlas layout are requested again. Cached entries are held
 * only weakly: a SkeletonData is reused while some caller still references it and can be collected
 * afterwards. Every call reads and hashes the whole file to build the key, even when the result
 * then comes from the cache. The public methods synchronize on the class, which also covers the
 * unsynchronized texture number map.
 */
package com.valvonix.x6;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/** Exact-input shared Spine data. */
public final class SharedSkeletonData {
    private static final Map<String, WeakReference<SkeletonData>> cache = new HashMap<>();
    private static long hits, parses;
    private static long nextTextureId;
    /**
     * Weak keys let a texture's number be dropped once the texture itself becomes unreachable.
     * Numbers are never reused, because the counter only grows.
     */
    private static final Map<Texture, Long> textureIds = new WeakHashMap<>();
    private static long textureId(Texture texture) {
        Long id = textureIds.get(texture);
        if (id == null) { id = ++nextTextureId; textureIds.put(texture, id); }
        return id;
    }

    public static synchronized SkeletonData parse(TextureAtlas atlas, FileHandle file, float scale, boolean binary) {
        String key = key(atlas, file, scale, binary);
        WeakReference<SkeletonData> ref = cache.get(key);
        SkeletonData data = ref == null ? null : ref.get();
        // A hit returns the very instance handed out earlier, so every holder shares one
        // SkeletonData.
        if (data != null) { hits++; return data; }
        if (binary) {
            SkeletonBinary reader = new SkeletonBinary(atlas);
            reader.setScale(scale);
            data = reader.readSkeletonData(file);
        } else {
            SkeletonJson reader = new SkeletonJson(atlas);
            reader.setScale(scale);
            data = reader.readSkeletonData(file);
        }
        parses++;
        // Cleared references are purged on each parse, so the 256 cap counts live entries. Once
        // the cap is reached, new results are still returned but are not cached.
        Iterator<WeakReference<SkeletonData>> it = cache.values().iterator();
        while (it.hasNext()) if (it.next().get() == null) it.remove();
        if (cache.size() < 256) cache.put(key, new WeakReference<>(data));
        return data;
    }
    private static String key(TextureAtlas atlas, FileHandle file, float scale, boolean binary) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(file.readBytes());
            StringBuilder key = new StringBuilder(Base64.getEncoder().encodeToString(hash));
            // Raw float bits keep the scale exact in the key; 1.0f appends 1065353216, and 0.0f
            // and -0.0f stay distinct.
            key.append(':').append(Float.floatToIntBits(scale)).append(':').append(binary);
            // Each region's order, texture and geometry go into the key, so atlases with the same
            // region names but different packing or textures never share parsed data.
            for (TextureAtlas.AtlasRegion r : atlas.getRegions()) {
                Texture texture = r.getTexture();
                key.append('|').append(textureId(texture)).append(':').append(r.name).append(':')
                        .append(r.index).append(':')
                        .append(r.getU()).append(':').append(r.getV()).append(':')
                        .append(r.getU2()).append(':').append(r.getV2()).append(':')
                        .append(r.offsetX).append(':').append(r.offsetY).append(':')
                        .append(r.packedWidth).append(':').append(r.packedHeight).append(':')
                        .append(r.originalWidth).append(':').append(r.originalHeight).append(':')
                        .append(r.degrees).append(':').append(r.rotate);
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    public static synchronized String stats() {
        return "skeletonHits=" + hits + " parses=" + parses;
    }
}
