/*
 * Checks ResourceBootstrap.ensure, which fills a resources folder from a manifest of path, size
 * and SHA-256 lines. Files bundled in the jar are copied and restored when damaged; others are
 * fetched from an origin URL and refused on a size or hash mismatch. To give the class another
 * manifest, it is loaded again through GameClassLoader with a temporary folder ahead of the class
 * location. main runs the resource window in a separate process and presses Retry, so the retry
 * test can count the second request.
 */
package com.valvonix.langlalau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.valvonix.x6.GameClassLoader;
import com.valvonix.x6.LauncherChecksTest;
import java.awt.Component;
import java.awt.Frame;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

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
        // Each line is path, size and hash; the jar keeps the bundled copy under /bootstrap/ named
        // by its hash.
        List<String> lines = List.of(new String(resource("/bootstrap-manifest.tsv"), StandardCharsets.UTF_8).split("\n"));
        // Three or more entries, so the loop checks several files.
        assertTrue(lines.size() >= 3);
        for (String line : lines) {
            String[] entry = line.split("\t");
            assertArrayEquals(resource("/bootstrap/" + entry[2] + ".bin"), Files.readAllBytes(resources.resolve(entry[0])));
        }
        Path background = resources.resolve("login_background.valvonix");
        byte[] good = Files.readAllBytes(background);
        // Three wrong bytes change both size and hash, so the second ensure must put the bundled
        // copy back.
        Files.write(background, new byte[]{1, 2, 3});
        ResourceBootstrap.ensure(resources, "http://127.0.0.1:9/", (done, total, status) -> { });
        assertArrayEquals(good, Files.readAllBytes(background));
    }

    /** A folder holding a manifest of one entry that the jar does not bundle, so it must be downloaded. */
    private static Path manifest(Path dir, byte[] expected) throws Exception {
        StringBuilder hash = new StringBuilder();
        // Two lowercase hex digits per byte, the hash form the manifest line holds.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(expected)) hash.append(String.format("%02x", b & 255));
        Files.writeString(dir.resolve("bootstrap-manifest.tsv"), "client_icon_7.valvonix\t" + expected.length + "\t" + hash + "\n");
        return dir;
    }

    /** ResourceBootstrap as loaded with the manifest of that folder. */
    private static Class<?> unbundled(Path manifestDir) throws Exception {
        URL classes = ResourceBootstrap.class.getProtectionDomain().getCodeSource().getLocation();
        // With no parent loader, the class and its manifest resource come from these two
        // locations, the temporary folder listed first so its manifest is found before the bundled
        // one.
        return new GameClassLoader(new URL[]{manifestDir.toUri().toURL(), classes}, null).loadClass(ResourceBootstrap.class.getName());
    }

    private void ensureUnbundled(Path resources, byte[] expected, String origin) throws Throwable {
        Class<?> type = unbundled(manifest(folder.newFolder().toPath(), expected));
        // Progress must come from the same loader; the test's own Progress is a different type to
        // the reloaded class.
        Class<?> progress = type.getClassLoader().loadClass(ResourceBootstrap.Progress.class.getName());
        // Every progress call is ignored and answers null.
        Object ignore = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{progress}, (proxy, method, args) -> null);
        try {
            type.getMethod("ensure", Path.class, String.class, progress).invoke(null, resources, origin, ignore);
        } catch (InvocationTargetException error) {
            // Unwrapping lets callers catch the exception ensure itself threw.
            throw error.getCause();
        }
    }

    @Test
    public void downloadsFromTheOriginAndRejectsAWrongHashOrSize() throws Throwable {
        byte[] good = "downloaded icon".getBytes(StandardCharsets.UTF_8);
        // A one-element array lets the handler serve a different body between runs.
        byte[][] served = {good};
        // Port 0 picks a free port, read back later through getAddress.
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
            // The first body keeps the size but breaks the hash; the second adds a byte and breaks
            // the size.
            for (byte[] bad : new byte[][]{"downloaded icoN".getBytes(StandardCharsets.UTF_8), "downloaded icon!".getBytes(StandardCharsets.UTF_8)}) {
                served[0] = bad;
                Path fresh = folder.newFolder().toPath();
                try {
                    ensureUnbundled(fresh, good, origin);
                    fail("a mismatching download must be refused");
                } catch (Exception expected) {
                    // A refused download must leave no file behind.
                    assertFalse(Files.exists(fresh.resolve("client_icon_7.valvonix")));
                }
            }
        } finally {
            server.stop(0);
        }
    }

    /** The resource window for the files of folder args[0] with the manifest of folder args[1]; presses Retry once it is offered. */
    public static void main(String[] args) throws Exception {
        // Polls every 100 ms on the Swing thread for an enabled button in any frame's content
        // pane, then clicks it once found.
        Thread user = new Thread(() -> {
            try {
                JButton[] retry = new JButton[1];
                while (retry[0] == null) {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Frame frame : Frame.getFrames())
                            for (Component c : ((JFrame) frame).getContentPane().getComponents())
                                if (c instanceof JButton && c.isEnabled()) retry[0] = (JButton) c;
                    });
                }
                SwingUtilities.invokeLater(retry[0]::doClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        user.setDaemon(true);
        user.start();
        // The printed ready= value is what the retry test looks for in this process's output.
        System.out.println("ready=" + unbundled(Paths.get(args[1])).getMethod("showAndPrepare", Path.class).invoke(null, Paths.get(args[0])));
        // Exits even if window threads are still alive.
        System.exit(0);
    }

    @Test
    public void retryAfterAFailedDownloadFetchesTheFile() throws Exception {
        byte[] good = "downloaded icon".getBytes(StandardCharsets.UTF_8);
        // A one-element array lets the handler count requests.
        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/boot/", exchange -> {
            // The first request fails.
            byte[] body = requests[0]++ == 0 ? new byte[0] : good;
            // A 503 with length -1 sends no body.
            exchange.sendResponseHeaders(body.length == 0 ? 503 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            Path resources = folder.newFolder().toPath();
            // run[1] holds the child process's output and doubles as the assertion message.
            String[] run = LauncherChecksTest.java(folder.getRoot(), "--display",
                    "-Dprivirio.bootstrap.origin=http://127.0.0.1:" + server.getAddress().getPort() + "/boot",
                    ResourceBootstrapTest.class.getName(), resources.toString(), manifest(folder.newFolder().toPath(), good).toString());
            assertTrue(run[1], run[1].contains("ready=true"));
            // Exactly two requests: the failed first one and the one after Retry.
            assertEquals(2, requests[0]);
            assertArrayEquals(good, Files.readAllBytes(resources.resolve("client_icon_7.valvonix")));
        } finally {
            server.stop(0);
        }
    }
}
