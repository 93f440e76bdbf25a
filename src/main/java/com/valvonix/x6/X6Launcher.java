/*
 * Runs up to six copies of the game side by side in one libGDX window, each slot loaded through
 * its own GameClassLoader, and shows a small round switcher button over the top. main runs a
 * resource bootstrap and then opens the window with this class as the application. Each render
 * retires stopped slots, applies any pending switch, advances background slots with frame(false)
 * and the active slot with frame(true), then draws the overlay. The launcher stays the real input
 * processor: it handles the switcher itself and forwards everything else to the processor the
 * active slot installed when it was created.
 */
package com.valvonix.x6;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class X6Launcher extends ApplicationAdapter implements InputProcessor {

    /**
     * The arrays clients, loaders and inputs are parallel and indexed by slot 0 to 5; an entry is
     * null until switchTo first opens that slot, and retireStopped clears all three together.
     */
    private final IsolatedClient[] clients = new IsolatedClient[6];
    private final GameClassLoader[] loaders = new GameClassLoader[6];
    private final InputProcessor[] inputs = new InputProcessor[6];
    /**
     * Keys currently pressed, in press order, so a switch can send keyUp for each of them to the
     * slot that is losing focus.
     */
    private final Set<Integer> held = new LinkedHashSet<>();
    /**
     * Pointers whose touchDown was forwarded to a slot; only these get touchUp and touchDragged
     * forwarded later.
     */
    private final Set<Integer> pointers = new HashSet<>();
    /**
     * -1 means no slot is active, and the button then shows "0".
     */
    private int active = -1;
    /**
     * Starting at 0 makes the first render open slot 1; -1 means no switch is waiting.
     */
    private int pending = 0;
    private SpriteBatch overlay;
    private BitmapFont font;
    private URL classes;
    private Texture circle;
    private boolean slotMenuOpen;
    /**
     * anchorTop is measured down from the top edge, so the button keeps its distance from the top
     * when the window height changes.
     */
    private float anchorX = 28, anchorTop = 112;
    private float downX, downY, startX, startTop;
    private int menuPointer = -1;
    private boolean dragging;
    private final FrameTiming timing = new FrameTiming();
    /** The window's configuration, whose foreground frame rate follows the shown slot's setting. */
    static LwjglApplicationConfiguration config;

    private float menuX() { return anchorX; }
    private float menuY() { return Gdx.graphics.getHeight() - anchorTop; }
    /**
     * Slot buttons sit in a row to the right of the main button, 27 px apart. For example,
     * position 2 lands at anchorX + 32 + 54.
     */
    private float slotX(int index) { return menuX() + 32 + index * 27; }
    /** The account button sits 34 px under the switcher and opens the active slot's account picker. */
    private float accountY() { return menuY() - 34; }
    private float slotY(int index) { return menuY(); }

    private boolean inside(float x, float y, float cx, float cy) {
        // Compares squared distances, so a hit is anything within 11 px of the centre, since 11
        // squared is 121.
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= 121;
    }

    /**
     * Draws a disc from the slot texture, 28 px for the main button and 22 px for slot buttons,
     * with the label offset to sit roughly at its centre; it must be called between overlay.begin
     * and end.
     */
    private void button(float x, float y, String text, boolean main) {
        overlay.setColor(1, 1, 1, 1);
        TextureRegion region = new TextureRegion(circle);
        float size = main ? 28 : 22;
        if (region != null) {
            overlay.setColor(1, 1, 1, 1f);
            overlay.draw(region, x - size / 2, y - size / 2, size, size);
        } else {
            overlay.draw(circle, x - size / 2, y - size / 2, size, size);
        }
        font.setColor(1, 1, 1, 1);
        font.draw(overlay, text, x - 5, y + 5);
    }

    public static void main(String[] args) throws Exception {
        // In VpsProfile mode, software OpenGL is allowed, and an uncaught error on the main
        // thread, on the LWJGL Application thread, or any OutOfMemoryError, ends the process with
        // status 42. Errors on other threads are only reported.
        boolean vps = VpsProfile.enabled();
        if (vps) {
            System.setProperty("org.lwjgl.opengl.Display.allowSoftwareOpenGL", "true");
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                reportFatal("Uncaught exception on " + thread.getName(), error);
                if ("main".equals(thread.getName()) || "LWJGL Application".equals(thread.getName())
                        || error instanceof OutOfMemoryError) {
                    System.exit(42);
                }
            });
        }
        try {
            // No LwjglApplication exists yet, so Gdx.files is set by hand for the startup code
            // that runs first.
            Gdx.files = new LwjglFiles();
            if (vps) System.out.println("[VPS] Bootstrap starting");
            // The bootstrap is looked up by name and must return a Boolean; false ends main
            // without opening a window.
            boolean ready = (Boolean) Class.forName("com.valvonix.langlalau.ResourceBootstrap")
                    .getMethod("showAndPrepare", Path.class).invoke(null, Paths.get("animesoft/1/"));
            if (!ready) {
                if (vps) {
                    System.out.println("[VPS] Normal exit");
                    System.out.flush();
                }
                return;
            }
            if (vps) System.out.println("[VPS] Bootstrap ready; creating window");
            config = new LwjglApplicationConfiguration();
            config.width = 1100;
            config.height = 600;
            config.title = "Lang La x6";
            config.resizable = true;
            config.foregroundFPS = 120;
            config.backgroundFPS = 30;
            config.vSyncEnabled = false;
            if (vps) {
                config.width = VpsProfile.width();
                config.height = VpsProfile.height();
                config.title = "Lang La VPS X6";
                config.foregroundFPS = VpsProfile.fps();
                config.backgroundFPS = VpsProfile.fps();
                config.allowSoftwareMode = true;
                LwjglApplicationConfiguration.disableAudio = true;
                config.preferencesDirectory = System.getProperty("privirio.vps.preferences", ".privirio-vps/");
                if (new File(config.preferencesDirectory).isAbsolute()) config.preferencesFileType = Files.FileType.Absolute;
            }
            // LwjglApplication starts its own loop thread and returns, so main exits this block
            // normally once the window is up.
            new LwjglApplication(new X6Launcher(), config);
        } catch (Throwable error) {
            if (vps) {
                reportFatal("Startup failed", error);
                System.exit(42);
            }
            // Outside VpsProfile mode a startup failure is rethrown: checked exceptions unchanged,
            // and Errors wrapped in a RuntimeException.
            if (error instanceof Exception) throw (Exception) error;
            throw new RuntimeException(error);
        }
    }

    private static void reportFatal(String message, Throwable error) {
        System.err.println("[VPS FATAL] " + message + ": " + error);
        if (error != null) error.printStackTrace(System.err);
        System.err.flush();
    }

    @Override
    public void create() {
        if (VpsProfile.enabled()) {
            String vendor = Gdx.gl.glGetString(GL20.GL_VENDOR);
            String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
            String version = Gdx.gl.glGetString(GL20.GL_VERSION);
            System.out.println("[VPS] GL vendor=" + vendor + " renderer=" + renderer
                    + " version=" + version);
        }
        SharedAutoCommand.setSync(true);
        Preferences preferences = Gdx.app.getPreferences("x6-account-switcher");
        // Restores the switcher position that touchUp saved at the end of the last drag,
        // defaulting to 28 and 112.
        anchorX = preferences.getFloat("x", 28);
        anchorTop = preferences.getFloat("top", 112);
        // The jar or directory this launcher was loaded from becomes the only URL of every slot's
        // class loader.
        classes = X6Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        overlay = new SpriteBatch();
        font = new BitmapFont();
        circle = new Texture(Gdx.files.internal("x6-slot.png"));
        circle.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Gdx.input.setInputProcessor(this);
    }

    /**
     * If index is already active, nothing happens. Otherwise the old slot first gets keyUp for
     * every held key, so no key stays pressed inside it. Its held and touch state is dropped and
     * it is deactivated. A slot that was never opened is then loaded fresh.
     */
    private void switchTo(int index) throws Exception {
        if (active == index) return;
        if (active >= 0) {
            InputProcessor old = inputs[active];
            for (int key : new ArrayList<>(held)) if (old != null) old.keyUp(key);
            held.clear();
            pointers.clear();
            clients[active].deactivate();
        }
        if (clients[index] == null) {
            // Each slot gets its own class loader so the game's static state stays per slot.
            GameClassLoader loader = new GameClassLoader(new URL[]{classes},
                    X6Launcher.class.getClassLoader());
            loaders[index] = loader;
            // The slot's create and resize run with its own loader as the context loader. Whatever
            // input processor the slot installs during them is captured as its input target, and
            // the finally block puts the old loader and the launcher's processor back even if
            // creation throws.
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(loader);
                IsolatedClient client = (IsolatedClient) loader
                        .loadClass("valvonix.IsolatedGameBridge").newInstance();
                clients[index] = client;
                client.configureSlot(index + 1);
                client.create();
                client.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                inputs[index] = Gdx.input.getInputProcessor();
            } finally {
                Thread.currentThread().setContextClassLoader(old);
                Gdx.input.setInputProcessor(this);
            }
        }
        active = index;
    }

    /**
     * Disposes every slot that reports stopped and frees its loader. If this removed the active
     * slot, control moves to the open slot with the nearest index. Returns true only when no slot
     * is left and the app is told to exit, so render draws nothing more.
     */
    private boolean retireStopped() {
        int previous = active;
        for (int index = 0; index < clients.length; index++) {
            IsolatedClient client = clients[index];
            if (client == null || !client.stopped()) continue;
            if (index == active) {
                held.clear();
                pointers.clear();
                menuPointer = -1;
                slotMenuOpen = false;
                active = -1;
            }
            // Teardown runs under the slot's own loader. The finally block nulls all three entries
            // even if dispose throws, so the slot can later be reopened from scratch.
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(loaders[index]);
                client.deactivate();
                client.dispose();
            } catch (RuntimeException error) {
                error.printStackTrace();
            } finally {
                Thread.currentThread().setContextClassLoader(previousLoader);
                clients[index] = null;
                inputs[index] = null;
                if (loaders[index] != null) {
                    try { loaders[index].close(); } catch (IOException error) { error.printStackTrace(); }
                }
                loaders[index] = null;
            }
            System.out.println("[X6 slot] closed=" + (index + 1));
        }
        if (previous >= 0 && active < 0) {
            int nearest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int index = 0; index < clients.length; index++) {
                if (clients[index] == null || clients[index].stopped()) continue;
                int distance = Math.abs(index - previous);
                // A strict comparison keeps the lower index on ties. For example, if slot index 3
                // closed and indexes 1 and 5 are both open, both are 2 away and index 1 wins.
                if (distance < bestDistance) {
                    nearest = index;
                    bestDistance = distance;
                }
            }
            if (nearest < 0) {
                Gdx.app.exit();
                return true;
            }
            try { switchTo(nearest); } catch (Exception error) { error.printStackTrace(); }
        }
        return false;
    }

    @Override
    public void resize(int width, int height) {
        // A zero size, such as a minimised window, is ignored so that neither the slots nor the
        // overlay get an empty projection.
        if (width <= 0 || height <= 0) return;
        for (int index = 0; index < clients.length; index++) {
            if (clients[index] == null) continue;
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(loaders[index]);
                clients[index].resize(width, height);
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        }
        if (overlay != null) overlay.setProjectionMatrix(new Matrix4().setToOrtho2D(0, 0, width, height));
        // Keeps the switcher on screen: x stays within [16, width - 170] and the top offset within
        // [16, height - 16]. At 1100 px wide, x is capped at 930; if width - 170 drops below 16,
        // the outer max still gives 16.
        anchorX = Math.max(16, Math.min(width - 170, anchorX));
        anchorTop = Math.max(16, Math.min(height - 16, anchorTop));
    }

    /** The window minimized (or the program ending): the shown slot pauses; it resumes with the window. */
    @Override
    public void pause() {
        if (active >= 0 && clients[active] != null && !clients[active].stopped()) inSlot(active, () -> clients[active].pause());
    }

    @Override
    public void resume() {
        if (active >= 0 && clients[active] != null && !clients[active].stopped()) inSlot(active, () -> clients[active].resume());
    }

    @Override
    public void render() {
        if (retireStopped()) return;
        timing.frame();
        // A negative value from take means no request, so a pending switch already set by a tap is
        // kept.
        int request = AccountSwitchRequest.take();
        if (request >= 0) pending = request;
        if (pending >= 0) {
            int target = pending;
            pending = -1;
            try { switchTo(target); } catch (Exception error) { error.printStackTrace(); }
            // A frame that performs a switch draws nothing else, so a new slot is created and
            // resized before its first frame.
            return;
        }
        // Taken back every frame in case a slot replaced the global input processor.
        Gdx.input.setInputProcessor(this);
        // Background slots advance first, and the active slot renders last so its output is what
        // the screen shows; each call is timed per slot.
        for (int index = 0; index < clients.length; index++) {
            if (index == active || clients[index] == null || clients[index].stopped()) continue;
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(loaders[index]);
                long start = System.nanoTime();
                try {
                    clients[index].frame(false);
                } finally {
                    timing.slot(index, false, System.nanoTime() - start);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        }
        if (active >= 0 && clients[active] != null && !clients[active].stopped()) {
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            long start = System.nanoTime();
            try {
                Thread.currentThread().setContextClassLoader(loaders[active]);
                clients[active].frame(true);
                if (config != null) config.foregroundFPS = clients[active].fps();
            } finally {
                timing.slot(active, true, System.nanoTime() - start);
                Thread.currentThread().setContextClassLoader(old);
            }
        } else {
            Gdx.gl.glClearColor(0.04f, 0.06f, 0.09f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }
        // The slot may leave scissoring or a smaller viewport in place, so both are reset before
        // the overlay draws over the whole window.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        overlay.begin();
        button(menuX(), menuY(), String.valueOf(active + 1), true);
        if (active >= 0 && clients[active] != null) accountButton();
        if (slotMenuOpen) {
            int position = 0;
            // Positions are packed, skipping the active slot. With active index 2, the buttons for
            // slots 1, 2, 4, 5 and 6 take positions 0 to 4.
            for (int index = 0; index < clients.length; index++)
                if (index != active) button(slotX(position++), menuY(), String.valueOf(index + 1), false);
        }
        overlay.setColor(1, 1, 1, 1);
        overlay.end();
    }

    /** Draws the account button with the active slot's art, or a plain disc labelled "A". */
    private void accountButton() {
        TextureRegion[] art = new TextureRegion[1];
        inSlot(active, () -> art[0] = clients[active].accountButtonArt());
        if (art[0] == null) {
            button(menuX(), accountY(), "A", false);
        } else {
            overlay.setColor(1, 1, 1, 1);
            overlay.draw(art[0], menuX() - 11, accountY() - 11, 22, 22);
        }
    }

    /** Runs a call into a slot with that slot's loader as the context loader. */
    private void inSlot(int index, Runnable call) {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loaders[index]);
            call.run();
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    private InputProcessor target() {
        // Gives null when no live slot is active, so every forwarding method then reports the
        // event as unhandled.
        return active >= 0 && clients[active] != null && !clients[active].stopped() ? inputs[active] : null;
    }

    @Override
    public boolean keyDown(int keycode) {
        held.add(keycode);
        InputProcessor target = target();
        return target != null && target.keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        // Keys already released by a switch were removed from held, so their real release is not
        // sent a second time.
        if (!held.remove(keycode)) return false;
        InputProcessor target = target();
        return target != null && target.keyUp(keycode);
    }

    @Override
    public boolean keyTyped(char character) {
        InputProcessor target = target();
        return target != null && target.keyTyped(character);
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Input y counts down from the top while drawing counts up, so y is flipped before hit
        // testing.
        float worldY = Gdx.graphics.getHeight() - y;
        // A press on the main button only records the start point; whether it toggles the menu or
        // moves the button is decided in touchDragged and touchUp.
        if (inside(x, worldY, menuX(), menuY())) {
            menuPointer = pointer;
            dragging = false;
            downX = x;
            downY = y;
            startX = anchorX;
            startTop = anchorTop;
            return true;
        }
        if (active >= 0 && clients[active] != null && inside(x, worldY, menuX(), accountY())) {
            inSlot(active, () -> clients[active].showAccountPicker());
            return true;
        }
        // While the menu is open, every tap is consumed: one on a slot button queues that slot for
        // the next render, and any other tap just closes the menu.
        if (slotMenuOpen) {
            int position = 0;
            for (int index = 0; index < clients.length; index++) {
                if (index == active || !inside(x, worldY, slotX(position++), menuY())) continue;
                pending = index;
                slotMenuOpen = false;
                return true;
            }
            slotMenuOpen = false;
            return true;
        }
        pointers.add(pointer);
        InputProcessor target = target();
        return target != null && target.touchDown(x, y, pointer, button);
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (pointer == menuPointer) {
            menuPointer = -1;
            // A plain tap toggles the menu, while the end of a drag saves the new position for the
            // next start.
            if (!dragging) slotMenuOpen = !slotMenuOpen;
            else Gdx.app.getPreferences("x6-account-switcher").putFloat("x", anchorX)
                    .putFloat("top", anchorTop).flush();
            return true;
        }
        // A release whose press was never forwarded is swallowed, so the game does not see a
        // touchUp without its touchDown.
        if (!pointers.remove(pointer)) return true;
        InputProcessor target = target();
        return target != null && target.touchUp(x, y, pointer, button);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (pointer == menuPointer) {
            // The movement counts as a drag once the x and y distances together exceed 6 px; below
            // that it is still treated as a tap.
            if (Math.abs(x - downX) + Math.abs(y - downY) > 6) dragging = true;
            if (dragging) {
                slotMenuOpen = false;
                // The button follows the finger from where it started, with the same clamping that
                // resize applies; because y grows downward, dragging down increases the top
                // offset.
                anchorX = Math.max(16, Math.min(Gdx.graphics.getWidth() - 170, startX + x - downX));
                anchorTop = Math.max(16, Math.min(Gdx.graphics.getHeight() - 16, startTop + y - downY));
            }
            return true;
        }
        if (!pointers.contains(pointer)) return true;
        InputProcessor target = target();
        return target != null && target.touchDragged(x, y, pointer);
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        InputProcessor target = target();
        return target != null && target.mouseMoved(x, y);
    }

    @Override
    public boolean scrolled(int amount) {
        InputProcessor target = target();
        return target != null && target.scrolled(amount);
    }

    @Override
    public void dispose() {
        // Each remaining slot is disposed separately, and a failing one is printed, so the rest
        // and the overlay resources are still released.
        for (IsolatedClient client : clients) if (client != null) {
            try { client.dispose(); } catch (RuntimeException error) { error.printStackTrace(); }
        }
        if (circle != null) circle.dispose();
        if (font != null) font.dispose();
        if (overlay != null) overlay.dispose();
        if (VpsProfile.enabled()) {
            System.out.println("[VPS] Normal exit");
            System.out.flush();
        }
    }
}
