/*
 * Checks and unpacks an encrypted package. First manifest() parses and checks the metadata for a
 * family. Then decode takes that manifest, the blob and a 32-byte key. It verifies the blob's size
 * and hash, decrypts it with AES-GCM bound to the manifest's AAD, and unzips it. Each archive
 * entry must exactly match a file listed in the manifest. The decrypted archive buffer is always
 * zeroed, and partial outputs are zeroed when decoding fails.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SpinePackage {
    public static final String PROFILE = "privirio-spine-3.8.99.1-pc-patched";
    /**
     * 52428800 is 50 × 1024 × 1024 bytes.
     */
    public static final int MAX_BLOB = 52428800;

    private SpinePackage() {}

    static final class DecodeTiming {
        String stage = "decode-integrity"; long integrityNanos; long decryptNanos; long unzipNanos;
    }

    /**
     * stage becomes "decode-complete" whether decode returns or throws.
     */
    static Map<String, byte[]> decode(
            JsonValue manifest, byte[] blob, byte[] key, DecodeTiming result) throws Exception {
        try {
            return decode(manifest, blob, key);
        } finally {
            result.stage = "decode-complete";
        }
    }

    /**
     * Output is 64 lowercase hex characters, the same form the manifest fields must use.
     */
    public static String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(64);
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    public static JsonValue manifest(byte[] bytes, String family) throws IOException {
        // Any RuntimeException from parsing or a missing key becomes IOException "Malformed
        // manifest".
        if (bytes.length > 64 * 1024) throw new IOException("Manifest too large");
        try {
            JsonValue json = new JsonReader().parse(
                    new String(bytes, StandardCharsets.UTF_8));
            if (json.getInt("schema") != 1 || !family.equals(json.getString("id"))
                    || !PROFILE.equals(json.getString("profile"))
                    || !"AES-256-GCM".equals(json.getString("cipher"))) {
                throw new IOException("Incompatible package");
            }
            String revision = json.getString("revision");
            String blob = json.getString("sha256");
            // The blob name must be the hash plus ".bin", and the AAD must bind both family and
            // revision. The minimum size of 33 is the 5-byte header, a 12-byte nonce and a 16-byte
            // tag.
            if (!revision.matches("[a-f0-9]{64}") || !blob.matches("[a-f0-9]{64}")
                    || !(blob + ".bin").equals(json.getString("blob"))
                    || !("privirio-spine-v1:" + family + ":" + revision)
                    .equals(json.getString("aad"))
                    || json.getInt("size") < 33
                    || json.getInt("size") > MAX_BLOB) {
                throw new IOException("Invalid package metadata");
            }
            return json;
        } catch (RuntimeException ex) {
            throw new IOException("Malformed manifest", ex);
        }
    }

    public static Map<String, byte[]> decode(JsonValue manifest, byte[] blob, byte[] key)
            throws Exception {
        // Size and hash are checked before any decryption work is done.
        if (key.length != 32 || blob.length != manifest.getInt("size")
                || blob.length > MAX_BLOB
                || !sha256(blob).equals(manifest.getString("sha256"))) {
            throw new IOException("Package integrity failure");
        }
        // Layout: bytes 0–4 are the literal characters "LLSP1", bytes 5–16 are the nonce, and the
        // rest is ciphertext followed by the 128-bit tag.
        if (blob.length < 33 || blob[0] != 'L' || blob[1] != 'L'
                || blob[2] != 'S' || blob[3] != 'P' || blob[4] != '1') {
            throw new IOException("Invalid package header");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(blob, 5, 17)));
        // A wrong key, AAD or any altered byte makes doFinal throw, so no archive bytes are
        // produced.
        cipher.updateAAD(manifest.getString("aad").getBytes(StandardCharsets.UTF_8));
        byte[] archive = cipher.doFinal(blob, 17, blob.length - 17);
        Map<String, JsonValue> expected = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        boolean success = false;
        try {
            JsonValue metadata = manifest.get("files");
            // The manifest must list between 1 and 128 files.
            if (metadata == null || !metadata.isArray() || metadata.size < 1
                    || metadata.size > 128) {
                throw new IOException("Invalid file count");
            }
            for (JsonValue item = metadata.child; item != null; item = item.next) {
                String path = item.getString("path");
                // Also reject Windows-only mixed separators, drive prefixes, and dot-dot segments.
                new SpineMemoryFile(Collections.<String, byte[]>emptyMap(), path);
                // expected.put returns the earlier item for a repeated path, so duplicate paths
                // are rejected.
                if (!path.matches("[A-Za-z0-9_./-]+")
                        || !path.matches(".*\\.(json|skel|atlas|png)")
                        || expected.put(path, item) != null || item.getInt("size") <= 0
                        || item.getInt("size") > 16 * 1024 * 1024
                        || !item.getString("sha256").matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid file metadata");
                }
            }
            int output = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                ZipEntry entry;
                byte[] buffer = new byte[16 * 1024];
                while ((entry = zip.getNextEntry()) != null) {
                    // remove means each listed name is consumed once, so a second archive entry
                    // with the same name fails.
                    JsonValue item = expected.remove(entry.getName());
                    if (item == null || entry.isDirectory()) {
                        throw new IOException("Unexpected archive entry");
                    }
                    int limit = item.getInt("size");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                            Math.min(limit, 64 * 1024));
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        // Each entry may not grow past its declared size, and all entries together
                        // may not exceed 48 MiB. For example, a declared size of 100 with a 16 KiB
                        // read fails on the first read.
                        if (read > limit - bytes.size() || read > 48 * 1024 * 1024 - output) {
                            throw new IOException("Archive expansion limit");
                        }
                        output += read;
                        bytes.write(buffer, 0, read);
                    }
                    byte[] data = bytes.toByteArray();
                    if (data.length != limit || !sha256(data).equals(item.getString("sha256"))) {
                        throw new IOException("File integrity failure");
                    }
                    files.put(entry.getName(), data);
                }
            }
            // Every listed file must have appeared in the archive.
            if (!expected.isEmpty()) throw new IOException("Incomplete archive");
            success = true;
            return Collections.unmodifiableMap(files);
        } finally {
            Arrays.fill(archive, (byte) 0);
            if (!success) for (byte[] bytes : files.values()) Arrays.fill(bytes, (byte) 0);
        }
    }
}
