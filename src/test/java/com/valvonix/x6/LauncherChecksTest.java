/*
 * Checks the launcher from three sides: reading the machine field of a PE header, running launcher
 * classes in a child JVM, and the GL probe under a scripted GL. The pe helper writes small
 * synthetic images into the rule's temporary folder for peMachine to read. The java helper starts
 * a child JVM whose entry point is either a launcher class or this class's own main, which acts as
 * the child program. Each run reports its exit status and its merged output, which the tests match
 * against expected text.
 */
package com.valvonix.x6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherChecksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a 256-byte image: "MZ" at 0 and the header offset at 0x3C, but the signature and
     * machine field always at 128 and 132, so only offset 128 points at them.
     */
    private Path pe(int offset, int signature, int machine) throws IOException {
        ByteBuffer image = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        image.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, offset);
        // Written big-endian so the signature's bytes lie in the file in the order the constant
        // spells them; the machine field goes back to little-endian.
        image.order(ByteOrder.BIG_ENDIAN).putInt(128, signature);
        image.order(ByteOrder.LITTLE_ENDIAN).putShort(132, (short) machine);
        Path file = folder.newFile().toPath();
        Files.write(file, image.array());
        return file;
    }

    @Test
    public void peMachineReadsTheCoffMachineAndRefusesBrokenHeaders() throws IOException {
        assertEquals(0x8664, VpsLauncher.peMachine(pe(128, 0x50450000, 0x8664)));
        assertEquals(0x014C, VpsLauncher.peMachine(pe(128, 0x50450000, 0x014C)));
        // The first image changes the signature's last byte; the second points at 252, where the
        // bytes are zero and a machine field would run past the file's end.
        for (Path broken : new Path[]{pe(128, 0x50450001, 0x8664), pe(252, 0x50450000, 0x8664)}) {
            try {
                VpsLauncher.peMachine(broken);
                fail("broken header accepted");
            } catch (IOException expected) { }
        }
    }

    /** Runs a class of this build in a new JVM from the folder given (under a virtual display with "--display"); gives its status, then its output. */
    public static String[] java(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Only the first "--display" is removed, and the whole command is then run under xvfb-run,
        // which picks a free display number with "-a".
        if (command.contains("--display")) {
            command.remove("--display");
            command.addAll(0, List.of("xvfb-run", "-a"));
        }
        File log = new File(dir, "java.log");
        // Standard error joins standard output, and both go to java.log in the given folder, which
        // each run overwrites.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // After 90 s the child's descendants are killed before the child itself, so the exitValue
        // call below has a finished process to read.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
        return new String[] {String.valueOf(process.exitValue()), Files.readString(log.toPath())};
    }

    @Test
    public void vpsLauncherEndsWithStatus42OffWindows() throws Exception {
        String[] run = java(folder.getRoot(), "com.valvonix.x6.VpsLauncher", "--check");
        // The output is the failure message, so a wrong status shows what the child printed.
        assertEquals(run[1], "42", run[0]);
        assertTrue(run[1], run[1].contains("[VPS FATAL] Windows desktop required"));
    }

    /**
     * "window": X6Launcher's start, then the window's size and frame rate once it has drawn 10 frames.
     * Otherwise the probe's create on the headless backend, its GL naming the vendor and renderer given.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("window")) {
            X6Launcher.main(new String[0]);
            // Polls every 100 ms for up to 600 tries (60 s) until graphics exist and 10 frames are
            // drawn.
            for (int i = 0; i < 600 && (Gdx.graphics == null || Gdx.graphics.getFrameId() < 10); i++) Thread.sleep(100);
            System.out.println("window " + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight() + " " + X6Launcher.config.foregroundFPS + " fps");
            // halt ends the JVM at once, without shutdown hooks.
            Runtime.getRuntime().halt(0);
        }
        // The headless backend sets up the Gdx statics; the GL field is then replaced by a proxy
        // that answers from the arguments.
        new HeadlessApplication(new ApplicationAdapter() { });
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (p, m, a) -> {
            if (m.getName().equals("glGetString")) return (Integer) a[0] == GL20.GL_VENDOR ? args[0] : (Integer) a[0] == GL20.GL_RENDERER ? args[1] : "3.3";
            // Shaders "compile".
            if (m.getName().matches("glGet(Shader|Program)iv")) ((IntBuffer) a[2]).put(0, 1);
            Class<?> type = m.getReturnType();
            // Any other call gets a default: false, 1 for the glCreate calls so that handles are
            // nonzero, 0 for other ints, "" for strings and null otherwise.
            return type == boolean.class ? false : type == int.class ? (Integer) (m.getName().startsWith("glCreate") ? 1 : 0)
                    : type == String.class ? "" : null;
        });
        try {
            new VpsGlProbe().create();
        } catch (Throwable error) {
            error.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void vpsSettingsReachTheWindow() throws Exception {
        String root = folder.getRoot().getPath();
        // The width 100, unreadable height and 90 fps are the values under test; the server list
        // and bootstrap origin point at a local address, and the home and preference folders sit
        // in the temporary folder.
        String[] run = java(folder.getRoot(), "--display", "-Dprivirio.vps=true", "-Dprivirio.vps.width=100", "-Dprivirio.vps.height=abc",
                "-Dprivirio.vps.fps=90", "-Dprivirio.vps.preferences=" + root + "/prefs/", "-Duser.home=" + root,
                "-Dprivirio.serverlist=http://127.0.0.1:9/serverlist.txt", "-Dprivirio.bootstrap.origin=http://127.0.0.1:9/",
                LauncherChecksTest.class.getName(), "window");
        // Out of their bounds or unreadable, they give 640 x 480 at 60 frames a second.
        assertTrue(run[1], run[1].contains("window 640x480 60 fps"));
    }

    @Test
    public void glProbeTakesOnlyASoftwareRenderer() throws Exception {
        String[] run = java(folder.getRoot(), LauncherChecksTest.class.getName(), "Mesa", "llvmpipe (LLVM 15.0.7, 256 bits)");
        assertEquals(run[1], "0", run[0]);
        assertTrue(run[1], run[1].contains("[VPS GL] vendor=Mesa renderer=llvmpipe (LLVM 15.0.7, 256 bits) version=3.3"));
        run = java(folder.getRoot(), LauncherChecksTest.class.getName(), "NVIDIA Corporation", "GeForce GTX 1080/PCIe/SSE2");
        // A hardware vendor and renderer must end with status 2 and the FAIL line.
        assertEquals(run[1], "2", run[0]);
        assertTrue(run[1], run[1].contains("[VPS GL] FAIL: expected supplied software renderer"));
    }
}
