/*
 * Exercises remote map packages from catalog to runtime. A catalog message through the dispatcher
 * downloads a package from a loopback HttpsOrigin, acknowledges it with message 108 and makes its
 * geometry usable. Staging refuses a file whose hash differs from the manifest, and a bad catalog
 * row is refused whole. A prepared package outlives the session, weather paints while a package
 * downloads, and the geometry message 112 selects a map. The catalog, runtime session and system
 * property are static and shared across tests, so each test clears them in finally.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The map catalog (111) starts background downloads; a verified map is acknowledged (108) and its geometry used. */
public class MapPackagesTest {
    /**
     * A 64-character hex value, the shape revisions and hashes take here.
     */
    static final String REVISION = "7a".repeat(32);

    @Test
    public void catalogDownloadsAcknowledgesAndUsesTheMapPackage() throws Exception {
        AssetPackagesTest.gdx();
        GameSrc game = GameSrc.gI();
        // Marking the session connected and sending the handshake lets the ack go out through
        // PendingRequests. The queue is then cleared so the first message polled is the ack.
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        PendingRequests.outgoing.clear();
        byte[] map = "{\"logical_size\":[400,300],\"image_size\":[400,300],\"layers\":[]}".getBytes(StandardCharsets.UTF_8);
        // The ground polygon's third vertex, 50,40, is checked later at scale 1.
        byte[] collision = ("{\"map_id\":7,\"width\":400,\"height\":300,\"ground_polygon\":[[10,10],[50,10],[50,40]],"
                + "\"surfaces\":[{\"id\":\"p1\",\"x1\":0,\"x2\":100,\"y\":200}]}").getBytes(StandardCharsets.UTF_8);
        // The manifest lists each file's size and SHA-256 and a totalBytes equal to their sum. The
        // manifest's own hash goes into the catalog row.
        byte[] manifest = ("{\"schemaVersion\":1,\"mapId\":7,\"revision\":\"" + REVISION + "\",\"files\":["
                + "{\"path\":\"map.json\",\"size\":" + map.length + ",\"sha256\":\"" + SpinePackage.sha256(map) + "\"},"
                + "{\"path\":\"collision.json\",\"size\":" + collision.length + ",\"sha256\":\"" + SpinePackage.sha256(collision) + "\"}],"
                + "\"totalBytes\":" + (map.length + collision.length) + "}").getBytes(StandardCharsets.UTF_8);
        String manifestHash = SpinePackage.sha256(manifest);
        try (HttpsOrigin origin = new HttpsOrigin()) {
            // Package files are served under /maps/<id>/<revision>/. These paths are outside /v1/
            // and /v2/, so HttpsOrigin asks for no bearer token.
            String prefix = "/maps/7/" + REVISION + "/";
            origin.files.put(prefix + "manifest.json", manifest);
            origin.files.put(prefix + "map.json", map);
            origin.files.put(prefix + "collision.json", collision);
            System.setProperty("privirio.maps.cdn", origin.origin);
            // The catalog body holds the origin and token, then the header int, version 1 and a
            // count of 1. The one row gives map id 7, the revision, the manifest hash and scale 1.
            new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.MAP_CATALOG, d -> {
                d.writeUTF(origin.origin);
                d.writeUTF(HttpsOrigin.TOKEN);
                d.writeInt(0x4D415031);
                d.writeByte(1);
                d.writeShort(1);
                d.writeShort(7);
                d.writeUTF(REVISION);
                d.writeUTF(manifestHash);
                d.writeFloat(1f);
            }));
            Message ack = null;
            // The download runs in the background, so the ack is polled for up to 200 times 50 ms,
            // 10 s.
            for (int i = 0; i < 200 && ack == null; i++) {
                ack = PendingRequests.outgoing.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertNotNull(ack);
            assertEquals(108, ack.cmd);
            // The ack body is the map id as a short, then the revision.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ack.getData()));
            assertEquals(7, in.readShort());
            assertEquals(REVISION, in.readUTF());
            assertTrue(RemoteMapRuntime.active(7));

            game.mapID = 7;
            game.useMapPackageGeometry();
            assertEquals(400, game.maxX);
            BlockMap ground = game.blockMap.blockMaps[0];
            assertEquals(50, ground.arrayXY[2].cx);
            assertEquals(40, ground.arrayXY[2].cy);
        } finally {
            System.clearProperty("privirio.maps.cdn");
            RemoteMapCatalog.clear();
            RemoteMapRuntime.clearSession();
            Session.gI().isConnected = false;
        }
    }

    @Test
    public void aFileThatDiffersFromItsManifestIsNotStaged() throws Exception {
        // The altered content has the same 2-byte length as "{}", so only the hash check can catch
        // it.
        byte[] json = "{}".getBytes(StandardCharsets.UTF_8), altered = "[]".getBytes(StandardCharsets.UTF_8);
        // The same size and hash entry is reused for both files, with replace putting each file's
        // path right after the opening brace.
        String file = "{\"size\":2,\"sha256\":\"" + SpinePackage.sha256(json) + "\"}";
        byte[] manifest = ("{\"schemaVersion\":1,\"mapId\":8,\"revision\":\"" + REVISION + "\",\"files\":["
                + file.replace("{", "{\"path\":\"map.json\",") + "," + file.replace("{", "{\"path\":\"collision.json\",")
                + "],\"totalBytes\":4}").getBytes(StandardCharsets.UTF_8);
        java.io.File cache = java.nio.file.Files.createTempDirectory("maps").toFile();
        try {
            // The fetcher serves the real manifest and map.json, but collision.json gets the
            // altered bytes.
            RemoteMapPackage.stage(cache, 8, REVISION, SpinePackage.sha256(manifest), path -> new ByteArrayInputStream(
                    path.equals("manifest.json") ? manifest : path.equals("map.json") ? json : altered));
            fail("altered file staged");
        } catch (IOException expected) {
            assertEquals("Asset hash mismatch", expected.getMessage());
            // No folder marked "-verified-" may exist under cache/8. listFiles gives null when
            // that folder was never made, which counts as zero.
            java.io.File[] published = new java.io.File(cache, "8").listFiles((d, n) -> n.contains("-verified-"));
            assertEquals(0, published == null ? 0 : published.length);
        }
    }

    @Test
    public void aBadCatalogRowChangesNothing() throws Exception {
        long generation = RemoteMapCatalog.generation();
        DataInputStream catalog = WorldTest.message(MessageDispatcher.MAP_CATALOG, d -> {
            d.writeInt(0x4D415031);
            d.writeByte(1);
            d.writeShort(1);
            d.writeShort(9);
            d.writeUTF(REVISION);
            // This row's manifest hash is not a hash, so configure must throw and keep the earlier
            // catalog.
            d.writeUTF("not-a-hash");
            d.writeFloat(1f);
        }).reader.dis;
        try {
            RemoteMapCatalog.configure("https://127.0.0.1:1", HttpsOrigin.TOKEN, catalog);
            fail("bad catalog accepted");
        } catch (IOException expected) {
            // An unchanged generation and no entry for map 9 show the bad row was applied to
            // nothing.
            assertEquals(generation, RemoteMapCatalog.generation());
            assertFalse(RemoteMapCatalog.entries().containsKey(9));
        }
    }

    /**
     * A map prepared from its package, then named again by the geometry message of the same
     * revision, is selected and keeps its package when the session ends.
     */
    @Test
    public void aPreparedPackageOutlivesTheSessionAfterItsGeometryMessage() throws Exception {
        String collision = "{\"map_id\":13,\"width\":500,\"height\":300,\"ground_polygon\":[[100,100],[160,100],[160,150]],\"surfaces\":[]}";
        java.io.File root = java.nio.file.Files.createTempDirectory("maps").toFile();
        // The package folder is built by hand in the layout staging publishes,
        // <root>/<id>/<revision>-verified-<suffix>.
        java.io.File dir = new java.io.File(new java.io.File(root, "13"), REVISION + "-verified-a");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "map.json").toPath(), utf8("{\"logical_size\":[500,300]}"));
        java.nio.file.Files.write(new java.io.File(dir, "collision.json").toPath(), utf8(collision));
        try {
            // REVISION doubles as the manifest hash here, since it has the 64-hex form a catalog
            // row takes.
            RemoteMapCatalog.configure("https://127.0.0.1:1", HttpsOrigin.TOKEN, catalog(13, REVISION));
            RemoteMapRuntime.prepare(13, REVISION, dir, 1f);
            // The bootstrap body carries the map and collision JSON for the same revision already
            // prepared.
            RemoteMapRuntime.bootstrap(13, REVISION, 1f, utf8("{\"map\":{\"logical_size\":[500,300]},\"collision\":" + collision + "}"), root);
            assertTrue(RemoteMapRuntime.active(13));
            RemoteMapRuntime.clearSession();
            // After clearSession the map still resolves to the prepared folder.
            assertEquals(dir, RemoteMapRuntime.directory(13));
        } finally {
            RemoteMapCatalog.clear();
            RemoteMapRuntime.clearSession();
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A catalog of one map at REVISION: the MAP1 body RemoteMapCatalog reads. */
    static DataInputStream catalog(int mapId, String manifestHash) throws IOException {
        // Same row layout as the catalog message, but without the origin and token in front, which
        // configure takes as arguments.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(raw);
        d.writeInt(0x4D415031);
        d.writeByte(1);
        d.writeShort(1);
        d.writeShort(mapId);
        d.writeUTF(REVISION);
        d.writeUTF(manifestHash);
        d.writeFloat(1f);
        return new DataInputStream(new ByteArrayInputStream(raw.toByteArray()));
    }

    /**
     * COLLISION has its last brace cut off and gains a ground polygon and a surface "top" spanning
     * x 300 to 400 at y 200. The result is one valid object.
     */
    static final String GROUND = GroundMapTest.COLLISION.substring(0, GroundMapTest.COLLISION.length() - 1)
            + ",\"ground_polygon\":[[300,200],[400,200],[400,260],[300,260]],\"surfaces\":[{\"id\":\"top\",\"x1\":300,\"x2\":400,\"y\":200}]}";

    /**
     * The ground map's package (navigation, and the ledges its weather reads) downloaded while the
     * player stands on the map: a weather frame runs before each file arrives, and the weather
     * starts with its fx files in place, without failing, on the first visit.
     */
    @Test
    public void theGroundMapsWeatherStartsWhileItsPackageDownloads() throws Exception {
        X6Harness.start();
        DataCenter.gI().MapTemplate = new MapTemplate[107];
        // A 2x2 PNG stands for both fx images.
        java.awt.image.BufferedImage dot = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(dot, "png", png);
        // A TreeMap lists the files in sorted path order. manifest.json is added only after the
        // list is built, so the manifest never lists itself.
        java.util.Map<String, byte[]> files = new java.util.TreeMap<>();
        files.put("map.json", utf8("{\"policy\":\"hang_rong_sv2\",\"logical_size\":[800,600],\"image_size\":[800,600],\"layers\":[]}"));
        files.put("collision.json", utf8(GROUND));
        files.put("effects.json", utf8("{\"snow\":{\"layers\":[{\"count\":5,\"speed_px_s\":[20,40],\"radius_px\":[2],\"alpha\":1}],"
                + "\"accumulation\":{}},\"lights\":{\"groups\":[{\"file\":\"fx/lamp.png\",\"x\":10,\"y\":10,\"width\":2,\"height\":2}]}}"));
        files.put("fx/lamp.png", png.toByteArray());
        files.put("fx/snow_dot.png", png.toByteArray());
        StringBuilder list = new StringBuilder();
        int total = 0;
        for (java.util.Map.Entry<String, byte[]> f : files.entrySet()) {
            list.append(list.length() > 0 ? "," : "").append("{\"path\":\"").append(f.getKey()).append("\",\"size\":")
                    .append(f.getValue().length).append(",\"sha256\":\"").append(SpinePackage.sha256(f.getValue())).append("\"}");
            total += f.getValue().length;
        }
        files.put("manifest.json", utf8("{\"schemaVersion\":1,\"mapId\":107,\"revision\":\"" + REVISION + "\",\"files\":["
                + list + "],\"totalBytes\":" + total + "}"));
        GameSrc game = GameSrc.gI();
        game.mapID = 107;
        Graphics g = new Graphics();
        // Each frame paints the remote weather between the sprite batch's begin and end.
        Runnable frame = () -> {
            g.getSpriteBatch().begin();
            game.paintRemoteWeather(g);
            g.getSpriteBatch().end();
        };
        RemoteMapLoader loader = new RemoteMapLoader();
        try {
            // The fetcher paints a frame before returning each file, so weather runs against every
            // partial state. The callback selects the map once the package is in place, and get
            // waits for it.
            loader.request(java.nio.file.Files.createTempDirectory("maps").toFile(), 107, REVISION,
                    SpinePackage.sha256(files.get("manifest.json")), 1f, path -> {
                        frame.run();
                        return new ByteArrayInputStream(files.get(path));
                    }, dir -> RemoteMapRuntime.select(107, REVISION)).get();
            // One more frame after selection lets the weather start with all fx files present.
            frame.run();
            assertTrue(GroundMapPolicy.active());
            assertFalse(RemoteMapWeather.failed);
            assertNotNull(RemoteMapWeather.fx);
        } finally {
            loader.close();
            RemoteMapRuntime.clearSession();
        }
    }

    /**
     * The geometry message (112) of a catalogued map selects it, and the map entered takes its
     * shape; its map.json keeps the legacy weather, so no package weather is drawn over it.
     */
    @Test
    public void theGeometryMessageShapesTheMap() throws Exception {
        X6Harness.start();
        try {
            RemoteMapCatalog.configure("https://127.0.0.1:1", HttpsOrigin.TOKEN, catalog(12, REVISION));
            new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.MAP_GEOMETRY, d -> {
                // The geometry body is the map id, the revision and scale 1, then raw JSON with
                // map and collision. legacyWeather is set to true.
                d.writeShort(12);
                d.writeUTF(REVISION);
                d.writeFloat(1f);
                d.write(utf8("{\"map\":{\"logical_size\":[500,300],\"runtime\":{\"legacyWeather\":true}},\"collision\":{\"map_id\":12,\"width\":500,\"height\":300,"
                        + "\"ground_polygon\":[[100,100],[160,100],[160,150]],\"surfaces\":[]}}"));
            }));
            assertTrue(RemoteMapRuntime.active(12));
            GameSrc game = GameSrc.gI();
            // The server's 1600 by 640 size gives way to the package's width of 500.
            game.loadMap(12, 0, 1600, 640, null);
            game.useMapPackageGeometry();
            assertEquals(500, game.maxX);
            assertEquals(150, game.blockMap.blockMaps[0].arrayXY[2].cy);
            // An unchanged weather revision after painting shows no package weather was loaded for
            // this map.
            String weather = RemoteMapWeather.revision;
            Graphics g = new Graphics();
            g.getSpriteBatch().begin();
            game.paintRemoteWeather(g);
            g.getSpriteBatch().end();
            assertEquals(weather, RemoteMapWeather.revision);
        } finally {
            RemoteMapCatalog.clear();
            RemoteMapRuntime.clearSession();
        }
    }
}
