/*
 * Stands in for the HTTPS origins of the game's assets, on this machine, for trying the client.
 * Not part of the game jar.
 *
 *   java stubs/AssetOriginStandIn.java [port]          (default 18443)
 *
 * One HTTPS server on 127.0.0.1:port, with a self-signed certificate (IP 127.0.0.1) that it makes
 * with the JDK's keytool at the first start: standin-origin.p12 is its key, standin-truststore.p12
 * the trust store the client is started with (-Djavax.net.ssl.trustStore, password "changeit"), and
 * certs/spine-vps.pem the certificate the client pins for its VPS origin on port 29443.
 * It stands in for:
 * - the Spine asset origin (the asset session): /v1/descriptor|manifest|blob|key, each asking for
 *   "Authorization: Bearer <token>". Packages are built at start from a placeholder skeleton (one
 *   bone, one blank region, the animations the client's rigs ask for) with a blank atlas page,
 *   zipped, and sealed with AES-256-GCM under a fresh key: "LLSP1" + 12-byte nonce + ciphertext
 *   and tag, the AAD "privirio-spine-v1:<id>:<revision>".
 * - the map origin: /v2/map-presentation/<id>/<legacyRevision> (Bearer), the presentation
 *   descriptor of a map whose runtime package it holds.
 * - the map CDN (maps-cdn.example): /maps/<id>/<revision>/<file> and
 *   /maps/presentation/<id>/<revision>/<file>, built at start for the stand-in's maps: manifest,
 *   map.json with tile layers, collision.json, effects.json (snow, lights, a clock), fx and tile
 *   art, minimap-source.png.
 * - the image CDN (cdn.example): /static/img/zoom2/<map|mapscale|iconChar|iconClient|iconTree>/<n>.png,
 *   a small image drawn for that number.
 * It also writes konoha-preview/, a map 86 preview folder for -Dprivirio.konoha.preview (2504x760:
 * collision.json with the NPC places, map.json, effects.json, fx/, tiles/, minimap-source.png).
 * At start it writes standin-origin.properties: the origin, the token it accepts, each package's
 * revision and each map's catalog row; the game-server stand-in reads it to tell the client.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AssetOriginStandIn {
    static final String HOST = "127.0.0.1", PASS = "changeit";
    static final SecureRandom RANDOM = new SecureRandom();
    /** Spine packages by id, and by blob digest for the blob and key paths. */
    static final Map<String, Pkg> PACKAGES = new LinkedHashMap<>(), BY_BLOB = new HashMap<>();
    /** Files of every map package by "/maps/.../<file>" path. */
    static final Map<String, byte[]> MAP_FILES = new ConcurrentHashMap<>();
    /** Presentation descriptors by "/v2/map-presentation/<id>/<legacyRevision>". */
    static final Map<String, byte[]> PRESENTATIONS = new HashMap<>();
    static final Properties PUBLISHED = new Properties();
    static String token;

    /** One sealed Spine package. */
    static final class Pkg {
        String id, revision, blobSha;
        byte[] manifest, blob, key, descriptor;
    }

    /**
     * The packages held: id, then the skeleton base paths inside it. A base "a/b" gives a/b.json,
     * a/b.skel (the same rig, binary), a/b.atlas and the page a/b.png. Bound packages (SVP1) keep the path the binding names;
     * packages the client maps from a resource path hold the file name at the root.
     */
    static final String[][] SPINE = {
        {"summon_gama", "summon_gama/summon_gama"},
        {"mount_855", "mount_855/mount_855"},
        {"mount_than_long", "animal__g13_qiling_cong"},
        {"vithu_118", "armatures_character_118"},
        {"vithu_122", "armatures_character_122"},
        {"vithu_123", "armatures_character_123"},
        {"vithu_124", "armatures_character_124"},
        {"dao_lien_hoan", "DianWei_skill1", "305008_attack2_hit"},
        {"skill70_kiem_new", "root__g13_jumang_texiao"},
        {"skill70_tieu", "Char1_FX_short"},
        {"skill70_gay", "Char1_FX_short"},
        {"skill70_daohoa", "Char1_FX_short"},
        {"skill70_gay_hit", "root__g13_kun_texiao"},
        {"skill70_loi_long_dan", "armatures_effect_68"},
        {"skill70_loi_phao", "armatures_effect_37"},
        {"skill70_thien_thu", "armatures_effect_40"},
        {"skill70_dai_bo", "armatures_effect_16"},
        {"skill70_moc_long", "skill_hero_32421_101"},
        {"skill70_moc_long_hit", "skill07_hit"},
        {"costume_character_default_01", "Default_01"}, {"costume_character_default_02", "Default_02"},
        {"costume_character_default_03", "Default_03"}, {"costume_character_default_04", "Default_04"},
        {"costume_character_default_05", "Default_05"}, {"costume_character_default_06", "Default_06"},
        {"costume_character_default_07", "Default_07"}, {"costume_character_default_08", "Default_08"},
        {"costume_character_default_09", "Default_09"},
    };
    /** The animations every placeholder rig has: the states bindings name and the skill rigs' clips. */
    static final String[] ANIMATIONS = {"idle", "move", "run", "attack", "death", "summon", "loop", "stand", "skill", "hit",
        "fx_stack_up", "fx_hit", "fx_stack", "skill_suriken2", "skill_fan1", "skill_kunai2", "skill_106801_missile",
        "skill_103701_missile", "skill_104001_missile", "skill_101601_missile", "fly", "animation"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        String origin = "https://" + HOST + ":" + port;
        token = hex(bytes(24));
        for (String[] spec : SPINE) buildSpine(spec[0], Arrays.copyOfRange(spec, 1, spec.length));
        int width = Integer.getInteger("standin.mapWidth", 1600), height = Integer.getInteger("standin.mapHeight", 640);
        for (String id : System.getProperty("standin.remoteMaps", "1,2").split(",")) buildMap(Integer.parseInt(id.trim()), width, height);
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
        log("ready: " + origin + " (" + PACKAGES.size() + " Spine packages, maps " + System.getProperty("standin.remoteMaps", "1,2")
                + "); trust store standin-truststore.p12, origin and token in standin-origin.properties");
    }

    static void log(String s) { System.out.println("[origin] " + s); }

    // ---- requests ----------------------------------------------------------------------------

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int status = 404;
        byte[] body = null;
        try {
            if (path.startsWith("/v1/") || path.startsWith("/v2/")) {
                if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else if (path.startsWith("/v2/map-presentation/")) {
                    body = PRESENTATIONS.get(path);
                } else {
                    body = spine(path);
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
            x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : path.endsWith(".bin") || path.startsWith("/v1/blob/") ? "application/octet-stream" : "application/json");
            x.sendResponseHeaders(status, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        }
        x.close();
    }

    static byte[] spine(String path) {
        String[] p = path.split("/");
        if (p.length != 4) return null;
        switch (p[2]) {
            case "descriptor": { Pkg k = PACKAGES.get(p[3]); return k == null ? null : k.descriptor; }
            case "manifest": { Pkg k = PACKAGES.get(p[3]); return k == null ? null : k.manifest; }
            case "blob": { Pkg k = BY_BLOB.get(p[3]); return k == null ? null : k.blob; }
            case "key": { Pkg k = BY_BLOB.get(p[3]); return k == null ? null : k.key; }
            default: return null;
        }
    }

    /** A 48x48 image for an image path: the folder picks the colour, the number the shade. */
    static byte[] image(String path) throws IOException {
        String[] p = path.split("/");
        int n = Integer.parseInt(p[p.length - 1].replace(".png", ""));
        Color base = p[p.length - 2].startsWith("map") ? new Color(70, 120, 70) : new Color(150, 90, 60);
        return png(48, 48, base, new Color((base.getRed() + n * 37) & 0xff, base.getGreen(), (base.getBlue() + n * 53) & 0xff));
    }

    // ---- Spine packages ----------------------------------------------------------------------

    static void buildSpine(String id, String... bases) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        byte[] page = png(16, 16, new Color(0, 0, 0, 0), null);
        for (String base : bases) {
            String name = base.substring(base.lastIndexOf('/') + 1);
            files.put(base + ".json", skeleton().getBytes(StandardCharsets.UTF_8));
            files.put(base + ".skel", binarySkeleton());
            files.put(base + ".atlas", atlas(name + ".png").getBytes(StandardCharsets.UTF_8));
            files.put(base + ".png", page);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                e.setTime(0L);
                zip.putNextEntry(e);
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        Pkg k = new Pkg();
        k.id = id;
        k.revision = sha256(zipped.toByteArray());
        byte[] key = bytes(32), nonce = bytes(12);
        String aad = "privirio-spine-v1:" + id + ":" + k.revision;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(zipped.toByteArray());
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write("LLSP1".getBytes(StandardCharsets.US_ASCII));
        blob.write(nonce);
        blob.write(sealed);
        k.blob = blob.toByteArray();
        k.blobSha = sha256(k.blob);
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (list.length() > 0) list.append(',');
            list.append("{\"path\":\"").append(f.getKey()).append("\",\"size\":").append(f.getValue().length)
                    .append(",\"sha256\":\"").append(sha256(f.getValue())).append("\"}");
        }
        String manifest = "{\"schema\":1,\"id\":\"" + id + "\",\"profile\":\"privirio-spine-3.8.99.1-pc-patched\","
                + "\"cipher\":\"AES-256-GCM\",\"revision\":\"" + k.revision + "\",\"sha256\":\"" + k.blobSha + "\","
                + "\"blob\":\"" + k.blobSha + ".bin\",\"aad\":\"" + aad + "\",\"size\":" + k.blob.length + ",\"files\":[" + list + "]}";
        String keyJson = "{\"id\":\"" + id + "\",\"revision\":\"" + k.revision + "\",\"key\":\"" + Base64.getEncoder().encodeToString(key) + "\"}";
        k.manifest = manifest.getBytes(StandardCharsets.UTF_8);
        k.key = keyJson.getBytes(StandardCharsets.UTF_8);
        k.descriptor = ("{\"manifest\":" + manifest + ",\"key\":" + keyJson + "}").getBytes(StandardCharsets.UTF_8);
        PACKAGES.put(id, k);
        BY_BLOB.put(k.blobSha, k);
        PUBLISHED.setProperty("spine." + id, k.revision);
    }

    /** The placeholder skeleton: a root bone, one slot with a 16x16 region, empty animations. */
    static String skeleton() {
        StringBuilder anims = new StringBuilder();
        for (String a : ANIMATIONS) anims.append(anims.length() > 0 ? "," : "").append('"').append(a).append("\":{}");
        return "{\"skeleton\":{\"spine\":\"3.8.99\",\"width\":16,\"height\":16},\"bones\":[{\"name\":\"root\"}],"
                + "\"slots\":[{\"name\":\"body\",\"bone\":\"root\",\"attachment\":\"body\"}],"
                + "\"skins\":[{\"name\":\"default\",\"attachments\":{\"body\":{\"body\":{\"width\":16,\"height\":16}}}}],"
                + "\"animations\":{" + anims + "}}";
    }

    /**
     * The placeholder in Spine 3.8's binary form: hash, version, bounds, no extra data, no string
     * table, the root bone, no slots, constraints, skins or events, and the empty animations
     * (eight empty timeline lists each). Strings are a varint of length + 1 and the bytes.
     */
    static byte[] binarySkeleton() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        binaryString(out, "");
        binaryString(out, "3.8.99");
        for (float v : new float[] {0, 0, 16, 16}) out.writeFloat(v);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(1);
        binaryString(out, "root");
        for (float v : new float[] {0, 0, 0, 1, 1, 0, 0, 0}) out.writeFloat(v);
        out.writeByte(0);
        out.writeBoolean(false);
        for (int i = 0; i < 7; i++) out.writeByte(0);
        out.writeByte(ANIMATIONS.length);
        for (String a : ANIMATIONS) {
            binaryString(out, a);
            for (int i = 0; i < 8; i++) out.writeByte(0);
        }
        out.flush();
        return raw.toByteArray();
    }

    static void binaryString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(b.length + 1);
        out.write(b);
    }

    static String atlas(String page) {
        return "\n" + page + "\nsize: 16,16\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n"
                + "body\n  rotate: false\n  xy: 0, 0\n  size: 16, 16\n  orig: 16, 16\n  offset: 0, 0\n  index: -1\n";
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
        runtime.put("collision.json", collision.getBytes(StandardCharsets.UTF_8));
        String revision = sha256(join(runtime));
        byte[] manifest = mapManifest(1, id, revision, runtime, "");
        String manifestHash = sha256(manifest);
        publishMap("/maps/" + id + "/" + revision + "/", manifest, runtime);

        Map<String, byte[]> presentation = mapFiles(id, width, height, new Color(200, 120, 80), new Color(120, 90, 50));
        String presRevision = sha256(join(presentation));
        String gameplay = sha256(collision.getBytes(StandardCharsets.UTF_8));
        byte[] presManifest = mapManifest(2, id, presRevision, presentation, ",\"kind\":\"presentation\",\"gameplayRevision\":\"" + gameplay + "\"");
        publishMap("/maps/presentation/" + id + "/" + presRevision + "/", presManifest, presentation);
        PRESENTATIONS.put("/v2/map-presentation/" + id + "/" + revision, ("{\"schemaVersion\":2,\"mapId\":" + id
                + ",\"legacyRevision\":\"" + revision + "\",\"presentationRevision\":\"" + presRevision
                + "\",\"gameplayRevision\":\"" + gameplay + "\",\"manifestHash\":\"" + sha256(presManifest)
                + "\",\"logicalSize\":[" + width + "," + height + "]}").getBytes(StandardCharsets.UTF_8));
        PUBLISHED.setProperty("map." + id, revision + ":" + manifestHash + ":1.0");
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
                + "\"objects\":[{\"type\":\"clock\",\"x\":450,\"y\":330,\"radius\":30}]}").getBytes(StandardCharsets.UTF_8));
        files.put("fx/snow_dot.png", png(8, 8, Color.WHITE, null));
        files.put("fx/lamp.png", png(32, 32, new Color(255, 230, 120), null));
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

    /** The server's TLS context; the key and the client's trust store are made by keytool once. */
    static SSLContext tls() throws Exception {
        Path keys = Paths.get("standin-origin.p12"), trust = Paths.get("standin-truststore.p12");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            run(keytool, "-genkeypair", "-alias", "origin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            run(keytool, "-exportcert", "-rfc", "-alias", "origin", "-keystore", keys.toString(), "-storepass", PASS,
                    "-file", "standin-origin.pem");
            run(keytool, "-importcert", "-noprompt", "-alias", "origin", "-file", "standin-origin.pem",
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        // The same certificate as the client's pinned one for the VPS origin (203.0.113.10:29443,
        // privirio.spine.pinnedHost), read from certs/spine-vps.pem of the client's folder.
        Files.createDirectories(Paths.get("certs"));
        Files.copy(Paths.get("standin-origin.pem"), Paths.get("certs", "spine-vps.pem"), StandardCopyOption.REPLACE_EXISTING);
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
}
