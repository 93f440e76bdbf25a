/*
 * Keeps recently used images in memory in front of the disk cache, capped at 24 MiB and evicting
 * the least recently accessed entries first, since the map runs in access order. Keys carry the
 * namespace, so a revision change misses and refills from disk. Stored and returned arrays are
 * clones.
 */
package com.privirio.assets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SessionImageCache {
    private static final long LIMIT = 24L << 20;
    private static final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>(64, .75f, true);
    private static long bytes;
    private SessionImageCache() {}
    public static boolean accepts(String key) { return key != null && key.matches("(?:char_icon_|client_|tree_|mapsmall_|mapscale_)[0-9]+"); }
    public static synchronized byte[] get(String key) { if (!accepts(key)) return null; String cacheKey = PersistentImageCache.namespace() + ":" + key; byte[] data = entries.get(cacheKey); if (data == null) { data = PersistentImageCache.get(key); if (data != null) remember(cacheKey, data); } return data == null ? null : data.clone(); }
    public static synchronized void put(String key, byte[] data) { if (!accepts(key)) return; PersistentImageCache.put(key, data); remember(PersistentImageCache.namespace() + ":" + key, data); }
    /**
     * A null or over-limit array only removes the old entry; otherwise the oldest entries go until
     * the new one fits.
     */
    private static void remember(String key, byte[] data) { byte[] replaced = entries.remove(key); if (replaced != null) bytes -= replaced.length; if (data == null || data.length > LIMIT) return; while (bytes + data.length > LIMIT && !entries.isEmpty()) { Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator(); bytes -= it.next().getValue().length; it.remove(); } entries.put(key, data.clone()); bytes += data.length; }
}
