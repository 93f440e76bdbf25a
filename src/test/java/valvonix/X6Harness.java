/*
 * Runs the X6 launcher on the headless backend for the slot and window tests: a window of 1100 x 600, a GL that
 * answers every call with a neutral value, an input that keeps the processor it is given, and the
 * start-up files restored into animesoft/1/ of the test's working folder. Slot classes are reached
 * through the slot's own class loader.
 */
package valvonix;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.valvonix.langlalau.ResourceBootstrap;
import com.valvonix.x6.X6Launcher;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Paths;

final class X6Harness {
    static HeadlessApplication app;
    static InputProcessor processor;

    private static Object neutral(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == String.class) return "";
        return type.isPrimitive() && type != void.class ? (byte) 0 : null;
    }

    /** Sets up the backend (once) and puts its services back in Gdx, which other tests may have replaced. */
    static synchronized void start() throws Exception {
        if (app == null) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.renderInterval = -1;
            app = new HeadlessApplication(new ApplicationAdapter() { }, config);
            ResourceBootstrap.ensure(Paths.get("animesoft/1/"), "http://127.0.0.1:9/", (done, total, status) -> { });
        }
        Gdx.app = app;
        Gdx.files = app.getFiles();
        Gdx.audio = app.getAudio();
        // Shaders "compile": the status queries answer 1.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (p, m, a) -> {
            if ((m.getName().equals("glGetShaderiv") || m.getName().equals("glGetProgramiv")) && a[2] instanceof IntBuffer) ((IntBuffer) a[2]).put(0, 1);
            if (m.getName().equals("glCreateProgram") || m.getName().equals("glCreateShader")) return 1;
            return neutral(m.getReturnType());
        });
        Graphics mock = app.getGraphics();
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getWidth": case "getBackBufferWidth": return 1100;
                case "getHeight": case "getBackBufferHeight": return 600;
                case "getDeltaTime": return 1 / 60f;
                default: return m.invoke(mock, a);
            }
        });
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class}, (p, m, a) -> {
            if (m.getName().equals("setInputProcessor")) processor = (InputProcessor) a[0];
            if (m.getName().equals("getInputProcessor")) return processor;
            return neutral(m.getReturnType());
        });
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** A class of slot index (0-based) as that slot's own loader has it. */
    static Class<?> slotClass(X6Launcher launcher, int index, String name) throws Exception {
        return ((ClassLoader[]) field(launcher, "loaders"))[index].loadClass(name);
    }

    /** DataCenter.gI() of a slot. */
    static Object data(X6Launcher launcher, int index) throws Exception {
        return slotClass(launcher, index, "valvonix.DataCenter").getMethod("gI").invoke(null);
    }

    static String screen(X6Launcher launcher, int index) throws Exception {
        Object screen = field(data(launcher, index), "currentScreen");
        return screen == null ? null : screen.getClass().getSimpleName();
    }

    /** Renders frames for about millis of real time, so the slots' clocks step. */
    static void run(X6Launcher launcher, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            launcher.render();
            Thread.sleep(8);
        }
    }

    static void tap(X6Launcher launcher, int x, int y) {
        launcher.touchDown(x, y, 0, 0);
        launcher.touchUp(x, y, 0, 0);
    }

    /** The splash's exit button (Thoát) in a 1100 x 600 window. */
    static void tapExit(X6Launcher launcher) {
        tap(launcher, 770, 464);
    }
}
