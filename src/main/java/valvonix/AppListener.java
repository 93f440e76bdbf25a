/*
 * The game of one slot as a libGDX application. create builds the graphics, fonts, settings,
 * data tables, the canvas with its stage and input, the sound manager and the background worker,
 * then shows the version check screen. render runs the simulation steps that are due (received
 * messages first), paints the canvas and the stage, and feeds the frame profiler; pause and resume
 * pause and resume the sound. exit asks the X6 host to close this slot and ends the application
 * only when it runs on its own.
 */
package valvonix;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.valvonix.multisession.AccountContext;
import com.valvonix.multisession.AccountInput;
import com.valvonix.multisession.AccountRegistry;

public class AppListener extends ApplicationAdapter {
    private static AppListener instance;
    public InputCanvas canvas;
    /** Frames the splash still shows before DataCenter.onPendingFramesElapsed. */
    public int pendingFrames;
    public Graphics g;
    private AccountInput input;

    public static AppListener gI() {
        if (instance == null) {
            instance = new AppListener();
        }
        return instance;
    }

    @Override
    public void create() {
        AppState.setClosing(false);
        // Slots decode the same PNGs once between them unless told otherwise.
        if (System.getProperty("privirio.x6.sharedImages") == null) System.setProperty("privirio.x6.sharedImages", "true");
        Binary.init();
        DataCenter center = DataCenter.gI();
        center.setScreenSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        g = new Graphics();
        mFont.init();
        mConfig.gI();
        canvas = new InputCanvas();
        canvas.stage = new Stage(new ScreenViewport(), g.getSpriteBatch());
        // The slot's own account context: its input runs inside it, and the keys it holds are
        // released when the slot loses focus.
        AccountContext account = new AccountRegistry().open(Math.max(1, IsolatedGameBridge.diagnosticSlot()));
        input = new AccountInput(account, new InputMultiplexer(canvas.stage, new CanvasInput()));
        Gdx.input.setInputProcessor(input);
        SoundManager.getInstance();
        WorkQueue.startWorker();
        // The tables load on the worker while the version check screen shows.
        PriviRio_PopupOverlay.getInstance().show("Đang tải dữ liệu");
        WorkQueue.post(new QueuedTask("data tables", center::loadTables));
        new CheckVersionScreen().switchToMe();
        pendingFrames = 30;
    }

    @Override
    public void render() {
        if (Canvas.inBackground) {
            // Time spent in the background is no frame of this slot's.
            Canvas.inBackground = false;
            FrameProfiler.resetTiming();
        }
        FrameProfiler.frameStart();
        Session.gI().update();
        FrameProfiler.begin(FrameProfiler.UPDATE);
        int ticks = canvas.tick();
        FrameProfiler.end(FrameProfiler.UPDATE);
        FrameProfiler.ticks(ticks);
        long calls = DiagnosticSpriteBatch.submissions, switches = DiagnosticSpriteBatch.textureChanges;
        FrameProfiler.begin(FrameProfiler.PAINT);
        g.begin();
        canvas.paint(g);
        g.end();
        FrameProfiler.end(FrameProfiler.PAINT);
        FrameProfiler.begin(FrameProfiler.STAGE);
        canvas.stage.getViewport().apply();
        canvas.stage.draw();
        FrameProfiler.end(FrameProfiler.STAGE);
        Canvas.renderFrame++;
        // The game draws through one batch and one shader, so no shader switches are counted.
        FrameProfiler.renderCalls((int) (DiagnosticSpriteBatch.submissions - calls),
                (int) (DiagnosticSpriteBatch.textureChanges - switches), 0);
    }

    @Override
    public void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        DataCenter.gI().setScreenSize(width, height);
        g.resize(width, height);
        canvas.stage.getViewport().update(width, height, true);
    }

    /** The application paused (its window minimized): the sounds, the music and the ambient track pause. */
    @Override
    public void pause() {
        SoundManager.getInstance().pauseAll();
    }

    /** Back from a pause: the music plays on, as when the slot turns audible. */
    @Override
    public void resume() {
        SoundManager.getInstance().setTabAudible(true);
    }

    @Override
    public void dispose() {
        AppState.setClosing(true);
        synchronized (WorkQueue.signal) {
            WorkQueue.signal.notifyAll();
        }
        SoundManager.getInstance().stopMusic();
        SoundManager.getInstance().disposeSounds();
        if (canvas != null && canvas.stage != null) canvas.stage.dispose();
        // The slot gives back its share of the textures and glyph pages other slots may still use.
        for (mImage image : Canvas.vImage.toArray(new mImage[0])) image.dispose();
        mFont.dispose();
        GameSrc.disposeEventArt();
        NormalMobHpBar.dispose();
        DamagePopupFont.dispose();
        // The Spine rigs of costumes, beasts, mounts and skill effects.
        CostumeSpine.dispose();
        ViThuSpine.dispose();
        ThanLongSpine.dispose();
        DaoSpineFx.dispose();
        Skill70SpineFx.dispose();
        SkillFrameSpine.dispose();
        if (g != null) g.dispose();
    }

    /** Sends key-ups for the keys this slot still holds, when it loses focus. */
    public void releaseKeys() {
        if (input != null) input.releaseKeys();
    }

    /** Closes the slot inside the X6 host; a game running on its own ends. */
    public void exit() {
        if (!IsolatedGameBridge.requestStop()) {
            Gdx.app.exit();
        }
    }

    /** libGDX input in pixels, passed to the canvas in units. */
    private final class CanvasInput extends InputAdapter {
        private int unit(int pixels) {
            return pixels / Math.max(1, DataCenter.gI().zoomLevel);
        }

        @Override
        public boolean keyDown(int keycode) {
            if (keycode == Input.Keys.F9) PriviRio_GameOverlay.getInstance().toggle = true;
            canvas.keyPressed(keycode);
            return true;
        }

        @Override
        public boolean keyUp(int keycode) {
            canvas.keyReleased(keycode);
            return true;
        }

        @Override
        public boolean keyTyped(char character) {
            canvas.keyTyped(character);
            return true;
        }

        @Override
        public boolean scrolled(int amount) {
            return GameSrc.wheel(amount);
        }

        @Override
        public boolean touchDown(int x, int y, int pointer, int button) {
            Canvas.pointerDown = true;
            Canvas.pressX = unit(x);
            Canvas.pressY = unit(y);
            canvas.pointerPressed(unit(x), unit(y));
            return true;
        }

        @Override
        public boolean touchDragged(int x, int y, int pointer) {
            canvas.pointerDragged(unit(x), unit(y));
            return true;
        }

        @Override
        public boolean touchUp(int x, int y, int pointer, int button) {
            Canvas.pointerDown = false;
            Canvas.tapX = unit(x);
            Canvas.tapY = unit(y);
            Canvas.tapped = true;
            canvas.pointerReleased(unit(x), unit(y));
            return true;
        }
    }
}
