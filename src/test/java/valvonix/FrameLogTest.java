/*
 * A running slot reports its frames: the profiler's "Perf" line (fps, draw calls, the update
 * and paint sections) comes out after its five-second window.
 */
package valvonix;

import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Gdx;
import com.valvonix.x6.X6Launcher;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class FrameLogTest {
    @Test
    public void theProfilerLogsItsWindow() throws Exception {
        // X6Harness.start sets up the environment before Gdx.app is used.
        X6Harness.start();
        List<String> perf = new ArrayList<>();
        // The previous logger is kept and restored in finally, so later tests log as before.
        ApplicationLogger previous = Gdx.app.getApplicationLogger();
        // Only messages tagged Perf are collected, and every other call is dropped.
        Gdx.app.setApplicationLogger(new ApplicationLogger() {
            public void log(String tag, String message) { if (tag.equals("Perf")) perf.add(message); }
            public void log(String tag, String message, Throwable exception) { }
            public void error(String tag, String message) { }
            public void error(String tag, String message, Throwable exception) { }
            public void debug(String tag, String message) { }
            public void debug(String tag, String message, Throwable exception) { }
        });
        try {
            X6Launcher launcher = new X6Launcher();
            launcher.create();
            launcher.render();
            // Running for 5400 ms covers one full five-second window but not a second, so exactly
            // one Perf line is expected.
            X6Harness.run(launcher, 5400);
            // Tapping exit and running another 100 ms shuts the launcher down before the logger is
            // restored.
            X6Harness.tapExit(launcher);
            X6Harness.run(launcher, 100);
        } finally {
            Gdx.app.setApplicationLogger(previous);
        }
        // The check requires a single line that starts with "fps avg=" and contains " update=" and
        // " paint=".
        assertTrue(perf.toString(), perf.size() == 1 && perf.get(0).startsWith("fps avg=") && perf.get(0).contains(" update=") && perf.get(0).contains(" paint="));
    }
}
