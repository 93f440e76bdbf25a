/*
 * Stands in for the HTTPS origins of the game's maps and images, on this machine, for trying the
 * client. Not part of the game jar. (The Spine asset packages have their own stand-in,
 * stubs/SpineOriginStandIn.java; both use the one certificate.)
 *
 *   java stubs/AssetOriginStandIn.java [port]          (default 18443)
 *
 * (-Dstandin.remoteMaps=1,2,107 names the maps it builds; -Dstandin.plainMaps=<id,...> those of
 * them that have no presentation.)
 *
 * One HTTPS server on 127.0.0.1:port, with the self-signed certificate (IP 127.0.0.1) of
 * origin-keystore.p12, which it makes with the JDK's keytool when the Spine origin stand-in has not
 * yet: origin-truststore.p12 is the trust store the client is started with
 * (-Djavax.net.ssl.trustStore, password "changeit"), and certs/spine-vps.pem the certificate the
 * client pins for its VPS origin on port 29443 (privirio.spine.pinnedHost). It stands in for:
 * - the map origin: /v2/map-presentation/<id>/<legacyRevision> ("Authorization: Bearer <token>"),
 *   the presentation descriptor of a map whose runtime package it holds.
 * - the map CDN (maps-cdn.example): /maps/<id>/<revision>/<file> and
 *   /maps/presentation/<id>/<revision>/<file>, built at start for the stand-in's maps: manifest,
 *   map.json with tile layers, collision.json, effects.json (snow, a light, a clock, a sliding
 *   banner clipped to its upper half), fx and tile
 *   art, minimap-source.png.
 * - the image CDN (cdn.example): /static/img/zoom2/<map|mapscale|iconChar|iconClient|iconTree>/<n>.png,
 *   a small image drawn for that number.
 * It also writes konoha-preview/, a map 86 preview folder for -Dprivirio.konoha.preview (2504x760:
 * collision.json with the NPC places, map.json, effects.json, fx/, tiles/, minimap-source.png).
 * At start it writes standin-origin.properties: the origin, the token it accepts, each map's
 * catalog row and its geometry (map.json and collision.json); the game-server stand-in reads it to
 * send the map catalog (111) and, on entering a catalogued map, its geometry (112).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AssetOriginStandIn {
    static final String HOST = "127.0.0.1", PASS = "changeit";
    static final String KEYTOOL = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    static final SecureRandom RANDOM = new SecureRandom();
    /** Files of every map package by "/maps/.../<file>" path. */
    static final Map<String, byte[]> MAP_FILES = new ConcurrentHashMap<>();
    /** Presentation descriptors by "/v2/map-presentation/<id>/<legacyRevision>". */
    static final Map<String, byte[]> PRESENTATIONS = new HashMap<>();
    static final Properties PUBLISHED = new Properties();
    static String token;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        String origin = "https://" + HOST + ":" + port;
        token = hex(bytes(24));
        int width = Integer.getInteger("standin.mapWidth", 1600), height = Integer.getInteger("standin.mapHeight", 640);
        for (String id : System.getProperty("standin.remoteMaps", "1,2,107").split(",")) buildMap(Integer.parseInt(id.trim()), width, height);
        writeKonohaPreview(Paths.get("konoha-preview"));
        PUBLISHED.setProperty("origin", origin);
        PUBLISHED.setProperty("token", token);
        try (Writer w = Files.newBufferedWriter(Paths.get("standin-origin.properties"))) {
            PUBLISHED.store(w, "written by stubs/AssetOriginStandIn.java for the game-server stand-in");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", AssetOriginStandIn::serve);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(6));
        server.start();
        log("ready: " + origin + " (maps " + System.getProperty("standin.remoteMaps", "1,2,107")
                + "); trust store origin-truststore.p12, origin and token in standin-origin.properties");
    }

    static void log(String s) { System.out.println("[origin] " + s); }

    // ---- requests ----------------------------------------------------------------------------

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int status = 404;
        byte[] body = null;
        try {
            if (path.startsWith("/v2/")) {
                if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else {
                    body = PRESENTATIONS.get(path);
                }
            } else if (path.startsWith("/maps/")) {
                body = MAP_FILES.get(path);
            } else if (path.matches("/static/img/zoom2/(map|mapscale|iconChar|iconClient|iconTree)/[0-9]+\\.png")) {
                body = image(path);
            }
            if (body != null) status = 200;
        } catch (Exception e) {
            status = 500;
            log(path + ": " + e);
        }
        log(x.getRequestMethod() + " " + path + " -> " + status + (body != null ? " (" + body.length + " bytes)" : ""));
        if (body == null) {
            x.sendResponseHeaders(status, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/json");
            x.sendResponseHeaders(status, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        }
        x.close();
    }

    /** A 48x48 image for an image path: the folder picks the colour, the number the shade. */
    static byte[] image(String path) throws IOException {
        String[] p = path.split("/");
        int n = Integer.parseInt(p[p.length - 1].replace(".png", ""));
        Color base = p[p.length - 2].startsWith("map") ? new Color(70, 120, 70) : new Color(150, 90, 60);
        return png(48, 48, base, new Color((base.getRed() + n * 37) & 0xff, base.getGreen(), (base.getBlue() + n * 53) & 0xff));
    }

    // ---- map packages ------------------------------------------------------------------------

    /**
     * The runtime package of a map (schema 1) and its presentation package (schema 2): tiles of
     * 400x320 over the map, the rock of the game-server stand-in as the collision polygon with a
     * ledge on its top, snow, a light, a clock; the presentation paints the tiles in other colours.
     */
    static void buildMap(int id, int width, int height) throws Exception {
        String collision = "{\"map_id\":" + id + ",\"width\":" + width + ",\"height\":" + height
                + ",\"ground_polygon\":[[700,200],[820,200],[820,290],[700,290]],"
                + "\"surfaces\":[{\"id\":\"rock_top\",\"x1\":700,\"x2\":820,\"y\":200}]}";
        Map<String, byte[]> runtime = mapFiles(id, width, height, new Color(90, 140, 200), new Color(60, 110, 60));
        if (id == GROUND_MAP) collision = groundMap(runtime, width, height);
        if (id == GROUND_MAP) groundEffects(runtime);
        runtime.put("collision.json", collision.getBytes(StandardCharsets.UTF_8));
        String revision = sha256(join(runtime));
        byte[] manifest = mapManifest(1, id, revision, runtime, "");
        String manifestHash = sha256(manifest);
        publishMap("/maps/" + id + "/" + revision + "/", manifest, runtime);

        Map<String, byte[]> presentation = mapFiles(id, width, height, new Color(200, 120, 80), new Color(120, 90, 50));
        if (id == GROUND_MAP) groundEffects(presentation);
        String presRevision = sha256(join(presentation));
        String gameplay = sha256(collision.getBytes(StandardCharsets.UTF_8));
        byte[] presManifest = mapManifest(2, id, presRevision, presentation, ",\"kind\":\"presentation\",\"gameplayRevision\":\"" + gameplay + "\"");
        publishMap("/maps/presentation/" + id + "/" + presRevision + "/", presManifest, presentation);
        // The maps of -Dstandin.plainMaps=<id,...> have no presentation: their descriptor is not found.
        if (!Arrays.asList(System.getProperty("standin.plainMaps", "").split(",")).contains(Integer.toString(id)))
            PRESENTATIONS.put("/v2/map-presentation/" + id + "/" + revision, ("{\"schemaVersion\":2,\"mapId\":" + id
                + ",\"legacyRevision\":\"" + revision + "\",\"presentationRevision\":\"" + presRevision
                + "\",\"gameplayRevision\":\"" + gameplay + "\",\"manifestHash\":\"" + sha256(presManifest)
                + "\",\"logicalSize\":[" + width + "," + height + "]}").getBytes(StandardCharsets.UTF_8));
        PUBLISHED.setProperty("map." + id, revision + ":" + manifestHash + ":1.0");
        // The map's geometry as the game server sends it over the socket (112): {"map":…,"collision":…}.
        PUBLISHED.setProperty("geometry." + id, "{\"map\":" + new String(runtime.get("map.json"), StandardCharsets.UTF_8)
                + ",\"collision\":" + collision + "}");
    }

    static Map<String, byte[]> mapFiles(int id, int width, int height, Color sky, Color ground) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder tiles = new StringBuilder();
        int tw = 400, th = 320;
        for (int y = 0; y < height; y += th) {
            for (int x = 0; x < width; x += tw) {
                String name = "tiles/bg_" + x / tw + "_" + y / th + ".png";
                int w = Math.min(tw, width - x), h = Math.min(th, height - y);
                Color c = y + h > height * 2 / 3 ? ground : sky;
                files.put(name, png(w, h, c, ((x / tw + y / th) % 2 == 0) ? c.darker() : c.brighter()));
                if (tiles.length() > 0) tiles.append(',');
                tiles.append("{\"file\":\"").append(name).append("\",\"x\":").append(x).append(",\"y\":").append(y)
                        .append(",\"width\":").append(w).append(",\"height\":").append(h).append('}');
            }
        }
        files.put("map.json", ("{\"map_id\":" + id + ",\"logical_size\":[" + width + "," + height + "],\"image_size\":[" + width + "," + height
                + "],\"layers\":[{\"id\":\"bg\",\"z\":0,\"visible\":true,\"opacity\":1,\"tiles\":[" + tiles + "]}],"
                + "\"runtime\":{\"legacyWeather\":false}}").getBytes(StandardCharsets.UTF_8));
        files.put("effects.json", ("{\"snow\":{\"layers\":[{\"count\":60,\"speed_px_s\":[20,45],\"radius_px\":[2],\"alpha\":0.9}],"
                + "\"accumulation\":{\"max_depth_px\":6,\"particle_hold_seconds\":4}},"
                + "\"lights\":{\"enabled\":true,\"min_opacity\":0.2,\"max_opacity\":0.8,\"period_seconds\":3,"
                + "\"groups\":[{\"file\":\"fx/lamp.png\",\"x\":150,\"y\":330,\"width\":32,\"height\":32,\"phase_radians\":0}]},"
                + "\"objects\":[{\"type\":\"clock\",\"x\":450,\"y\":330,\"radius\":30},"
                + "{\"type\":\"translate\",\"file\":\"fx/banner.png\",\"from_x\":60,\"to_x\":560,\"y\":380,\"width\":64,"
                + "\"height\":64,\"period_seconds\":8,\"alpha\":1,\"clip\":{\"x\":0,\"y\":380,\"width\":" + width + ",\"height\":32}}]}")
                .getBytes(StandardCharsets.UTF_8));
        files.put("fx/snow_dot.png", png(8, 8, Color.WHITE, null));
        files.put("fx/lamp.png", png(32, 32, new Color(255, 230, 120), null));
        // A banner sliding to and fro, red over blue, clipped to its upper (red) half.
        BufferedImage banner = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = banner.createGraphics();
        g.setColor(new Color(220, 40, 40));
        g.fillRect(0, 0, 64, 32);
        g.setColor(new Color(40, 60, 220));
        g.fillRect(0, 32, 64, 32);
        g.dispose();
        ByteArrayOutputStream bannerPng = new ByteArrayOutputStream();
        ImageIO.write(banner, "png", bannerPng);
        files.put("fx/banner.png", bannerPng.toByteArray());
        files.put("minimap-source.png", png(160, 64, sky, ground));
        return files;
    }

    /**
     * The map 86 preview folder: the runtime files of a 2504x760 map, the rock of the game-server
     * stand-in (in preview units, which the client scales by 0.8) and the places of its four NPCs.
     */
    static void writeKonohaPreview(Path folder) throws Exception {
        Map<String, byte[]> files = mapFiles(86, 2504, 760, new Color(150, 170, 210), new Color(90, 80, 70));
        files.put("collision.json", ("{\"map_id\":86,\"width\":2504,\"height\":760,"
                + "\"ground_polygon\":[[875,250],[1025,250],[1025,362],[875,362]],"
                + "\"surfaces\":[{\"id\":\"rock_top\",\"x1\":875,\"x2\":1025,\"y\":250}],"
                + "\"npcs\":[{\"id\":2,\"x\":300,\"y\":420},{\"id\":3,\"x\":700,\"y\":480},"
                + "{\"id\":4,\"x\":1300,\"y\":420},{\"id\":5,\"x\":1700,\"y\":480}]}").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Path target = folder.resolve(f.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, f.getValue());
        }
    }

    static byte[] mapManifest(int schema, int id, String revision, Map<String, byte[]> files, String extra) throws Exception {
        StringBuilder list = new StringBuilder();
        long total = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (list.length() > 0) list.append(',');
            list.append("{\"path\":\"").append(f.getKey()).append("\",\"size\":").append(f.getValue().length)
                    .append(",\"sha256\":\"").append(sha256(f.getValue())).append("\"}");
            total += f.getValue().length;
        }
        return ("{\"schemaVersion\":" + schema + ",\"mapId\":" + id + ",\"revision\":\"" + revision + "\"" + extra
                + ",\"files\":[" + list + "],\"totalBytes\":" + total + "}").getBytes(StandardCharsets.UTF_8);
    }

    static void publishMap(String prefix, byte[] manifest, Map<String, byte[]> files) {
        MAP_FILES.put(prefix + "manifest.json", manifest);
        for (Map.Entry<String, byte[]> f : files.entrySet()) MAP_FILES.put(prefix + f.getKey(), f.getValue());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** A PNG of w x h in one colour, with a darker half (diagonal) in the second colour if given. */
    static byte[] png(int w, int h, Color fill, Color second) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (second != null) {
            g.setColor(second);
            g.fillPolygon(new int[] {0, w, 0}, new int[] {h, h, 0}, 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] join(Map<String, byte[]> files) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            all.writeBytes(f.getKey().getBytes(StandardCharsets.UTF_8));
            all.writeBytes(f.getValue());
        }
        return all.toByteArray();
    }

    static byte[] bytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v & 0xff));
        return s.toString();
    }

    static String sha256(byte[] b) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(b)); }

    /**
     * The server's TLS context: the certificate of origin-keystore.p12, made by keytool as the Spine
     * origin stand-in makes it when neither has yet (start them one after the other).
     */
    static SSLContext tls() throws Exception {
        Path keys = Paths.get("origin-keystore.p12"), trust = Paths.get("origin-truststore.p12"), cert = Paths.get("origin.crt");
        if (!Files.exists(keys)) {
            run(KEYTOOL, "-genkeypair", "-alias", "origin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.toString(), "-storetype", "PKCS12",
                    "-storepass", PASS, "-keypass", PASS);
            run(KEYTOOL, "-exportcert", "-alias", "origin", "-keystore", keys.toString(), "-storepass", PASS, "-file", cert.toString());
            Files.deleteIfExists(trust);
            run(KEYTOOL, "-importcert", "-noprompt", "-alias", "origin", "-file", cert.toString(), "-keystore", trust.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS);
        }
        // The same certificate as the client's pinned one for the VPS origin (203.0.113.10:29443,
        // privirio.spine.pinnedHost), read from certs/spine-vps.pem of the client's folder.
        Files.createDirectories(Paths.get("certs"));
        Files.copy(cert, Paths.get("certs", "spine-vps.pem"), StandardCopyOption.REPLACE_EXISTING);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- ground map 107 ----

    static final int GROUND_MAP = 107;

    /**
     * Map 107 is the ground map (policy hang_rong_sv2): its map.json names the policy and a mob body
     * scale, and its collision.json is a 2.5-D floor below y 200 with the rock cut out as a wall:
     * the floor polygon goes round it. Like every map's, it also holds the rock as ground_polygon
     * and its top as a surface, the ledges the weather piles snow on.
     */
    static String groundMap(Map<String, byte[]> runtime, int width, int height) {
        String map = new String(runtime.get("map.json"), StandardCharsets.UTF_8);
        map = map.replaceFirst("\\{", "{\"policy\":\"hang_rong_sv2\",").replace("\"runtime\":{", "\"runtime\":{\"mobBodyScale\":1.5,");
        runtime.put("map.json", map.getBytes(StandardCharsets.UTF_8));
        return "{\"map_id\":" + GROUND_MAP + ",\"policy\":\"hang_rong_sv2\",\"width\":" + width + ",\"height\":" + height
                + ",\"navigation\":{\"projection\":\"oblique_2_5d\",\"movement\":{\"gravity\":false,\"jump\":false,"
                + "\"flight\":false,\"normalizeDiagonal\":true,\"footRadius\":6},\"ramps\":[],\"walkable\":[{\"id\":\"floor\","
                + "\"kind\":\"floor\",\"level\":0,\"polygon\":[[0,200],[700,200],[700,300],[820,300],[820,200],[" + width + ",200],["
                + width + "," + height + "],[0," + height + "]]}],\"spawn\":{\"x\":240,\"y\":420}},"
                + "\"ground_polygon\":[[700,200],[820,200],[820,300],[700,300]],"
                + "\"surfaces\":[{\"id\":\"rock_top\",\"x1\":700,\"x2\":820,\"y\":200}]}";
    }

    /**
     * The ground map's lava and steam (effects.json "hangRongLava", schema 2 on its 2064 x 762
     * scene): a lava surface with two cracks that burst, steam puffs, and a glowing mask strip; the
     * four textures and the mask are small flat PNGs under fx/.
     */
    static void groundEffects(Map<String, byte[]> files) throws IOException {
        String lava = "\"hangRongLava\":{\"schemaVersion\":2,\"enabled\":true,\"width\":2064,\"height\":762,"
                + "\"surfaces\":[[200,900,480,620]],\"cracks\":[[320,540],[640,560]],\"gravity\":400,\"depositLifetime\":2,"
                + "\"coolSeconds\":1.5,\"dropsPerBurst\":6,\"steamInterval\":[0.5,1.5],\"lavaInterval\":[1,2.5],"
                + "\"steamSpeed\":[30,60],\"seed\":7,\"worldScale\":1,\"flowSpeed\":20,\"flowPeriod\":4,\"flowBand\":40,"
                + "\"textures\":{\"steam\":\"fx/lava_steam.png\",\"glow\":\"fx/lava_glow.png\",\"clump\":\"fx/lava_clump.png\","
                + "\"deposit\":\"fx/lava_deposit.png\"},\"masks\":[{\"file\":\"fx/lava_mask.png\",\"x\":200,\"y\":500,\"width\":400,\"height\":60}]},";
        String effects = new String(files.get("effects.json"), StandardCharsets.UTF_8);
        files.put("effects.json", effects.replaceFirst("\\{", "{" + java.util.regex.Matcher.quoteReplacement(lava)).getBytes(StandardCharsets.UTF_8));
        files.put("fx/lava_steam.png", png(16, 16, new Color(220, 220, 220), null));
        files.put("fx/lava_glow.png", png(32, 32, new Color(255, 140, 40), null));
        files.put("fx/lava_clump.png", png(8, 8, new Color(255, 90, 20), null));
        files.put("fx/lava_deposit.png", png(12, 6, new Color(120, 40, 20), null));
        files.put("fx/lava_mask.png", png(400, 60, new Color(255, 255, 255), null));
    }
}
