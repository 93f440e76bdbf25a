/*
 * Loads the Hinata popup layout and PNG artwork, either once from the bundled internal files or
 * from a remote revision named by a binary descriptor. For remote loading, Descriptor.read parses
 * and validates the descriptor, and load fetches the layout JSON and then the PNG through file.
 * file prefers a local cache copy whose SHA-256 matches, otherwise it downloads under size and
 * time limits and caches the bytes once they verify. Every artwork, bundled or remote, must pass
 * checkPng before a Bundle is built.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class HinataRemoteAssets {
    private static final String BASE = System.getProperty("privirio.hinata.base", "https://cdn.example/panels/pilot/hinata/");
    /**
     * Result of the single bundled load attempt; it stays null if that attempt failed.
     */
    private static Bundle bundled;
    /**
     * Set before the attempt, so a failed load is never retried and later calls return null.
     */
    private static boolean bundleTried;

    static synchronized Bundle bundled() {
        if (!bundleTried) {
            bundleTried = true;
            try {
                byte[] png = Gdx.files.internal("coin-skin/tan-thu/hinata.png").readBytes();
                checkPng(png);
                // Any failure here, such as a missing file, a PNG check or a layout parse, is
                // swallowed and leaves bundled null.
                bundled = new Bundle(HinataPopupLayout.parse(Gdx.files.internal(HinataPopupLayout.ASSET).readString("UTF-8")), png);
            }
            catch (Exception ignored) {}
        }
        return bundled;
    }

    static final class Descriptor {
        final String revision, jsonHash, pngHash;

        Descriptor(String rev, String json, String png) throws IOException {
            // All three values must be exactly 64 lowercase hex characters; the revision is later
            // used as a path segment.
            if (!hash(rev) || !hash(json) || !hash(png)) throw new IOException("Invalid panel hash");
            revision = rev;
            jsonHash = json;
            pngHash = png;
        }

        static Descriptor read(Reader r) throws IOException {
            // Expected format: a version byte equal to 1, the name "hinata", then revision, JSON
            // hash and PNG hash as UTF strings.
            if (r.dis.readUnsignedByte() != 1 || !"hinata".equals(r.readUTF())) throw new IOException("Unknown panel");
            Descriptor d = new Descriptor(r.readUTF(), r.readUTF(), r.readUTF());
            // Any bytes still available after the three hashes reject the whole descriptor.
            if (r.dis.available() != 0) throw new IOException("Trailing panel data");
            return d;
        }

        String url(String file) { return BASE + revision + "/" + file; }
    }

    static final class Bundle {
        final HinataPopupLayout layout;
        final byte[] png;

        Bundle(HinataPopupLayout l, byte[] p) { layout = l; png = p; }
    }

    private static boolean hash(String x) { return x.matches("[a-f0-9]{64}"); }

    static Bundle load(Descriptor d) throws Exception {
        // The layout is capped at 16 KiB and parsed before the PNG, capped at 3 MiB, is requested,
        // so a bad layout avoids the large download.
        byte[] jsonBytes = file(d, "hinata-layout.json", d.jsonHash, 16 * 1024);
        HinataPopupLayout layout = HinataPopupLayout.parse(new String(jsonBytes, "UTF-8"));
        byte[] png = file(d, "hinata.png", d.pngHash, 3 * 1024 * 1024);
        checkPng(png);
        return new Bundle(layout, png);
    }

    private static byte[] file(Descriptor d, String name, String hash, int max) throws Exception {
        FileHandle cache = Gdx.files.local("hinata-panel-cache/" + name);
        try {
            // A cached copy is used only if it fits within max and its hash matches; otherwise, or
            // on a read error, the file is downloaded again.
            if (cache.exists() && cache.length() <= max) {
                byte[] bytes = cache.readBytes();
                if (bytes.length <= max && hash.equals(SpinePackage.sha256(bytes))) return bytes;
            }
        } catch (RuntimeException ignored) {}
        HttpURLConnection c = (HttpURLConnection) new URL(d.url(name)).openConnection();
        // Redirects are not followed, so any 3xx answer fails the non-200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(3500);
        c.setReadTimeout(3500);
        byte[] bytes;
        try {
            // An unknown length (-1) passes this check, so the read loop enforces max as well.
            if (c.getResponseCode() != 200 || c.getContentLength() > max) throw new IOException("Panel asset unavailable");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // Overall 6-second budget for the body, on top of the 3.5-second limit on each
                // connect and read.
                long deadline = System.nanoTime() + 6_000_000_000L;
                while ((n = in.read(buf)) != -1) {
                    if (out.size() + n > max || System.nanoTime() - deadline > 0) throw new IOException("Panel download limit");
                    out.write(buf, 0, n);
                }
                bytes = out.toByteArray();
            }
        }
        finally { c.disconnect(); }
        // The hash is checked before caching, so the cache only ever receives bytes that matched.
        if (!hash.equals(SpinePackage.sha256(bytes))) throw new IOException("Panel asset checksum mismatch");
        // A failed cache write is ignored; the verified bytes are still returned.
        try { cache.writeBytes(bytes, false); }
        catch (RuntimeException ignored) {}
        return bytes;
    }

    static void checkPng(byte[] b) throws IOException {
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // 33 bytes is the 8-byte signature plus the full IHDR chunk: length, type, 13 data bytes
        // and CRC.
        if (b.length < 33 || !Arrays.equals(sig, Arrays.copyOf(b, 8))) throw new IOException("Not a PNG");
        // Big-endian view of IHDR length, chunk type, width and height; the length must be 13 and
        // the type "IHDR".
        ByteBuffer header = ByteBuffer.wrap(b, 8, 16);
        if (header.getInt() != 13 || header.getInt() != 0x49484452) throw new IOException("Invalid PNG header");
        int width = header.getInt(), height = header.getInt();
        // Only two sizes are accepted: 1301x680 or 1735x906.
        if ((width != 1301 || height != 680) && (width != CoinOfferTanThuLayout.ART_WIDTH || height != CoinOfferTanThuLayout.ART_HEIGHT)) throw new IOException("Unexpected Hinata artwork size");
    }
}
