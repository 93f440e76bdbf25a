/*
 * Downloads small PNG or JPEG images over HTTPS at zoom level 2, for a whitelisted set of relative
 * paths. Paths that answer 404 or 410 go into a shared, access-ordered map that holds at most
 * 20000 entries. fetch skips such a path until its entry expires. Results are returned as raw
 * bytes, or null on any failure.
 */
package valvonix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsImageAssets {
    private HttpsImageAssets() {}

    private static boolean valid(byte[] b) {
        // Needs at least 8 bytes that begin with the PNG signature start (0x89 'P' 'N' 'G') or the
        // JPEG start (FF D8 FF).
        return b.length >= 8 && ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' || (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff);
    }

    // Paths that answered 404/410, mapped to the time until which they are not requested again.
    private static final java.util.Map<String, Long> missing = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, Long>(256, .75f, true) { @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Long> e) { return size() > 20000; } });
    /**
     * Ten minutes.
     */
    private static final long MISSING_TTL_MS = 600000L;

    /**
     * Expired entries stay in the map until a later 200 removes them or eviction drops them.
     */
    public static byte[] fetch(String path) { Long v = missing.get(path); if (v != null && System.currentTimeMillis() < v) return null; return fetchAt(path, 2); }

    private static byte[] fetchAt(String path, int zoom) {
        // Only paths like "map/12.png" under the five listed folders are fetched; anything else,
        // including null, returns null without a request.
        if (path == null || !path.matches("(iconClient|iconChar|iconTree|mapscale|map)/[0-9]+\\.png")) return null;
        HttpsURLConnection c = null;
        try {
            String rev = System.getProperty("privirio.assets.imageRevision", "");
            // The revision property is sent as a v query parameter only if it is 1 to 64
            // characters from [A-Za-z0-9_-].
            String query = rev.matches("[A-Za-z0-9_-]{1,64}") ? "?v=" + rev : "";
            c = (HttpsURLConnection) new java.net.URL(System.getProperty("privirio.assets.cdn", "https://cdn.example") + "/static/img/zoom" + zoom + "/" + path + query).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            if (Boolean.getBoolean("privirio.assets.debug")) System.err.println("[AssetHTTP] zoom="+zoom+" path="+path+" status="+code);
            // Only 404 and 410 are remembered; other errors and exceptions are retried on the next
            // call.
            if (code == 404 || code == 410) missing.put(path, System.currentTimeMillis()+MISSING_TTL_MS);
            if (code != 200) return null;
            missing.remove(path);
            if (c.getContentLength() > 16 * 1024 * 1024) return null;
            // Stops at 16 MiB, whether declared or streamed, and gives up if the thread is
            // interrupted. Data that does not look like PNG or JPEG is passed to Utils.decode
            // and then checked again; only data that passes valid is returned.
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream bos = new ByteArrayOutputStream()) { byte[] b = new byte[16384]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) return null; if (bos.size() + n > 16 * 1024 * 1024) return null; bos.write(b, 0, n);} byte[] r = bos.toByteArray(); if (r.length < 8) return null; if (!valid(r)) Utils.decode(r); return valid(r) ? r : null; }
        } catch (Exception e) {
            if (Boolean.getBoolean("privirio.assets.debug")) System.err.println("[AssetHTTP] zoom="+zoom+" path="+path+" "+e);
            return null;
        } finally { if (c != null) c.disconnect(); }
    }

}
