/*
 * Test side of the HTTPS origins: a loopback HTTPS server with a certificate made by keytool,
 * which this JVM's HTTPS connections trust; it answers each path from a map of files, asking for
 * the bearer token on /v1 and /v2 paths. Also seals a Spine package the way SpinePackage reads it.
 */
package valvonix;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves a map of paths to bytes over HTTPS on a free loopback port; a test fills files, fetches
 * origin plus a path, and closes it to stop the server.
 */
final class HttpsOrigin implements AutoCloseable {
    static final String TOKEN = "test-token-0123456789abcdef0123456789";
    /**
     * Built once by tls() under the class lock and then shared by every instance.
     */
    private static SSLContext context;
    /**
     * A concurrent map lets a test add or replace files while the server's thread reads them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpsServer server;
    final String origin;

    HttpsOrigin() throws Exception {
        // Port 0 lets the system pick a free port; origin reads the real one back after start.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Paths outside /v1/ and /v2/ pass with no header, and under them only the exact
            // header passes. For example, /v1/a with no header gets 401 even when the file exists,
            // while an unknown /x gets 404.
            boolean bearer = !path.startsWith("/v1/") && !path.startsWith("/v2/")
                    || ("Bearer " + TOKEN).equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] body = bearer ? files.get(path) : null;
            // A length of -1 tells the server that no body follows, which is used for both 401 and
            // 404.
            x.sendResponseHeaders(!bearer ? 401 : body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        origin = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A key pair for 127.0.0.1 made once per run, trusted by every HttpsURLConnection here. */
    private static synchronized SSLContext tls() throws Exception {
        if (context != null) return context;
        File store = File.createTempFile("origin", ".p12");
        // Only the unique name is kept, so keytool creates the store at that path itself.
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "o", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // On failure context stays null, so a later call tries again from the start.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store doubles as the trust store, so clients accept the self-signed certificate
        // it holds.
        tmf.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets the JVM-wide default for HttpsURLConnection, so connections opened after this call
        // trust the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /** A sealed package: [0] manifest JSON, [1] blob, [2] key JSON, [3] the raw key. */
    static Object[] seal(String id, String entry, byte[] content) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        // The revision hashes the zip before encryption, and the AAD binds both id and revision,
        // so decrypting against another id or revision fails the GCM check.
        String revision = SpinePackage.sha256(zipped.toByteArray()), aad = "privirio-spine-v1:" + id + ":" + revision;
        // A fixed key and nonce make sealing the same input always give the same blob.
        byte[] key = new byte[32], nonce = new byte[12];
        key[0] = 7;
        nonce[0] = 9;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The blob is laid out as the magic, then the 12-byte nonce, then the ciphertext with its
        // 16-byte tag appended by doFinal.
        blob.write("LLSP1".getBytes(StandardCharsets.US_ASCII));
        blob.write(nonce);
        blob.write(cipher.doFinal(zipped.toByteArray()));
        // The hash of the whole blob names the blob file in the manifest and lets a reader check
        // the download.
        String sha = SpinePackage.sha256(blob.toByteArray());
        String manifest = "{\"schema\":1,\"id\":\"" + id + "\",\"profile\":\"" + SpinePackage.PROFILE + "\",\"cipher\":\"AES-256-GCM\","
                + "\"revision\":\"" + revision + "\",\"sha256\":\"" + sha + "\",\"blob\":\"" + sha + ".bin\",\"aad\":\"" + aad
                + "\",\"size\":" + blob.size() + ",\"files\":[{\"path\":\"" + entry + "\",\"size\":" + content.length
                + ",\"sha256\":\"" + SpinePackage.sha256(content) + "\"}]}";
        String keyJson = "{\"id\":\"" + id + "\",\"revision\":\"" + revision + "\",\"key\":\"" + Base64.getEncoder().encodeToString(key) + "\"}";
        return new Object[] {manifest, blob.toByteArray(), keyJson, key};
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
