/*
 * Holds the server's advertised map catalog and turns a map id into a download request. configure
 * parses a stream with read, then swaps in the catalog, origin and token. When anything changed,
 * it bumps generation and stops RemoteMapDownloads. request looks the id up in the current catalog
 * and passes the revision, manifest hash, scale and a CDN path to the given loader. clear drops
 * everything.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Map revisions advertised by the server, keyed by map id.
 */
public final class RemoteMapCatalog {

    public static final class Entry {
        public final int id;
        public final String revision;
        public final String manifestHash;
        public final float scale;

        Entry(int id, String revision, String manifestHash, float scale) {
            this.id = id;
            this.revision = revision;
            this.manifestHash = manifestHash;
            this.scale = scale;
        }
    }

    public static Map<Integer, Entry> read(DataInputStream input) throws IOException {
        // The header must be int 1296126001, the same value RSendTypeClient sends as a feature
        // tag, followed by version byte 1.
        if (input.readInt() != 1296126001 || input.readUnsignedByte() != 1) {
            throw new IOException("Unsupported map catalog");
        }
        int count = input.readUnsignedShort();
        if (count > 128) {
            throw new IOException("Map catalog too large");
        }
        Map<Integer, Entry> parsed = new HashMap<Integer, Entry>();
        for (int i = 0; i < count; i++) {
            int id = input.readUnsignedShort();
            String revision = input.readUTF();
            String manifest = input.readUTF();
            float scale = input.readFloat();
            // Revision and manifest must be 64 lowercase hex characters and scale must lie in (0,
            // 1]. The negated tests also reject NaN, and a repeated id or any bad row rejects the
            // whole catalog.
            if (!revision.matches("[a-f0-9]{64}") ||
                    !manifest.matches("[a-f0-9]{64}") ||
                    !(scale > 0f) || !(scale <= 1f) ||
                    parsed.containsKey(id)) {
                throw new IOException("Invalid map catalog row");
            }
            parsed.put(id, new Entry(id, revision, manifest, scale));
        }
        return Collections.unmodifiableMap(parsed);
    }

    /**
     * Volatile so entries can read the catalog without the lock; it is always replaced, never
     * modified in place.
     */
    private static volatile Map<Integer, Entry> current = Collections.emptyMap();
    private static String origin;
    private static String token;
    private static volatile long generation;

    public static synchronized void configure(String newOrigin, String newToken,
                                              DataInputStream input) throws IOException {
        // Parsing comes first, so a malformed stream throws before the catalog, origin or token
        // change.
        Map<Integer, Entry> next = read(input);
        RemoteMapPackage.https(newOrigin, "/v1/maps/", newToken);
        // A new token alone counts as unchanged, which keeps generation and running downloads.
        boolean unchanged = newOrigin.equals(origin) && sameCatalog(current, next);
        if (!unchanged) {
            generation++;
            RemoteMapDownloads.stop();
        }
        current = next;
        origin = newOrigin;
        token = newToken;
        RemoteMapPresentation.configure(newOrigin, newToken, unchanged);
    }

    public static synchronized Future<File> request(int mapId, File target,
                                                    RemoteMapLoader loader) throws IOException {
        return request(mapId, target, loader, null);
    }

    public static synchronized Future<File> request(int mapId, File target,
                                                    RemoteMapLoader loader,
                                                    RemoteMapPackage.GeometryReady ready)
            throws IOException {
        Entry entry = current.get(mapId);
        if (entry == null) {
            throw new IOException("No advertised map revision");
        }
        // For map 7 at revision r the CDN path is "/maps/7/r/"; an id missing from the catalog
        // throws above instead.
        return loader.request(target, mapId, entry.revision,
                entry.manifestHash, entry.scale,
                RemoteMapPackage.cdn("/maps/" + mapId + "/" +
                        entry.revision + "/"), ready);
    }

    private static boolean sameCatalog(Map<Integer, Entry> left,
                                       Map<Integer, Entry> right) {
        // Sizes must match first; then each left entry needs an equal right entry, with scale
        // compared bit for bit.
        if (left.size() != right.size()) {
            return false;
        }
        for (Entry a : left.values()) {
            Entry b = right.get(a.id);
            if (b == null || !a.revision.equals(b.revision) ||
                    !a.manifestHash.equals(b.manifestHash) ||
                    Float.floatToIntBits(a.scale) != Float.floatToIntBits(b.scale)) {
                return false;
            }
        }
        return true;
    }

    static long generation() {
        return generation;
    }

    public static Map<Integer, Entry> entries() {
        return current;
    }

    public static synchronized void clear() {
        // Increments generation just as a changed configure does, then empties catalog, origin and
        // token.
        generation++;
        RemoteMapDownloads.stop();
        current = Collections.emptyMap();
        origin = null;
        token = null;
        RemoteMapPresentation.clear();
    }

    private RemoteMapCatalog() {
    }
}
