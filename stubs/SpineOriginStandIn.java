/*
 * Stands in for the HTTPS origin of the Spine asset packages, on this machine, for trying the
 * client. Not part of the game jar.
 *
 *   java stubs/SpineOriginStandIn.java [port [token]]      (defaults 23443 and the game stand-in's token)
 *
 * - On its first start it makes a self-signed certificate for 127.0.0.1 with keytool:
 *   origin-keystore.p12 (the server's) and origin-truststore.p12 (for the client's
 *   -Djavax.net.ssl.trustStore=origin-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit),
 *   both in the working directory.
 * - It answers GET /v1/descriptor/<id> (manifest and key together) and /v1/blob/<sha256>, with the
 *   bearer token required, for the packages the client asks for: each is built when first asked
 *   from a placeholder skeleton (one bone, one region, every clip the client plays, 1 s long) and a
 *   blank atlas page, zipped, and sealed with AES-256-GCM under a key of its own ("LLSP1", nonce,
 *   ciphertext and tag; the AAD binds the id and revision). A summon's <id>_projectile package
 *   holds its projectile catalog (for the summon binding with object id 1) and the shot's rig.
 *   Mộc Long's skill70_moc_long holds its launch rig and its playback.json, skill70_moc_long_hit its hit rig.
 *   The rigs the client reads as binary skeletons (level-70 skill rigs, the dragon, beast 118) are
 *   the same placeholder as a .skel (BINARY_RIGS); unknown ids and the _visual catalogs but a summon's
 *   answer 404. Character costume and default-looks rigs (costume_character_*) are the same
 *   placeholder with a coloured figure of its own, the bones weapons and accessories attach to
 *   (weapon_socket, neck, back) and equipment_layers.json. costume_weapons holds the weapon
 *   catalog (catalog.json: weapons 16, 20, 22) and the accessory catalog (accessories.json: items
 *   25 and 26), each entry's rig a coloured block of its own.
 * - A package's revision is sha256("standin-rev:" + id), the one the game stand-in puts in its
 *   Spine bindings.
 * - A summon's rig (summon_<name>) is the placeholder with a coloured disc, and its <id>_visual package
 *   holds the summon tuning (catalog.json: offset, scale, speed) for the binding with object id 1.
 * - skill_frame_catalog holds catalog.json for the data pack's effect image ids (EFFECT_PARTS), each
 *   bound to a skill_frames_page_<id / 500> package: Frames.atlas, its page Frames.png (a coloured
 *   square in a white rim per image) and Frames.json (slot "frame", attachment fx_<image id> per image).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SpineOriginStandIn {
    static final String PASSWORD = "changeit";
    static final String[] CLIPS = {"standby", "walk", "run", "atack", "bom", "skill_111800", "skill_111801", "idle", "move",
            "attack", "death", "stand", "animation", "fx_stack_up", "fx_hit", "skill_suriken2", "skill_fan1", "skill_kunai2", "fly", "loop"};
    static final SecureRandom RANDOM = new SecureRandom();

    /** A sealed package: its descriptor JSON and its blob. */
    static final class Sealed { String descriptor; byte[] blob; String sha; }

    static final Map<String, Sealed> PACKAGES = new ConcurrentHashMap<>();
    static final Map<String, Sealed> BLOBS = new ConcurrentHashMap<>();
    static String token;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 23443;
        token = args.length > 1 ? args[1] : "standin-asset-token-0123456789abcdef";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/v1/", SpineOriginStandIn::handle);
        server.start();
        log("ready: https://127.0.0.1:" + port + " (client trust store origin-truststore.p12, password " + PASSWORD + ")");
    }

    static void log(String s) { System.out.println("[spine-origin] " + s); }

    /** The certificate for 127.0.0.1, made once with keytool, and the client's trust store holding it. */
    static SSLContext sslContext() throws Exception {
        File keys = new File("origin-keystore.p12"), trust = new File("origin-truststore.p12"), cert = new File("origin.crt");
        if (!keys.isFile()) {
            run("keytool", "-genkeypair", "-alias", "origin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            run("keytool", "-exportcert", "-alias", "origin", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            trust.delete();
            run("keytool", "-importcert", "-noprompt", "-alias", "origin", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                reply(x, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/v1/descriptor/")) {
                Sealed p = sealed(path.substring("/v1/descriptor/".length()));
                log("descriptor " + path + ": " + (p == null ? "404" : "200"));
                reply(x, p == null ? 404 : 200, p == null ? new byte[0] : p.descriptor.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v1/blob/")) {
                Sealed p = BLOBS.get(path.substring("/v1/blob/".length()));
                log("blob " + path + ": " + (p == null ? "404" : p.blob.length + " bytes"));
                reply(x, p == null ? 404 : 200, p == null ? new byte[0] : p.blob);
            } else {
                reply(x, 404, new byte[0]);
            }
        } catch (Exception e) {
            log(path + ": " + e);
            reply(x, 500, new byte[0]);
        }
    }

    static void reply(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
        x.close();
    }

    /** The files of a package by its id, or null for one this stand-in does not make. */
    static Map<String, byte[]> files(String id) throws Exception {
        if (id.matches("summon_[a-z0-9_]+_visual")) return summonTuning(id); // tuning and rig
        if (id.matches("summon_[a-z0-9]+")) return summonRig(id);
        if (id.equals("skill_frame_catalog")) return skillFrameCatalog(); // skill frames: catalog and pages
        if (id.startsWith("skill_frames_page_")) return skillFramesPage(id);
        if (id.equals("costume_weapons")) return weapons(); // weapons and accessories
        if (id.endsWith("_projectile")) {
            // A summon's projectile: its catalog (for the summon binding with object id 1) and the shot's rig.
            String owner = id.substring(0, id.length() - "_projectile".length());
            String catalog = "{\"version\":1,\"objectId\":1,\"ownerPackageId\":\"" + owner + "\",\"format\":\"json\","
                    + "\"packageId\":\"" + id + "\",\"delayMillis\":100,\"flightMillis\":800,\"originX\":10,\"originY\":-30,"
                    + "\"path\":\"" + id + "/shot.json\",\"spineVersion\":\"3.8.99\",\"configRevision\":1,\"scale\":0.5,"
                    + "\"speed\":1,\"animation\":\"fly\",\"speedPerTick\":20}";
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("catalog.json", catalog.getBytes(StandardCharsets.UTF_8));
            rig(files, id + "/", "shot");
            return files;
        }
        if (BINARY_RIGS.containsKey(id)) return binaryRig(BINARY_RIGS.get(id)); // binary rigs
        if (id.matches("costume_character_(default_[0-9]{2}|[a-z]+)")) return costumeRig(id); // character rigs
        if (id.endsWith("_visual") || id.startsWith("costume_") || id.equals("mount_than_long")
                || id.startsWith("skill_frame")) return null;
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (id.matches("vithu_12[234]")) {
            rig(files, "", "armatures_character_" + id.substring(6));
        } else if (id.equals("dao_lien_hoan")) {
            rig(files, "", "DianWei_skill1");
            rig(files, "", "305008_attack2_hit");
        } else if (id.equals("skill70_tieu") || id.equals("skill70_gay") || id.equals("skill70_daohoa")) {
            rig(files, "", "Char1_FX_short");
        } else if (id.equals("skill70_moc_long")) {
            // Mộc Long: the launch and flight rig and the playback settings (MocLongVfx); its hit rig is skill70_moc_long_hit.
            rig(files, "", "skill_hero_32421_101");
            files.put("playback.json", ("{\"version\":1,\"launch\":{\"animation\":\"fly\",\"scale\":1},"
                    + "\"flight\":{\"animation\":\"fly\",\"scale\":1,\"speed\":300},\"hit\":{\"animation\":\"animation\",\"scale\":1}}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (id.equals("skill70_moc_long_hit")) {
            rig(files, "", "skill07_hit"); // the hit rig is read as JSON (SpineRigs 50/1, SRG1 row 50)
        } else if (id.startsWith("skill70_") || id.startsWith("vithu_")) {
            return null;
        } else {
            // A package named in a binding: <id>/<id>.json beside its atlas.
            rig(files, id + "/", id);
        }
        return files;
    }

    /** One rig: name.json (a bone, a slot with one region, every clip), name.atlas and its blank page name.png. */
    static void rig(Map<String, byte[]> files, String dir, String name) throws Exception {
        StringBuilder clips = new StringBuilder();
        for (String clip : CLIPS) {
            if (clips.length() > 0) clips.append(',');
            clips.append('"').append(clip).append("\":{\"bones\":{\"root\":{\"rotate\":[{\"time\":0,\"angle\":0},{\"time\":1,\"angle\":0}]}}}");
        }
        String json = "{\"skeleton\":{\"hash\":\"standin\",\"spine\":\"3.8.99\",\"width\":16,\"height\":16},"
                + "\"bones\":[{\"name\":\"root\"}],\"slots\":[{\"name\":\"body\",\"bone\":\"root\",\"attachment\":\"body\"}],"
                + "\"skins\":[{\"name\":\"default\",\"attachments\":{\"body\":{\"body\":{\"width\":16,\"height\":16}}}}],"
                + "\"animations\":{" + clips + "}}";
        String atlas = "\n" + name + ".png\nsize: 16,16\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\nbody\n"
                + "  rotate: false\n  xy: 0, 0\n  size: 16, 16\n  orig: 16, 16\n  offset: 0, 0\n  index: -1\n";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        files.put(dir + name + ".json", json.getBytes(StandardCharsets.UTF_8));
        files.put(dir + name + ".atlas", atlas.getBytes(StandardCharsets.UTF_8));
        files.put(dir + name + ".png", png.toByteArray());
    }

    /**
     * A character costume or default-looks package: costume_character_default_NN holds Default_NN,
     * costume_character_<name> holds <Name>; the rig (every clip) with equipment_layers.json beside
     * it, and its one region a 96x192 figure standing on the root in a colour of its own, so each
     * look shows as another colour. It carries the bones the weapon (weapon_socket, at the right
     * hand) and the accessories (neck, back) attach to.
     */
    static Map<String, byte[]> costumeRig(String id) throws Exception {
        String tail = id.substring("costume_character_".length());
        String name = Character.toUpperCase(tail.charAt(0)) + tail.substring(1);
        Map<String, byte[]> files = new LinkedHashMap<>();
        colouredRig(files, "", name, "default", 96, 192, 96, 0xff000000 | (id.hashCode() * 0x9e3779b1 & 0xffffff), false);
        String json = new String(files.get(name + ".json"), StandardCharsets.UTF_8).replace("\"bones\":[{\"name\":\"root\"}]",
                "\"bones\":[{\"name\":\"root\"},{\"name\":\"weapon_socket\",\"parent\":\"root\",\"x\":52,\"y\":80},"
                + "{\"name\":\"neck\",\"parent\":\"root\",\"y\":150},{\"name\":\"back\",\"parent\":\"root\",\"y\":110}]");
        files.put(name + ".json", json.getBytes(StandardCharsets.UTF_8));
        files.put("equipment_layers.json", "{}".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * One rig as rig() makes it in dir, its skin named skin and its one region a w x h rounded block
     * (or, with disc, a black-rimmed disc) of colour argb, centred y above the root.
     */
    static void colouredRig(Map<String, byte[]> files, String dir, String name, String skin, int w, int h, int y, int argb,
            boolean disc) throws Exception {
        rig(files, dir, name);
        name = dir + name;
        String json = new String(files.get(name + ".json"), StandardCharsets.UTF_8)
                .replace("{\"body\":{\"width\":16,\"height\":16}}", "{\"body\":{\"y\":" + y + ",\"width\":" + w + ",\"height\":" + h + "}}")
                .replace("{\"name\":\"default\",", "{\"name\":\"" + skin + "\",");
        String atlas = new String(files.get(name + ".atlas"), StandardCharsets.UTF_8)
                .replace("16, 16", w + ", " + h).replace("size: 16,16", "size: " + w + "," + h);
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = page.createGraphics();
        g.setColor(new java.awt.Color(argb, true));
        if (disc) {
            g.fillOval(0, 0, w, h);
            g.setColor(java.awt.Color.BLACK);
            g.drawOval(0, 0, w - 1, h - 1);
        } else {
            int inset = Math.min(8, w / 8), round = Math.min(40, Math.min(w, h) / 2);
            g.fillRoundRect(inset, 0, w - 2 * inset, h, round, round);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
        files.put(name + ".json", json.getBytes(StandardCharsets.UTF_8));
        files.put(name + ".atlas", atlas.getBytes(StandardCharsets.UTF_8));
        files.put(name + ".png", png.toByteArray());
    }

    /** The weapons (body slot 1) by item id: the data pack's Kunai, Kiếm Samurai and Kiếm Kusanagi. */
    static final int[] WEAPONS = {16, 20, 22};

    /**
     * costume_weapons: catalog.json (each weapon at tier 0, rig and atlas weapon_<id>, skin
     * item_<id>) and accessories.json (item 25, a necklace at the character rig's neck bone; item
     * 26, a cloak at its back bone), each rig a coloured block: a blade standing on weapon_socket,
     * a red band, a purple cloak behind the body.
     */
    static Map<String, byte[]> weapons() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder catalog = new StringBuilder("{\"weapons\":[");
        for (int id : WEAPONS) {
            if (id != WEAPONS[0]) catalog.append(',');
            catalog.append("{\"itemId\":").append(id).append(",\"tier\":0,\"rig\":\"weapon_").append(id)
                    .append("\",\"atlas\":\"weapon_").append(id).append("\",\"skin\":\"item_").append(id).append("\"}");
            colouredRig(files, "", "weapon_" + id, "item_" + id, 28, 176, 72, 0xffffd200 - (id - 16) * 0x1800, false);
        }
        files.put("catalog.json", (catalog + "]}").getBytes(StandardCharsets.UTF_8));
        files.put("accessories.json", ("{\"items\":[{\"itemId\":25,\"kind\":\"necklace\",\"socket\":\"neck\",\"path\":\"weapons/necklace_25\"},"
                + "{\"itemId\":26,\"kind\":\"cloak\",\"socket\":\"back\",\"path\":\"weapons/cloak_26\"}]}").getBytes(StandardCharsets.UTF_8));
        colouredRig(files, "", "necklace_25", "default", 72, 28, 0, 0xffe02020, false);
        colouredRig(files, "", "cloak_26", "default", 136, 168, 0, 0xff6020a0, false);
        return files;
    }

    /** The package sealed once and kept: zip, AES-256-GCM with a fresh key, manifest and key as a descriptor. */
    static Sealed sealed(String id) throws Exception {
        if (!id.matches("[a-z0-9_-]{1,64}")) return null;
        Sealed known = PACKAGES.get(id);
        if (known != null) return known;
        Map<String, byte[]> files = files(id);
        if (files == null) return null;
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        StringBuilder list = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
                if (list.length() > 0) list.append(',');
                list.append("{\"path\":\"").append(f.getKey()).append("\",\"size\":").append(f.getValue().length)
                        .append(",\"sha256\":\"").append(sha256(f.getValue())).append("\"}");
            }
        }
        String revision = sha256(("standin-rev:" + id).getBytes(StandardCharsets.UTF_8));
        String aad = "privirio-spine-v1:" + id + ":" + revision;
        byte[] key = new byte[32], nonce = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] sealedZip = cipher.doFinal(zipped.toByteArray());
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write("LLSP1".getBytes(StandardCharsets.US_ASCII));
        blob.write(nonce);
        blob.write(sealedZip);
        Sealed p = new Sealed();
        p.blob = blob.toByteArray();
        p.sha = sha256(p.blob);
        p.descriptor = "{\"manifest\":{\"schema\":1,\"id\":\"" + id + "\",\"profile\":\"privirio-spine-3.8.99.1-pc-patched\","
                + "\"cipher\":\"AES-256-GCM\",\"revision\":\"" + revision + "\",\"sha256\":\"" + p.sha + "\",\"blob\":\"" + p.sha
                + ".bin\",\"aad\":\"" + aad + "\",\"size\":" + p.blob.length + ",\"files\":[" + list + "]},"
                + "\"key\":{\"id\":\"" + id + "\",\"revision\":\"" + revision + "\",\"key\":\""
                + Base64.getEncoder().encodeToString(key) + "\"}}";
        PACKAGES.put(id, p);
        BLOBS.put(p.sha, p);
        log("sealed " + id + ": " + files.keySet() + ", " + p.blob.length + " bytes");
        return p;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    // ---- skill frames and summon tuning ---------------------------------------------------------

    /** The data pack's effect parts (effectParts of arr_data_game): each part's first image id and frame count. */
    static final int[][] EFFECT_PARTS = {{6020, 4}, {6080, 4}, {6140, 4}, {6200, 4}, {6260, 4}, {6520, 4}, {6580, 4},
            {6640, 4}, {6700, 4}, {6760, 4}, {6900, 6}, {6910, 6}};
    /** A frame's side on its page (its size at zoom 1; the catalog gives it at zoom 4 too). */
    static final int FRAME = 24;

    /** The effect image ids, in order, and the page package each is bound to (one per 500 ids). */
    static Map<Integer, String> frameBindings() {
        Map<Integer, String> bindings = new java.util.TreeMap<>();
        for (int[] part : EFFECT_PARTS)
            for (int i = 0; i < part[1]; i++) bindings.put(part[0] + i, "skill_frames_page_" + (part[0] + i) / 500);
        return bindings;
    }

    /** skill_frame_catalog: catalog.json (version 1, images id -> four sizes, bindings id -> page, packages with their revision). */
    static Map<String, byte[]> skillFrameCatalog() throws Exception {
        StringBuilder images = new StringBuilder(), bindings = new StringBuilder(), packages = new StringBuilder();
        for (Map.Entry<Integer, String> frame : frameBindings().entrySet()) {
            if (images.length() > 0) { images.append(','); bindings.append(','); }
            images.append('"').append(frame.getKey()).append("\":[").append(FRAME * 4).append(',').append(FRAME * 4)
                    .append(',').append(FRAME).append(',').append(FRAME).append(']');
            bindings.append('"').append(frame.getKey()).append("\":\"").append(frame.getValue()).append('"');
            String page = "\"" + frame.getValue() + "\":";
            if (packages.indexOf(page) < 0) packages.append(packages.length() > 0 ? "," : "").append(page)
                    .append("{\"revision\":\"").append(sha256(("standin-rev:" + frame.getValue()).getBytes(StandardCharsets.UTF_8))).append("\"}");
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("catalog.json", ("{\"version\":1,\"images\":{" + images + "},\"bindings\":{" + bindings + "},\"packages\":{"
                + packages + "}}").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * A skill_frames_page_<n> package the catalog names: Frames.atlas with its page Frames.png (eight
     * frames a row, each a square in a colour of its own inside a white rim, so a frame drawn from
     * the page differs from the fallback's plain squares) and Frames.json (the root bone, the slot
     * "frame" and an attachment fx_<image id> for each image on the page).
     */
    static Map<String, byte[]> skillFramesPage(String id) throws Exception {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (Map.Entry<Integer, String> frame : frameBindings().entrySet()) if (frame.getValue().equals(id)) ids.add(frame.getKey());
        if (ids.isEmpty()) return null;
        int width = 8 * FRAME, height = (ids.size() + 7) / 8 * FRAME;
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = page.createGraphics();
        StringBuilder atlas = new StringBuilder("\nFrames.png\nsize: " + width + "," + height
                + "\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        StringBuilder attachments = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            int x = i % 8 * FRAME, y = i / 8 * FRAME;
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(x, y, FRAME, FRAME);
            g.setColor(java.awt.Color.getHSBColor(ids.get(i) / 10 * 0.137f % 1f, 0.9f, 0.6f + ids.get(i) % 10 * 0.06f));
            g.fillRect(x + 3, y + 3, FRAME - 6, FRAME - 6);
            atlas.append("fx_").append(ids.get(i)).append("\n  rotate: false\n  xy: ").append(x).append(", ").append(y)
                    .append("\n  size: ").append(FRAME).append(", ").append(FRAME).append("\n  orig: ").append(FRAME).append(", ")
                    .append(FRAME).append("\n  offset: 0, 0\n  index: -1\n");
            attachments.append(i > 0 ? "," : "").append("\"fx_").append(ids.get(i)).append("\":{\"width\":").append(FRAME)
                    .append(",\"height\":").append(FRAME).append('}');
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
        String json = "{\"skeleton\":{\"hash\":\"standin\",\"spine\":\"3.8.99\",\"width\":" + FRAME + ",\"height\":" + FRAME + "},"
                + "\"bones\":[{\"name\":\"root\"}],\"slots\":[{\"name\":\"frame\",\"bone\":\"root\"}],"
                + "\"skins\":[{\"name\":\"default\",\"attachments\":{\"frame\":{" + attachments + "}}}]}";
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("Frames.json", json.getBytes(StandardCharsets.UTF_8));
        files.put("Frames.atlas", atlas.toString().getBytes(StandardCharsets.UTF_8));
        files.put("Frames.png", png.toByteArray());
        return files;
    }

    /**
     * <summon>_visual: catalog.json, the tuning SummonVisualJson merges into the summon binding with
     * object id 1 (the game stand-in's): set beside and above its owner, three times the binding's scale.
     */
    static Map<String, byte[]> summonTuning(String id) {
        String owner = id.substring(0, id.length() - "_visual".length());
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("catalog.json", ("{\"version\":1,\"objectId\":1,\"packageId\":\"" + owner + "\",\"configRevision\":2,"
                + "\"offsetX\":40,\"offsetY\":-24,\"scale\":1.5,\"speed\":1}").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** A summon's rig (<id>/<id>.json as a binding names it): the placeholder, its region a 32x32 disc standing on the root, so its place and size show. */
    static Map<String, byte[]> summonRig(String id) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        colouredRig(files, id + "/", id, "default", 32, 32, 16, 0xffff8800, true);
        return files;
    }

    // ---- binary rigs ----------------------------------------------------------------

    /** Packages whose rig the client reads as a binary skeleton, by id: the rig's file name. */
    static final Map<String, String> BINARY_RIGS = Map.of(
            "skill70_kiem_new", "root__g13_jumang_texiao", "skill70_gay_hit", "root__g13_kun_texiao",
            "skill70_loi_long_dan", "armatures_effect_68", "skill70_loi_phao", "armatures_effect_37",
            "skill70_thien_thu", "armatures_effect_40", "skill70_dai_bo", "armatures_effect_16",
            "mount_than_long", "animal__g13_qiling_cong",
            "vithu_118", "armatures_character_118");
    static final String[] BINARY_CLIPS = {"skill_106801_missile", "skill_103701_missile", "skill_104001_missile",
            "skill_101601_missile", "fx_stack"};

    /**
     * One binary rig at the package root: name.skel, the placeholder in Spine 3.8's binary form
     * (hash, version, bounds, no extra data, no string table, the root bone, no slots, constraints,
     * skins or events, then every clip empty: eight empty timeline lists), with name.atlas and its
     * blank page as rig() writes them. Strings are a varint of length + 1 and the bytes.
     */
    static Map<String, byte[]> binaryRig(String name) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        rig(files, "", name);
        files.remove(name + ".json");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(raw);
        binaryString(out, "standin");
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
        out.writeByte(CLIPS.length + BINARY_CLIPS.length);
        for (String[] clips : new String[][] {CLIPS, BINARY_CLIPS}) {
            for (String clip : clips) {
                binaryString(out, clip);
                for (int i = 0; i < 8; i++) out.writeByte(0);
            }
        }
        out.flush();
        files.put(name + ".skel", raw.toByteArray());
        return files;
    }

    static void binaryString(java.io.DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(b.length + 1);
        out.write(b);
    }
}
