/*
 * Checks that the process runs on the bundled 64-bit Windows runtime, verifies the supplied
 * opengl32.dll by PE machine type and SHA-256, and loads it before any graphics code starts. main
 * marks the run as a VPS run, which VpsProfile.enabled reads, and points preferences at the
 * install's data folder. It then stops after the check, runs the GL probe, or hands the arguments
 * to X6Launcher. Any failure is printed and ends the JVM with status 42.
 */
package com.valvonix.x6;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

/** Preloads and verifies the supplied Windows Mesa renderer before LibGDX/LWJGL init. */
public final class VpsLauncher {
    public static final String MESA_SHA256 = "9f05335475d2ec4059bb1229b5610e78655906994db800492354423994d20aa2";

    /**
     * Returns the COFF machine field of a PE image; 0x3C is where the PE format stores the offset
     * of the PE header.
     */
    public static int peMachine(Path path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path.toFile(), "r")) {
            if (f.length() < 64 || f.readUnsignedByte() != 'M' || f.readUnsignedByte() != 'Z') throw new IOException("Not PE: " + path);
            // RandomAccessFile reads big-endian, so the little-endian header offset is
            // byte-swapped and treated as unsigned.
            f.seek(0x3C); long off = Integer.toUnsignedLong(Integer.reverseBytes(f.readInt()));
            // Four signature bytes plus two machine bytes must fit after the offset, hence the
            // bound of length minus 6.
            if (off > f.length() - 6) throw new IOException("Invalid PE offset");
            f.seek(off);
            // "PE\0\0" read big-endian
            if (f.readInt() != 0x50450000) throw new IOException("Invalid PE signature");
            return Short.toUnsignedInt(Short.reverseBytes(f.readShort()));
        }
    }

    public static String sha256(Path path) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1; ) md.update(b, 0, n); }
        StringBuilder sb = new StringBuilder(); for (byte x : md.digest()) sb.append(String.format("%02x", x & 255)); return sb.toString();
    }

    public static Path verifyRuntime() throws Exception {
        if (!System.getProperty("os.name", "").startsWith("Windows")) throw new IOException("Windows desktop required");
        if (!"64".equals(System.getProperty("sun.arch.data.model"))) throw new IOException("Bundled 64-bit JVM required");
        // When the property is unset, the empty path resolves to the working directory.
        Path home = Paths.get(System.getProperty("privirio.vps.home", "")).toAbsolutePath().normalize();
        Path runtime = home.resolve("runtime").toRealPath();
        Path java = Paths.get(System.getProperty("java.home")).toRealPath();
        // Both paths are real paths, so the JVM must actually run from home/runtime even when
        // links are involved; toRealPath throws if runtime is missing.
        if (!java.equals(runtime)) throw new IOException("Use bundled runtime only");
        Path launcher = runtime.resolve("bin/java.exe"), gl = runtime.resolve("bin/opengl32.dll");
        if (peMachine(launcher) != 0x8664 || peMachine(gl) != 0x8664) throw new IOException("Java/Mesa must both be AMD64");
        if (!MESA_SHA256.equals(sha256(gl))) throw new IOException("Mesa checksum mismatch");
        // Loading the verified DLL by absolute path puts this copy into the process before
        // graphics initialization asks for opengl32.
        System.load(gl.toAbsolutePath().toString());
        System.out.println("[VPS] Java=" + System.getProperty("java.version") + " arch=" + System.getProperty("os.arch"));
        System.out.println("[VPS] Mesa=" + gl + " (preloaded) sha256=" + MESA_SHA256);
        System.out.println("[VPS] " + VpsProfile.width() + "x" + VpsProfile.height() + " fps=" + VpsProfile.fps() + " audio=off slots=6");
        return home;
    }

    public static void main(String[] args) throws Exception {
        try {
            System.setProperty("privirio.vps", "true");
            Path home = verifyRuntime();
            System.setProperty("privirio.vps.preferences", home.resolve("data/preferences").toString() + File.separator);
            for (String arg : args) {
                // Flags are read only after verification has succeeded, so a passing --check
                // proves the runtime and the DLL without starting any graphics.
                if ("--check".equals(arg)) { System.out.println("[VPS] CHECK PASS (no GL/network/login)"); return; }
                if ("--probe-gl".equals(arg)) { VpsGlProbe.main(new String[0]); return; }
            }
            X6Launcher.main(args);
        } catch (Throwable t) { System.err.println("[VPS FATAL] " + t.getMessage()); t.printStackTrace(System.err); System.err.flush(); System.exit(42); }
    }
}
