/*
 * Decodes encoded image bytes into Pixmaps and keeps a copy of recently decoded pixels, keyed by
 * the SHA-256 of the exact input slice. On a hit it allocates a fresh Pixmap and copies the cached
 * pixels into it, so every caller owns, and must dispose, its own pixmap. On a miss it decodes
 * normally and caches the result if it is small enough, evicting least recently used entries to
 * stay within the byte limit.
 */
package com.valvonix.x6;

import com.badlogic.gdx.graphics.Pixmap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Bounded exact-PNG decode cache; returns independent pixmaps. */
public final class SharedPngDecode {
    /**
     * The property is in MiB and is clamped to 4–64: 100 gives 64 MiB, 1 gives 4 MiB, and unset
     * gives 32 MiB.
     */
    private static final long LIMIT = Math.max(4L, Math.min(64L,
            Long.getLong("privirio.x6.pngCacheMB", 32L))) * 1024L * 1024L;
    private static final class Pixels { byte data[]; Pixmap.Format format; int width, height; }
    /**
     * The final true selects access order, so iteration starts at the least recently used entry.
     */
    private static final LinkedHashMap<String, Pixels> cache = new LinkedHashMap<>(16, 0.75F, true);
    private static long bytes, hits, misses;

    public static synchronized Pixmap decode(byte raw[], int offset, int length) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(raw, offset, length);
            String key = Base64.getEncoder().encodeToString(d.digest());
            Pixels p = cache.get(key);
            if (p != null) {
                hits++;
                Pixmap out = new Pixmap(p.width, p.height, p.format);
                ByteBuffer b = out.getPixels().duplicate(); b.clear(); b.put(p.data); return out;
            }
            misses++;
            Pixmap out = new Pixmap(raw, offset, length);
            int n = out.getPixels().capacity();
            // Only pixmaps of at most half the limit are cached, which also guarantees that the
            // eviction loop stops before it removes the entry just added.
            if (n <= LIMIT / 2) {
                p = new Pixels();
                p.width = out.getWidth(); p.height = out.getHeight(); p.format = out.getFormat();
                p.data = new byte[n];
                ByteBuffer b = out.getPixels().duplicate(); b.clear(); b.get(p.data);
                cache.put(key, p); bytes += n;
                for (Iterator<Pixels> i = cache.values().iterator(); bytes > LIMIT && i.hasNext();) {
                    bytes -= i.next().data.length; i.remove();
                }
            }
            return out;
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    public static synchronized String stats() {
        return "pngHits=" + hits + " decodes=" + misses + " cachedMiB=" + (bytes / 1048576L);
    }
}
