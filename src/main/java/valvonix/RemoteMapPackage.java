/*
 * Downloads a map package (a manifest plus the JSON and PNG assets it lists), checks every file
 * against SHA-256 hashes and size budgets, and publishes it as a per-map cache directory. The
 * public stage methods lock on the map directory and call stageLocked, which first looks for an
 * existing verified copy of the revision and otherwise fetches the manifest, then each asset
 * through a Source into a "-stage-" directory. The complete directory is then renamed to
 * "-verified-". The optional GeometryReady callback gets the directory early, once map.json and
 * collision.json are in place. After a hit or a fresh stage, prune trims older verified copies,
 * and every deletion goes through deleteOwnTree so only this code's own directory names are
 * removed.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.valvonix.x6.SharedAssetLocks;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Source abstracts where asset bytes come from (https, cdn or a caller's own), and GeometryReady
 * receives the published directory once the geometry files are on disk.
 */
public final class RemoteMapPackage {
    public interface Source { InputStream open(String path) throws IOException; }
    public interface GeometryReady { void ready(File staging) throws IOException; }
    /**
     * Per-file limit of 16 MiB and per-package limit of 128 MiB, applied both to manifest sizes
     * and to the bytes actually read.
     */
    public static final int MAX_FILE = 16_777_216, MAX_TOTAL = 134_217_728;
    private static final int MAX_VERIFIED_REVISIONS = 2;
    /**
     * Byte budget for verified packages kept by prune; the selected and active packages are kept
     * even when they exceed it.
     */
    private static final long MAX_CACHE_BYTES = 256L * 1024 * 1024;
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Manifest paths must be one or more segments of letters, digits, '_' or '-', joined by single
     * slashes and ending in .json or .png, so a leading slash, "..", an empty segment or a ".part"
     * name can never match.
     */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*\\.(json|png)");
    private static final Pattern CDN_ASSET_PATH = Pattern.compile("[A-Za-z0-9_/-]+\\.(json|png)");
    /**
     * Accepts "/maps/<digits>/<64 hex>/" with an optional "presentation/" segment after "/maps/".
     */
    private static final Pattern CDN_MAP_PREFIX = Pattern.compile("/maps/(presentation/)?[0-9]+/[a-f0-9]{64}/");
    /**
     * True when d is canonically the same directory as the runtime's active directory or the
     * presentation directory for this map; cleanup paths use it to avoid deleting a package in
     * use.
     */
    private static boolean isActive(int mapId, File d) throws IOException {
        File a = RemoteMapRuntime.active(mapId) ? RemoteMapRuntime.directory(mapId) : null;
        File p = RemoteMapPresentation.directory(mapId);
        return (a != null && a.getCanonicalFile().equals(d.getCanonicalFile())) || (p != null && p.getCanonicalFile().equals(d.getCanonicalFile()));
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. 0x3F gives "3f", so the
     * output matches the [a-f0-9]{64} form used in manifests.
     */
    private static String hex(byte[] b) {
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 255;
            c[i * 2] = HEX[v >>> 4];
            c[i * 2 + 1] = HEX[v & 15];
        }
        return new String(c);
    }
    /**
     * Time spent hashing is added to stats in the finally block, so it is counted even when the
     * digest fails; stats may be null.
     */
    private static String digest(byte[] b, StageStats stats) throws IOException {
        long t = System.nanoTime();
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (stats != null) stats.shaNs += System.nanoTime() - t;
        }
    }
    /**
     * Streams the file through SHA-256 instead of loading it, and enforces expectedSize while
     * reading in case the file changed after the caller's length check.
     */
    private static String digestFile(File file, int expectedSize, StageStats stats) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[8192];
            int total = 0, n;
            while ((n = in.read(b)) != -1) {
                // Rejects before hashing the chunk that would pass the limit, e.g. expectedSize 10
                // with a 12-byte read throws on the first chunk.
                if (n > expectedSize - total) throw new IOException("Map asset exceeds budget");
                total += n;
                long t = System.nanoTime();
                digest.update(b, 0, n);
                if (stats != null) stats.shaNs += System.nanoTime() - t;
            }
            // A file shorter than expected also fails here, with the same message as a hash
            // mismatch.
            if (total != expectedSize) throw new IOException("Asset hash mismatch");
            long t = System.nanoTime();
            byte[] result = digest.digest();
            if (stats != null) stats.shaNs += System.nanoTime() - t;
            return hex(result);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
    /**
     * Reads the whole stream up to max bytes and always closes the stream passed in, through the
     * try-with-resources alias.
     */
    private static byte[] read(InputStream in, int max) throws IOException {
        // Initial buffer is max clamped to 32..8192 bytes, e.g. 8192 for the 256 KiB manifest
        // limit.
        try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(Math.max(max, 32), 8192))) {
            byte[] b = new byte[8192]; int n;
            while ((n = source.read(b)) != -1) {
                // Written as max - size rather than size + n so the comparison cannot overflow;
                // with max 262144 and 262140 buffered, an 8-byte chunk throws.
                if (n > max - out.size()) throw new IOException("Map asset exceeds budget");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }
    /**
     * Fills an array of exactly expected bytes; a stream that ends early yields a shorter copy,
     * which downloadVerified then rejects by its length check.
     */
    private static byte[] readExact(InputStream in, int expected) throws IOException {
        if (expected < 0 || expected > MAX_FILE) throw new IOException("Invalid package budget");
        try (InputStream source = in) {
            byte[] result = new byte[expected];
            int total = 0;
            while (total < expected) {
                int n = source.read(result, total, expected - total);
                if (n == -1) return Arrays.copyOf(result, total);
                total += n;
            }
            // One more read must hit end of stream, so a body longer than the manifest size fails
            // instead of being silently cut off.
            if (source.read() != -1) throw new IOException("Map asset exceeds budget");
            return result;
        }
    }
    /**
     * Up to three attempts; after failure 1 it sleeps 500 ms and after failure 2 it sleeps 1000
     * ms, and the third failure is rethrown. The log shows "1/2" and "2/2".
     */
    private static byte[] download(Source source, String path, int expected, boolean exact) throws IOException {
        for (int attempt = 1;; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Map download cancelled");
            try {
                InputStream in = source.open(path);
                return exact ? readExact(in, expected) : read(in, expected);
            } catch (IOException e) {
                // Only transport faults are retried; HTTP rejections, budget errors and peer
                // verification failures are thrown at once.
                boolean retry = e instanceof SocketException || e instanceof SocketTimeoutException
                        || e instanceof EOFException || e instanceof SSLException && !(e instanceof SSLPeerUnverifiedException);
                // Any CertificateException anywhere in the cause chain also disables retry, even
                // inside a retryable SSLException.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) if (cause instanceof CertificateException) retry = false;
                if (!retry || attempt >= 3 || Thread.currentThread().isInterrupted()) throw e;
                System.out.println("[Map download] Transport retry " + attempt + "/" + (3 - 1) + " asset=" + path);
                // An interrupt during the back-off restores the interrupt flag and ends the
                // download as cancelled rather than retrying.
                try { Thread.sleep(500L * attempt); } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt(); throw new InterruptedIOException("Map download cancelled");
                }
            }
        }
    }
    /**
     * Checks the path syntax first and then that the canonical target still lies under prefix,
     * which must be the canonical root path plus a separator, so a symlinked directory inside root
     * cannot lead outside it.
     */
    private static File confined(File root, String prefix, String path) throws IOException {
        if (!SAFE.matcher(path).matches()) throw new IOException("Unsafe package path");
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(prefix)) throw new IOException("Package path escape");
        return f;
    }
    /**
     * Builds a Source that fetches origin + prefix + path with a bearer token, after checking the
     * inputs once when the Source is created.
     */
    public static Source https(String origin, String prefix, String token) throws IOException {
        URI u = URI.create(origin);
        // The origin must be a bare https scheme and host (optionally with port) with no user
        // info, query, fragment or path other than "/".
        if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || !(u.getPath().isEmpty() || u.getPath().equals("/")))
            throw new IOException("HTTPS origin required");
        // Requires a token of at least 32 characters with no CR or LF, so it cannot split the
        // Authorization header line.
        if (!prefix.matches("/[A-Za-z0-9_/-]+/") || prefix.contains("..") || token == null || token.length() < 32 || token.contains("\r") || token.contains("\n"))
            throw new IOException("Invalid map endpoint");
        return new Source() { public InputStream open(String p) throws IOException {
            // Each request path is checked again here, because a Source can be called with any
            // string.
            if (!p.matches("[A-Za-z0-9_/-]+\\.(json|png)") || p.contains("..")) throw new IOException("Unsafe asset request");
            HttpURLConnection c = (HttpURLConnection) new URL(origin.replaceAll("/$", "") + prefix + p).openConnection();
            // Redirects are not followed, so only a direct 200 from this origin is accepted.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setRequestProperty("Authorization", "Bearer " + token);
            try {
                if (c.getResponseCode() != 200) throw new IOException("Map download rejected");
            } catch (IOException e) { c.disconnect(); throw e; }
            // The wrapper records whether the body was read to end of stream so close can decide
            // whether to disconnect.
            return new FilterInputStream(c.getInputStream()) {
                private boolean eof;
                public int read() throws IOException {
                    int n = super.read();
                    if (n == -1) eof = true;
                    return n;
                }
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n == -1) eof = true;
                    return n;
                }
                public void close() throws IOException {
                    try {
                        super.close();
                    } catch (IOException e) {
                        // A failed close clears eof so the finally block disconnects.
                        eof = false;
                        throw e;
                    } finally {
                        // Disconnect unless the body was read to its end.
                        if (!eof) c.disconnect();
                    }
                }
            };
        }};
    }
    /**
     * Builds an unauthenticated Source over a fixed HTTPS CDN host; the prefix is checked up front
     * and an invalid one throws IllegalArgumentException rather than IOException.
     */
    public static Source cdn(String cdnPrefix) {
        if (!CDN_MAP_PREFIX.matcher(cdnPrefix).matches())
            throw new IllegalArgumentException("Invalid CDN map prefix");
        return new Source() {
            public InputStream open(String path) throws IOException {
                if (!CDN_ASSET_PATH.matcher(path).matches() || path.contains(".."))
                    throw new IOException("Unsafe CDN asset");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(System.getProperty("privirio.maps.cdn", "https://maps-cdn.example") + cdnPrefix + path).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5_000);
                    connection.setReadTimeout(20_000);
                    if (connection.getResponseCode() != 200)
                        throw new IOException("CDN map unavailable");
                    // getContentLength is -1 when the length is unknown, which passes here;
                    // readExact still enforces each file's size from the manifest.
                    if (connection.getContentLength() > MAX_FILE)
                        throw new IOException("CDN map too large");
                    return connection.getInputStream();
                } catch (IOException e) {
                    if (connection != null) connection.disconnect();
                    throw e;
                }
            }
        };
    }
    /**
     * Hashes the raw bytes before parsing, so only the exact manifest named by sha is ever
     * interpreted; parse failures become IOException.
     */
    private static JsonValue manifest(byte[] b, int id, String r, String sha, StageStats stats) throws IOException {
        if (!digest(b, stats).equals(sha)) throw new IOException("Manifest hash mismatch");
        JsonValue v;
        try {
            v = new JsonReader().parse(new String(b, "UTF-8"));
        } catch (RuntimeException e) {
            throw new IOException("Invalid manifest", e);
        }
        int schema = v.getInt("schemaVersion");
        // Schema 1 is accepted as is; schema 2 only when kind is "presentation". Any other schema
        // fails the identity check below.
        boolean presentation = schema == 2
                && "presentation".equals(v.getString("kind", ""));
        // The manifest must name the requested mapId and revision, so a valid manifest for a
        // different map or revision cannot be staged under this one.
        if ((schema != 1 && !presentation) || v.getInt("mapId") != id || !r.equals(v.getString("revision")) || !v.get("files").isArray()) throw new IOException("Manifest identity mismatch");
        return v;
    }
    /**
     * Rechecks an already published directory against its manifest and returns the summed size;
     * the budget rules match those in stageLocked.
     */
    private static long verifyFiles(File d, JsonValue m, StageStats stats) throws IOException {
        Set<String> paths = new HashSet<>();
        long sum = 0;
        int total = 0;
        // Canonical root path plus separator, for confined's containment check on each entry.
        String canonicalPrefix = d.getCanonicalPath() + File.separator;
        for (JsonValue f : m.get("files")) {
            String p = f.getString("path"), h = f.getString("sha256");
            int size = f.getInt("size");
            // Fails on a duplicate path, a malformed hash, a size outside 0..MAX_FILE, more than
            // 512 entries, or a running total above MAX_TOTAL.
            if (!paths.add(p) || !h.matches("[a-f0-9]{64}") || size < 0 || size > MAX_FILE || ++total > 512 || (sum += size) > MAX_TOTAL) throw new IOException("Invalid package budget");
            File target = confined(d, canonicalPrefix, p);
            // A symlinked asset is rejected even if its target's content would hash correctly.
            if (isSymlink(target) || !target.isFile() || target.length() != size || !digestFile(target, size, stats).equals(h)) throw new IOException("Asset hash mismatch");
        }
        // Schema 1 needs map.json and collision.json; schema 2 needs map.json and effects.json and
        // must not list collision.json; both need the sum to equal totalBytes.
        if (!paths.contains("map.json") || (m.getInt("schemaVersion") == 1 && !paths.contains("collision.json")) || (m.getInt("schemaVersion") == 2 && (!paths.contains("effects.json") || paths.contains("collision.json"))) || sum != m.getLong("totalBytes")) throw new IOException("Incomplete package");
        // On a cache hit the file count and bytes come from this check rather than from downloads.
        if (stats != null) { stats.cachedFiles = total; stats.bytes = sum; }
        return sum;
    }
    /**
     * Returns the first "<revision>-verified-" directory that passes full verification, or null;
     * each candidate is rehashed completely, not trusted by its name.
     */
    private static File reusable(File root, int id, String r, String sha, StageStats stats) throws IOException {
        File[] children = root.listFiles();
        if (children == null) return null;
        String prefix = r + "-verified-";
        for (File d : children) {
            if (!d.isDirectory() || !d.getName().startsWith(prefix)) continue;
            try {
                // Root is canonical, so this rejects a candidate that is a link resolving outside
                // the map directory.
                if (!d.getCanonicalFile().getParentFile().equals(root)) throw new IOException("Cache directory escape");
                File manifestFile = new File(d, "manifest.json");
                // The manifest on disk is limited to 256 KiB and must still match manifestSha, so
                // a manifest edited after publishing fails here.
                verifyFiles(d, manifest(read(new FileInputStream(manifestFile), 256 * 1024), id, r, sha, stats), stats);
                // Touching the directory makes it the newest entry in prune's ordering, so it is
                // kept ahead of older packages.
                d.setLastModified(System.currentTimeMillis());
                return d;
            } catch (IOException | RuntimeException e) {
                // A directory that fails verification is deleted unless it is in active use, and
                // the scan goes on to the next candidate.
                if (!isActive(id, d)) deleteOwnTree(root, d);
            }
        }
        return null;
    }
    /**
     * Same as the full overload with no geometry callback.
     */
    public static File stage(File cacheRoot, int mapId, String revision, String manifestSha, Source source)
            throws IOException {
        return stage(cacheRoot, mapId, revision, manifestSha, source, null);
    }
    /**
     * Returns a verified package directory for mapId and revision; timings are collected in stats
     * and logged in finally, so a failed stage is logged too.
     */
    public static File stage(File cacheRoot, int mapId, String revision, String manifestSha, Source source, GeometryReady geometry) throws IOException {
        StageStats stats = new StageStats();
        long queue = System.nanoTime();
        long worker = System.nanoTime();
        try {
        String path = new File(cacheRoot, Integer.toString(mapId)).getCanonicalPath();
        // Locks on the object SharedAssetLocks returns for the canonical map path, so callers
        // given the same object never run the cache check, download and prune for that map
        // together.
        synchronized (SharedAssetLocks.forHash(path)) {
            worker = System.nanoTime();
            return stageLocked(cacheRoot, mapId, revision, manifestSha, source, geometry, stats);
        }
        } finally {
            System.out.println("[Map stage] map=" + mapId + " queueMs=" + (worker - queue) / 1_000_000L + " workMs=" + (System.nanoTime() - worker) / 1_000_000L + " cacheCheckMs=" + (stats.cacheCheckNs / 1_000_000L) + " manifestMs=" + (stats.manifestNs / 1_000_000L) + " geometryReadyMs=" + (stats.geometryReadyNs / 1_000_000L) + " fetchMs=" + (stats.fetchNs / 1_000_000L) + " shaMs=" + (stats.shaNs / 1_000_000L) + " writeSyncMs=" + (stats.writeSyncNs / 1_000_000L) + " pruneMs=" + (stats.pruneNs / 1_000_000L) + " cachedFiles=" + stats.cachedFiles + " fetchedFiles=" + stats.fetchedFiles + " bytes=" + stats.bytes);
        }
    }
    /**
     * The caller must hold the map lock. Validates the inputs, then either reuses a verified copy
     * or stages a new one, and prunes old copies in both cases.
     */
    private static File stageLocked(File cacheRoot, int mapId, String revision, String manifestSha, Source source, GeometryReady geometry, StageStats stats) throws IOException {
        // The map id must be 0..65535, and revision and manifest hash must be 64 lowercase hex
        // digits, so the revision is safe to use in directory names.
        if (mapId < 0 || mapId > 65535 || revision == null || manifestSha == null || !revision.matches("[a-f0-9]{64}") || !manifestSha.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid revision");
        File root = new File(cacheRoot, Integer.toString(mapId)).getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create map cache");
        long cacheCheck = System.nanoTime();
        File reusable;
        try {
            reusable = reusable(root, mapId, revision, manifestSha, stats);
        } finally { stats.cacheCheckNs += System.nanoTime() - cacheCheck; }
        if (reusable != null) {
            pruneQuietly(root, mapId, reusable, stats);
            return reusable;
        }
        // The "-stage-" name matches deleteOwnTree's pattern, so a failed attempt can be removed,
        // and reusable never picks it up.
        File temp = new File(root, revision + "-stage-" + UUID.randomUUID());
        if (!temp.mkdir()) throw new IOException("Cannot create staging");
        try {
            byte[] manifestBytes;
            JsonValue manifest;
            long manifestStart = System.nanoTime();
            try {
                // The manifest size is not known in advance, so it is read up to 256 KiB without
                // an exact length.
                manifestBytes = download(source, "manifest.json", 256 * 1024, false);
                manifest = manifest(manifestBytes, mapId, revision, manifestSha, stats);
            } finally { stats.manifestNs += System.nanoTime() - manifestStart; }
            String prefix = temp.getCanonicalPath() + File.separator;
            File movedTemp = null;
            // Checks every entry before fetching anything, then fetches map.json and then
            // collision.json, so the callback gets only a directory whose listed geometry has
            // passed its hash checks.
            if (geometry != null) {
                Set<String> files = new HashSet<>();
                long preSum = 0;
                for (JsonValue f : manifest.get("files")) {
                    String p = f.getString("path");
                    int s = f.getInt("size");
                    confined(temp, prefix, p);
                    if (!files.add(p) || !f.getString("sha256").matches("[a-f0-9]{64}") || s < 0 || s > MAX_FILE
                            || files.size() > 512 || (preSum += s) > MAX_TOTAL) throw new IOException("Invalid package budget");
                }
                if (!files.contains("map.json") || !files.contains("collision.json") || preSum != manifest.getLong("totalBytes"))
                    throw new IOException("Incomplete package");
                for (String required : new String[]{"map.json", "collision.json"})
                    for (JsonValue f : manifest.get("files"))
                        if (required.equals(f.getString("path")))
                            downloadVerified(temp, prefix, f, source, stats);
                // The staging directory is renamed to its final "-verified-" name before the
                // callback, so the directory handed out does not move again.
                movedTemp = new File(root, revision + "-verified-" + UUID.randomUUID());
                long writeStart = System.nanoTime();
                try {
                    if (!temp.renameTo(movedTemp)) throw new IOException("Cannot publish geometry");
                    temp = movedTemp;
                    File manifestTemp = new File(temp, "manifest.json.part"), manifestFinal = new File(temp, "manifest.json");
                    writeSynced(manifestTemp, manifestBytes);
                    if (!manifestTemp.renameTo(manifestFinal)) throw new IOException("Cannot publish map manifest");
                } finally { stats.writeSyncNs += System.nanoTime() - writeStart; }
                // Recomputed because confined compares against the canonical path; keeping the old
                // staging prefix would make every later asset fail as a path escape.
                prefix = temp.getCanonicalPath() + File.separator;
                long readyStart = System.nanoTime();
                // Called before the remaining assets are fetched; if a later step fails, the catch
                // below keeps this directory only while isActive reports it in use.
                try { geometry.ready(movedTemp); } finally { stats.geometryReadyNs += System.nanoTime() - readyStart; }
            }
            long sum = 0;
            int total = 0;
            Set<String> paths = new HashSet<>();
            JsonValue effects = null;
            for (JsonValue f : manifest.get("files")) {
                String p = f.getString("path"), h = f.getString("sha256");
                int size = f.getInt("size");
                if (!paths.add(p) || !h.matches("[a-f0-9]{64}") || size < 0 || size > MAX_FILE || ++total > 512 || (sum += size) > MAX_TOTAL)
                    throw new IOException("Invalid package budget");
                // The two geometry files are already on disk when a callback was given; every
                // entry is still counted toward the budgets.
                if (geometry != null && (p.equals("map.json") || p.equals("collision.json"))) continue;
                // RemoteMapWeather starts once effects.json is there and then reads the fx files
                // it names, so effects.json is put in place after every other file.
                if (p.equals("effects.json")) effects = f;
                else downloadVerified(temp, prefix, f, source, stats);
            }
            if (effects != null) downloadVerified(temp, prefix, effects, source, stats);
            // Same completion rules as verifyFiles, so a freshly staged package would also pass a
            // later reuse check.
            if (!paths.contains("map.json") || (manifest.getInt("schemaVersion") == 1 && !paths.contains("collision.json")) || (manifest.getInt("schemaVersion") == 2 && (!paths.contains("effects.json") || paths.contains("collision.json"))) || sum != manifest.getLong("totalBytes"))
                throw new IOException("Incomplete package");
            // Without a callback the package is committed here: the manifest is written last and
            // the whole directory is renamed, so a "-verified-" directory only appears after all
            // assets are in place.
            File fin = geometry == null ? new File(root, revision + "-verified-" + UUID.randomUUID()) : temp;
            if (geometry == null) {
                long writeStart = System.nanoTime();
                try {
                    File manifestTemp = new File(temp, "manifest.json.part"), manifestFinal = new File(temp, "manifest.json");
                    writeSynced(manifestTemp, manifestBytes);
                    if (!manifestTemp.renameTo(manifestFinal)) throw new IOException("Cannot publish map manifest");
                    if (!temp.renameTo(fin)) throw new IOException("Cannot commit package");
                } finally { stats.writeSyncNs += System.nanoTime() - writeStart; }
            }
            pruneQuietly(root, mapId, fin, stats);
            return fin;
        } catch (IOException | RuntimeException e) {
            // Removes the partial staging or published directory on any failure, unless the
            // runtime or presentation already uses it, and then rethrows.
            if (!isActive(mapId, temp)) deleteOwnTree(root, temp);
            throw e;
        }
    }
    /**
     * Fetches one manifest entry with the exact size, checks length and hash in memory, and only
     * then writes it into the staging tree.
     */
    private static void downloadVerified(File temp, String prefix, JsonValue f, Source source, StageStats stats) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Map download cancelled");
        String p = f.getString("path");
        int expected = f.getInt("size");
        long fetch = System.nanoTime();
        byte[] data;
        try { data = download(source, p, expected, true); }
        finally { stats.fetchNs += System.nanoTime() - fetch; }
        // Catches a short body returned by readExact as well as content that differs.
        if (data.length != expected || !digest(data, stats).equals(f.getString("sha256")))
            throw new IOException("Asset hash mismatch");
        File target = confined(temp, prefix, p), parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create asset directory");
        // Writes to "<name>.part" and renames, so the target name only appears with full content;
        // SAFE can never match a ".part" name, so it cannot clash with a listed asset.
        File part = new File(parent, target.getName() + ".part");
        long writeStart = System.nanoTime();
        try {
            writeSynced(part, data);
            if (!part.renameTo(target)) throw new IOException("Cannot publish map asset");
        } finally { stats.writeSyncNs += System.nanoTime() - writeStart; }
        stats.fetchedFiles++;
        stats.bytes += data.length;
    }
    /**
     * Syncs the descriptor before returning so the data is on storage before the caller's rename
     * publishes it.
     */
    private static void writeSynced(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.getFD().sync();
        }
    }
    /**
     * Per-stage counters; nanosecond fields accumulate across the steps, and cachedFiles and bytes
     * are set by verifyFiles on a cache hit.
     */
    private static final class StageStats {
        long cacheCheckNs, manifestNs, geometryReadyNs, fetchNs, shaNs, writeSyncNs, pruneNs, bytes;
        int cachedFiles, fetchedFiles;
    }
    /**
     * Tests only the last path component, by resolving the parent canonically first.
     */
    private static boolean isSymlink(File f) throws IOException {
        File parent = f.getParentFile();
        return isSymlink(f, parent == null ? null : parent.getCanonicalFile());
    }
    /**
     * A name is treated as a link when its canonical form differs from its absolute form under a
     * canonical parent.
     */
    private static boolean isSymlink(File f, File parent) throws IOException {
        File path = parent == null ? f : new File(parent, f.getName());
        return !path.getCanonicalFile().equals(path.getAbsoluteFile());
    }
    /**
     * Sums file sizes under f; parent is the canonical directory f sits in, so each level tests
     * just one name.
     */
    private static long treeSize(File f, File parent) throws IOException {
        // Any link inside a cached package fails the size count, so prune never follows one.
        if (isSymlink(f, parent)) throw new IOException("Symlink in map cache");
        if (f.isFile()) return f.length();
        File path = parent == null ? f.getCanonicalFile() : new File(parent, f.getName());
        long n = 0;
        File[] children = f.listFiles();
        if (children == null) throw new IOException("Cannot inspect map cache");
        for (File child : children) n += treeSize(child, path);
        return n;
    }
    /**
     * Prunes once a package is ready. A failed prune is only logged: it leaves older copies behind
     * but neither fails the stage nor removes the package being returned.
     */
    private static void pruneQuietly(File root, int mapId, File selected, StageStats stats) {
        long cleanup = System.nanoTime();
        try { prune(root, mapId, selected); } catch (IOException | RuntimeException pruneError) {
            System.out.println("[Map stage] prune failed map=" + mapId + " error=" + pruneError);
        } finally { stats.pruneNs += System.nanoTime() - cleanup; }
    }
    /**
     * Keeps the newest verified packages, at most two, within MAX_CACHE_BYTES; the selected and
     * active packages are always kept and count toward both limits.
     */
    private static void prune(File root, int mapId, File selected) throws IOException {
        File[] children = root.listFiles();
        if (children == null) return;
        List<File> packages = new ArrayList<>();
        for (File d : children)
            if (d.isDirectory() && d.getName().matches("[a-f0-9]{64}-verified-[A-Za-z0-9-]+")) packages.add(d);
        // Nothing to trim when the only package is the one just returned.
        if (packages.size() == 1 && packages.get(0).equals(selected)) return;
        // Newest first by modification time, so the packages kept are the most recently staged or
        // reused.
        Collections.sort(packages, new Comparator<File>() { public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified()); }});
        long used = 0;
        int kept = 0;
        for (File d : packages) {
            long n = treeSize(d, root);
            boolean mustKeep = d.equals(selected) || isActive(mapId, d);
            // Example: A newest at 100 MiB is kept, selected B at 50 MiB is kept, making two, and
            // older C is deleted because two are already kept.
            if (!mustKeep && (kept >= MAX_VERIFIED_REVISIONS || used + n > MAX_CACHE_BYTES)) deleteOwnTree(root, d);
            else {
                kept++;
                used += n;
            }
        }
    }
    /**
     * Deletes only a direct child of root whose name is "<64 hex>-stage-..." or "<64
     * hex>-verified-..."; anything else throws instead of being removed.
     */
    private static void deleteOwnTree(File root, File f) throws IOException {
        if (!f.getAbsoluteFile().getParentFile().getCanonicalFile().equals(root)
                || !f.getName().matches("[a-f0-9]{64}-(?:stage|verified)-[A-Za-z0-9-]+"))
            throw new IOException("Refusing cache cleanup");
        // An entry that neither exists nor tests as a link is already gone, so this returns
        // without error.
        if (!f.exists() && !isSymlink(f, root)) return;
        // A top-level link or file is removed itself, never the tree it points to.
        if (isSymlink(f, root) || f.isFile()) {
            if (!f.delete()) throw new IOException("Cannot clean map cache");
            return;
        }
        File[] children = f.listFiles();
        if (children == null) throw new IOException("Cannot inspect map cache");
        for (File child : children) {
            if (isSymlink(child) || child.isFile()) {
                if (!child.delete()) throw new IOException("Cannot clean map cache");
            } else deleteTree(child);
        }
        if (!f.delete()) throw new IOException("Cannot clean map cache");
    }
    /**
     * Recursively deletes a directory's contents; links are deleted as entries and never descended
     * into.
     */
    private static void deleteTree(File f) throws IOException {
        if (isSymlink(f)) {
            if (!f.delete()) throw new IOException("Cannot clean map cache");
            return;
        }
        File[] children = f.listFiles();
        if (children == null) throw new IOException("Cannot inspect map cache");
        for (File child : children) {
            if (isSymlink(child) || child.isFile()) {
                if (!child.delete()) throw new IOException("Cannot clean map cache");
            } else deleteTree(child);
        }
        if (!f.delete()) throw new IOException("Cannot clean map cache");
    }
    private RemoteMapPackage() {}
}
