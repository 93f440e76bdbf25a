/*
 * Opens a small window with software rendering allowed and logs the vendor, renderer and version
 * that OpenGL reports. If neither the vendor nor the renderer mentions one of the expected
 * software rasterizer names, the process exits with status 2 right after context creation.
 * Otherwise it draws a line of text for three frames, prints a PASS line with the time elapsed
 * since the probe object was built, and asks the application to exit.
 */
package com.valvonix.x6;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Locale;

public final class VpsGlProbe extends ApplicationAdapter {
    private SpriteBatch batch; private BitmapFont font;
    private final long start = System.nanoTime(); private int frames;
    public static void main(String[] args) {
        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        // With forceExit false, the backend does not call System.exit when the application closes.
        cfg.forceExit = false; cfg.width = 320; cfg.height = 240;
        cfg.title = "Lang La VPS renderer check"; cfg.allowSoftwareMode = true;
        cfg.foregroundFPS = 30; cfg.backgroundFPS = 30; cfg.vSyncEnabled = false; LwjglApplicationConfiguration.disableAudio = true;
        new LwjglApplication(new VpsGlProbe(), cfg);
    }
    @Override public void create() {
        batch = new SpriteBatch(); font = new BitmapFont();
        String v = Gdx.gl.glGetString(GL20.GL_VENDOR), r = Gdx.gl.glGetString(GL20.GL_RENDERER);
        System.out.println("[VPS GL] vendor=" + v + " renderer=" + r + " version=" + Gdx.gl.glGetString(GL20.GL_VERSION));
        // Vendor and renderer are lowercased together, so a marker found in either string passes
        // the check.
        String all = (v + ' ' + r).toLowerCase(Locale.ROOT);
        if (!all.contains("mesa") && !all.contains("llvmpipe") && !all.contains("softpipe") && !all.contains("swrast")) {
            System.err.println("[VPS GL] FAIL: expected supplied software renderer"); System.exit(2);
        }
    }
    @Override public void dispose() { if (font != null) font.dispose(); if (batch != null) batch.dispose(); }
    @Override public void render() {
        Gdx.gl.glClearColor(0.10f, 0.20f, 0.10f, 1); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.begin(); font.draw(batch, "VPS X6 SOFTWARE OPENGL", 10, 120); batch.end();
        // The frame is counted after drawing, so PASS is printed on the third rendered frame and
        // reports frames=3.
        if (++frames >= 3) {
            System.out.println("[VPS GL] PASS frames=" + frames + " elapsedMs=" + ((System.nanoTime() - start) / 1_000_000L));
            Gdx.app.exit();
        }
    }
}
