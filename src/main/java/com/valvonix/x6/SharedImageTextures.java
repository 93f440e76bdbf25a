/*
 * Uploads each distinct combination of pixel content and texture settings to the GPU once, and
 * hands the same Texture to every caller who asks for it again. acquire builds a key from a
 * SHA-256 of the pixel buffer plus size, format and every construction parameter. It then either
 * increments the existing entry's user count or creates and registers a new entry. Each acquire is
 * balanced by one dispose call, and the GPU texture is freed and the map entry removed only when
 * the count reaches zero. All map and counter access is guarded by the map's monitor.
 */
package com.valvonix.x6;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Reference-counted textures shared between pixmaps with identical pixel content. */
public final class SharedImageTextures {
    private static final Map<String, Entry> entries = new HashMap<>();
    private static long hits;
    private static long misses;

    /**
     * The texture data is built with its dispose-pixmap flag false, so the caller keeps ownership
     * of the source pixmap and must dispose it separately.
     */
    private static final class Entry extends Texture {
        final String key;
        int users = 1;
        Entry(String key, Pixmap pixmap, Pixmap.Format format, boolean mipmaps) {
            super(new PixmapTextureData(pixmap, format, mipmaps, false));
            this.key = key;
        }
        @Override public void dispose() {
            synchronized (entries) {
                // Once the count has reached zero, further dispose calls are ignored, so the count
                // never goes negative and the texture is never disposed twice.
                if (users <= 0) return;
                if (--users == 0) {
                    entries.remove(key);
                    super.dispose();
                }
            }
        }
    }

    public static Texture acquire(Pixmap pixmap) {
        return acquire(pixmap, pixmap.getFormat(), false, Texture.TextureFilter.Nearest,
                Texture.TextureFilter.Nearest, Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
    }

    /** Includes every constructor input so identical pixels with different texture parameters never alias. */
    public static Texture acquire(Pixmap pixmap, Pixmap.Format format, boolean mipmaps, Texture.TextureFilter min,
                                  Texture.TextureFilter mag, Texture.TextureWrap wrapU, Texture.TextureWrap wrapV) {
        // The pixels are hashed before the lock is taken, because hashing only reads the caller's
        // pixmap.
        String key = key(pixmap) + ':' + format + ':' + mipmaps + ':' + min + ':' + mag + ':' + wrapU + ':' + wrapV;
        synchronized (entries) {
            Entry entry = entries.get(key);
            // A hit returns the existing texture unchanged; the filter and wrap settings are
            // applied only when the texture is first created.
            if (entry != null) { entry.users++; hits++; return entry; }
            entry = new Entry(key, pixmap, format, mipmaps);
            entry.setFilter(min, mag);
            entry.setWrap(wrapU, wrapV);
            entries.put(key, entry);
            misses++;
            return entry;
        }
    }

    private static String key(Pixmap pixmap) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Duplicating and then clearing the buffer hashes every byte from 0 to capacity
            // without moving the caller's position or limit.
            ByteBuffer buffer = pixmap.getPixels().duplicate(); buffer.clear(); digest.update(buffer);
            StringBuilder out = new StringBuilder()
                    .append(pixmap.getWidth()).append('x').append(pixmap.getHeight()).append(':').append(pixmap.getFormat()).append(':');
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    public static String stats() { synchronized (entries) { return "sharedImageTextures=" + entries.size() + " hits=" + hits + " uploads=" + misses; } }
    private SharedImageTextures() { }
}
