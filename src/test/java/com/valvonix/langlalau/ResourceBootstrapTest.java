package com.valvonix.langlalau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.valvonix.x6.GameClassLoader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBootstrapTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = ResourceBootstrap.class.getResourceAsStream(name)) { return in.readAllBytes(); }
    }

    @Test
    public void restoresEveryFileFromTheBundleAndReplacesACorruptOne() throws Exception {
        Path resources = folder.getRoot().toPath().resolve("animesoft/1");
        // Port 9 refuses, so everything must come from the jar.
        ResourceBootstrap.ensure(resources, "http://127.0.0.1:9/", (done, total, status) -> { });
        List<String> lines = List.of(new String(resource("/bootstrap-manifest.tsv"), StandardCharsets.UTF_8).split("\n"));
        assertTrue(lines.size() >= 3);
        for (String line : lines) {
            String[] entry = line.split("\t");
            assertArrayEquals(resource("/bootstrap/" + entry[2] + ".bin"), Files.readAllBytes(resources.resolve(entry[0])));
        }
        Path background = resources.resolve("login_background.valvonix");
        byte[] good = Files.readAllBytes(background);
        Files.write(background, new byte[]{1, 2, 3});
        ResourceBootstrap.ensure(resources, "http://127.0.0.1:9/", (done, total, status) -> { });
        assertArrayEquals(good, Files.readAllBytes(background));
    }

    /** Runs ensure with a manifest of one entry that the jar does not bundle, so it must be downloaded. */
    private void ensureUnbundled(Path resources, byte[] expected, String origin) throws Throwable {
        Path manifestDir = folder.newFolder().toPath();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(expected)) hash.append(String.format("%02x", b & 255));
        Files.writeString(manifestDir.resolve("bootstrap-manifest.tsv"), "client_icon_7.valvonix\t" + expected.length + "\t" + hash + "\n");
        URL classes = ResourceBootstrap.class.getProtectionDomain().getCodeSource().getLocation();
        try (GameClassLoader loader = new GameClassLoader(new URL[]{manifestDir.toUri().toURL(), classes}, null)) {
            Class<?> type = loader.loadClass(ResourceBootstrap.class.getName());
            Class<?> progress = loader.loadClass(ResourceBootstrap.Progress.class.getName());
            Object ignore = Proxy.newProxyInstance(loader, new Class<?>[]{progress}, (proxy, method, args) -> null);
            type.getMethod("ensure", Path.class, String.class, progress).invoke(null, resources, origin, ignore);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    @Test
    public void downloadsFromTheOriginAndRejectsAWrongHashOrSize() throws Throwable {
        byte[] good = "downloaded icon".getBytes(StandardCharsets.UTF_8);
        byte[][] served = {good};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/boot/", exchange -> {
            exchange.sendResponseHeaders(200, served[0].length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(served[0]); }
        });
        server.start();
        try {
            String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/boot";
            Path resources = folder.newFolder().toPath();
            ensureUnbundled(resources, good, origin);
            assertArrayEquals(good, Files.readAllBytes(resources.resolve("client_icon_7.valvonix")));
            for (byte[] bad : new byte[][]{"downloaded icoN".getBytes(StandardCharsets.UTF_8), "downloaded icon!".getBytes(StandardCharsets.UTF_8)}) {
                served[0] = bad;
                Path fresh = folder.newFolder().toPath();
                try {
                    ensureUnbundled(fresh, good, origin);
                    fail("a mismatching download must be refused");
                } catch (Exception expected) {
                    assertFalse(Files.exists(fresh.resolve("client_icon_7.valvonix")));
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
