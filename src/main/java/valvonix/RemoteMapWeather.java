/*
 * Draws animated effects over the current remote map: pulsing lights, drifting aurora bands,
 * periodic meteor trails, and snow that lands and piles up on map surfaces. draw is the per-frame
 * entry point. It rebuilds all static state when the map's revision key changes. It loads the
 * effect files lazily on the first frame they exist, then advances one shared clock and paints
 * each layer. Effect JSON values are in map image pixels and are turned into logical world units
 * through sx and sy; paint then maps world units to the screen. Any runtime failure latches failed
 * and stops all effects until the map revision changes.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RemoteMapWeather {
    /**
     * Map whose collision data loadLedges reads; set only when the revision key changes.
     */
    static int mapId;
    static FileHandle packageRoot;
    /**
     * Parsed effects file; null means not loaded yet, which makes draw run the one-time setup on
     * its next call.
     */
    static JsonValue fx;
    /**
     * Key built from the presentation revision and the package directory; null means no state is
     * held, so leaving an active map resets only once.
     */
    static String revision;
    /**
     * Cache keyed by relative fx path; reset disposes every texture in it before clearing.
     */
    static Map<String, TextureRegion> images = new HashMap<String, TextureRegion>();
    /**
     * Seconds accumulated since the last reset, clamped per frame; every light, aurora and meteor
     * phase derives from it.
     */
    static float time;
    static boolean failed;
    /**
     * Logical size divided by image size, per axis. For example, a logical width of 1000 over an
     * image width of 2000 gives sx 0.5, so an effect 40 pixels wide covers 20 world units.
     */
    static float sx;
    static float sy;
    // Per flake: x, y, fall speed, radius, alpha, remaining rest time.
    static float[][] snow;
    static TextureRegion capPixel;
    static float worldWidth;

    /**
     * Builds a 1x1 opaque white texture on first call and returns the same region afterwards;
     * reset leaves it in place.
     */
    static TextureRegion cap() {
        if (capPixel == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            p.fill();
            Texture t = new Texture(p);
            p.dispose();
            capPixel = new TextureRegion(t);
        }
        return capPixel;
    }

    // Splits a surface into short segments: x1, y1, x2, y2, accumulated snow depth.
    static void addLedge(float x1, float y1, float x2, float y2) {
        // Segments whose x does not increase are dropped, so vertical or right-to-left edges never
        // hold snow. This also keeps l[2] - l[0] positive for the division in draw.
        if (x2 <= x1) return;
        // Uses n = ceil(width / 6) pieces, at least one, interpolated linearly in y. For example,
        // x from 0 to 20 gives 4 pieces 5 units wide, each with its own depth starting at zero.
        for (int i = 0, n = Math.max(1, (int) Math.ceil((x2 - x1) / 6.0F)); i < n; i++) ledges.add(new float[] {
                x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n,
                x1 + (x2 - x1) * (i + 1) / n, y1 + (y2 - y1) * (i + 1) / n, 0F });
    }

    /**
     * Reads surfaces either as a flat span (x1, x2, one y) or as a polyline of points. It then
     * adds the ground polygon's edges, but only those whose x increases from one point to the
     * next.
     */
    static void loadLedges(FileHandle root) {
        JsonValue collision = RemoteMapRuntime.collision(mapId);
        JsonValue.JsonIterator g = collision.get("surfaces").iterator();
        while (g.hasNext()) {
            JsonValue s = g.next(), p = s.get("points");
            if (p == null) addLedge(s.getFloat("x1"), s.getFloat("y"), s.getFloat("x2"), s.getFloat("y"));
            else for (int i = 1; i < p.size; i++)
                addLedge(p.get(i - 1).getFloat(0), p.get(i - 1).getFloat(1), p.get(i).getFloat(0), p.get(i).getFloat(1));
        }
        JsonValue ground = collision.get("ground_polygon");
        for (int i = 1; i < ground.size; i++) if (ground.get(i).getFloat(0) > ground.get(i - 1).getFloat(0))
            addLedge(ground.get(i - 1).getFloat(0), ground.get(i - 1).getFloat(1), ground.get(i).getFloat(0), ground.get(i).getFloat(1));
    }
    /**
     * Restores the unloaded state so the next draw reloads everything. mapId, packageRoot and the
     * world sizes stay until draw overwrites them. rng is not reseeded, so flake positions differ
     * after a reset.
     */
    static void reset() {
        for (TextureRegion region : images.values()) region.getTexture().dispose();
        images.clear(); ledges.clear(); fx = null; snow = null; time = 0; failed = false; revision = null;
    }
    static final List<float[]> ledges = new ArrayList<float[]>();
    /**
     * Fixed seed, so a fresh process lays out the first flakes the same way each run.
     */
    static Random rng = new Random(20261031L);

    /**
     * Paths must match fx/NAME.png, or an IllegalArgumentException is thrown; inside draw this
     * latches failed. A texture handed over by takeTexture is preferred, otherwise the file is
     * read from the package directory. Regions are flipped vertically to fit the y-down
     * coordinates the effects use, where snow starts at -12 and falls toward worldHeight.
     */
    static TextureRegion image(String file) {
        if (!file.matches("fx/[A-Za-z0-9_]+\\.png")) throw new IllegalArgumentException("Unsafe FX");
        TextureRegion region = images.get(file);
        if (region == null) {
            Texture texture = RemoteMapPresentation.takeTexture(packageRoot.file(), file);
            if (texture == null) texture = new Texture(packageRoot.child(file));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            region = new TextureRegion(texture);
            region.flip(false, true);
            images.put(file, region);
        }
        return region;
    }

    /**
     * Position maps to the screen as (x * worldScale + translate) * zoom, while size only scales,
     * with no translate. The batch tint is left altered; draw restores it in its finally block.
     */
    static void paint(Graphics graphics, TextureRegion region, float x, float y,
                      float width, float height, float alpha) {
        SpriteBatch batch = graphics.getSpriteBatch();
        float zoom = DataCenter.gI().zoomLevel;
        batch.setColor(1, 1, 1, alpha);
        batch.draw(region, (x * worldScale + graphics.translateX) * zoom,
                (y * worldScale + graphics.translateY) * zoom, width * worldScale * zoom, height * worldScale * zoom);
    }

    static float worldHeight;

    static float worldScale;

    public static void draw(Graphics graphics) {
        short currentMapId = GameSrc.gI().mapID;
        // Inactive map: state from a previous map is dropped, and nothing is drawn.
        if (!RemoteMapRuntime.active(currentMapId)) {
            if (revision != null) reset();
            return;
        }
        // A change in either the revision or the directory path forces a full reload.
        String currentRevision = RemoteMapPresentation.revision(currentMapId) + "@" +
                RemoteMapPresentation.directory(currentMapId).getAbsolutePath();
        if (!currentRevision.equals(revision)) {
            reset();
            mapId = currentMapId;
            revision = currentRevision;
            packageRoot = new FileHandle(RemoteMapPresentation.directory(currentMapId));
            worldScale = RemoteMapRuntime.scale(currentMapId);
            JsonValue map = RemoteMapPresentation.map(currentMapId);
            worldWidth = map.get("logical_size").getFloat(0);
            worldHeight = map.get("logical_size").getFloat(1);
        }
        // Once failed, nothing is drawn until the revision key changes and reset clears the flag.
        if (failed) return;
        SpriteBatch batch = graphics.getSpriteBatch();
        // Copies the color, because SpriteBatch.getColor returns the batch's own instance, which
        // paint's setColor calls overwrite.
        Color old = new Color(batch.getColor());
        try {
            if (fx == null) {
                FileHandle root = packageRoot;
                // Missing files return without setting failed, so the check repeats every frame
                // until they appear.
                if (!root.child("manifest.json").exists() || !root.child("effects.json").exists()) return;
                fx = new JsonReader().parse(root.child("effects.json"));
                JsonValue map = new JsonReader().parse(root.child("map.json"));
                sx = worldWidth / map.get("image_size").getFloat(0);
                sy = worldHeight / map.get("image_size").getFloat(1);
                int total = 0;
                JsonValue.JsonIterator s = fx.get("snow").get("layers").iterator();
                while (s.hasNext()) total += s.next().getInt("count");
                loadLedges(root);
                snow = new float[total][6];
                int p = 0;
                s = fx.get("snow").get("layers").iterator();
                while (s.hasNext()) {
                    JsonValue layer = s.next();
                    for (int j = 0; j < layer.getInt("count"); j++) {
                        float[] d = snow[p++];
                        // Start positions are random anywhere in the world; rest time starts at 0,
                        // so every flake begins falling.
                        d[0] = rng.nextFloat() * worldWidth;
                        d[1] = rng.nextFloat() * worldHeight;
                        // Speed is uniform within the layer's range and then scaled by sy. For
                        // example, a range of [20, 40] with a random value of 0.25 gives 25 image
                        // pixels per second. Only the first radius_px value is used.
                        d[2] = layer.get("speed_px_s").getFloat(0) + rng.nextFloat() *
                                (layer.get("speed_px_s").getFloat(1) - layer.get("speed_px_s").getFloat(0));
                        d[2] *= sy;
                        d[3] = layer.get("radius_px").getFloat(0) * sx;
                        d[4] = layer.getFloat("alpha");
                    }
                }
                System.out.println("[Konoha FX] Loaded snow=" + total + ", lights and aurora");
            }
            // Frame time is capped at 0.05 s, so a stalled frame cannot jump flakes or phases far
            // ahead.
            float dt = Math.min(0.05F, Gdx.graphics.getDeltaTime());
            time += dt;
            JsonValue lights = fx.get("lights");
            if (lights != null && lights.getBoolean("enabled", true)) {
                JsonValue.JsonIterator g = lights.get("groups").iterator();
                while (g.hasNext()) {
                    JsonValue light = g.next();
                    // Alpha is min + (max - min) * (0.5 + 0.5 sin(2π·time / period + phase)). With
                    // the defaults at time 0 and phase 0, this gives 0.25 + 0.75 * 0.5 = 0.625.
                    float alpha = lights.getFloat("min_opacity", 0.25F) +
                            (lights.getFloat("max_opacity", 1.0F) - lights.getFloat("min_opacity", 0.25F)) *
                                    (0.5F + 0.5F * (float) Math.sin(time * 6.283185 /
                                            lights.getFloat("period_seconds", 3.0F) +
                                            light.getFloat("phase_radians", 0F)));
                    paint(graphics, image(light.getString("file")), light.getFloat("x") * sx,
                            light.getFloat("y") * sy, light.getFloat("width") * sx, light.getFloat("height") * sy, alpha);
                }
            }
            JsonValue aurora = fx.get("aurora");
            if (aurora != null && aurora.getBoolean("enabled", true)) {
                JsonValue.JsonIterator b = aurora.get("bands").iterator();
                while (b.hasNext()) {
                    JsonValue band = b.next();
                    // x drifts by a sine and y by a cosine of the same angle, tracing an ellipse.
                    // Alpha swings between 0.20 and 0.85 in step with the x drift.
                    float a = time * 6.283185F / band.getFloat("period_seconds", 7.0F) + band.getFloat("phase", 0F);
                    paint(graphics, image(band.getString("file")), (band.getFloat("x") +
                            band.getFloat("drift_x_px", 18.0F) * (float) Math.sin(a)) * sx,
                            (band.getFloat("y") + band.getFloat("drift_y_px", 8.0F) * (float) Math.cos(a)) * sy,
                            band.getFloat("width") * sx, band.getFloat("height") * sy, 0.20F + 0.65F * (0.5F + 0.5F * (float) Math.sin(a)));
                }
            }
            JsonValue meteors = fx.get("meteors");
            if (meteors != null && meteors.getBoolean("enabled", true)) {
                JsonValue.JsonIterator e = meteors.get("emitters").iterator();
                while (e.hasNext()) {
                    JsonValue em = e.next();
                    // Java's % keeps the sign, so before offset_seconds t is negative and the
                    // emitter stays hidden. After that, it shows for lifetime seconds out of every
                    // period.
                    float t = (time - em.getFloat("offset_seconds", 0F)) % em.getFloat("period_seconds", 4.2F);
                    float life = em.getFloat("lifetime_seconds", 0.85F);
                    if (t >= 0 && t < life) {
                        float dx = em.get("direction").getFloat(0), dy = em.get("direction").getFloat(1);
                        float speed = em.getFloat("speed_px_s"), hx = em.get("start").getFloat(0) + dx * speed * t;
                        // Fade is sin(π·t / life): 0 at the start and end of the flight, and 1 at
                        // its midpoint.
                        float hy = em.get("start").getFloat(1) + dy * speed * t, fade = (float) Math.sin(Math.PI * t / life);
                        TextureRegion dot = image("fx/snow_dot.png");
                        // Draws 30 dots trailing behind the head. Radius shrinks to 15% and alpha
                        // falls toward zero along the trail. For example, i = 15 gives u = 0.5, a
                        // radius of 0.575 × head, and alpha fade / 2.
                        for (int i = 0; i < 30; i++) {
                            float u = i / 30F, trail = u * em.getFloat("trail_px"), r = em.getFloat("head_radius_px") * (1 - u * 0.85F);
                            paint(graphics, dot, (hx - dx * trail - r) * sx, (hy - dy * trail - r) * sy,
                                    2 * r * sx, 2 * r * sy, fade * (1 - u));
                        }
                    }
                }
            }
            JsonValue acc = fx.get("snow").get("accumulation");
            // Depth cap converted to world units, like every other snow value here.
            float maxDepth = acc.getFloat("max_depth_px", 4.0F) * sy;
            float hold = acc.getFloat("particle_hold_seconds", 1.8F);
            TextureRegion dot = image("fx/snow_dot.png");
            for (float[] d : snow) {
                // Resting flakes count down, then respawn just above the top at a random x instead
                // of resuming their fall.
                if (d[5] > 0) {
                    d[5] -= dt;
                    if (d[5] <= 0) {
                        d[0] = rng.nextFloat() * worldWidth;
                        d[1] = -12;
                    }
                } else {
                    // Bottom edge before this frame's move, needed to detect a surface crossed
                    // from above.
                    float oldBottom = d[1] + d[3];
                    // Sideways sway runs between 5 and 11 units per second, phased by the flake's
                    // speed, and wraps around the world width.
                    d[0] = (d[0] + (8 + 3 * (float) Math.sin(time + d[2])) * dt) % worldWidth;
                    d[1] += d[2] * dt;
                    float best = Float.MAX_VALUE;
                    float[] bestL = null;
                    for (float[] l : ledges) {
                        if (d[0] < l[0] || d[0] >= l[2]) continue;
                        // Surface height is interpolated at the flake's x, then raised by the snow
                        // already piled on that segment.
                        float supportY = l[1] + (l[3] - l[1]) * (d[0] - l[0]) / (l[2] - l[0]) - l[4];
                        // Lands only if the bottom moved from above the surface to at or below it
                        // this frame. When several segments qualify, the topmost, with the
                        // smallest y, wins.
                        if (oldBottom <= supportY && d[1] + d[3] >= supportY && supportY < best) {
                            best = supportY;
                            bestL = l;
                        }
                    }
                    if (bestL != null) {
                        d[1] = best - d[3];
                        d[5] = hold;
                        // Each landing adds 0.35 × radius of depth, up to the cap; a flake of
                        // radius 2 adds 0.7.
                        bestL[4] = Math.min(maxDepth, bestL[4] + d[3] * 0.35F);
                    }
                    // Flakes that pass 20 units below the world respawn at the top.
                    if (d[1] > worldHeight + 20) {
                        d[0] = rng.nextFloat() * worldWidth;
                        d[1] = -12;
                    }
                }
                // Flake values are already in world units, so they are drawn without sx or sy,
                // centered by subtracting the radius.
                paint(graphics, dot, d[0] - d[3], d[1] - d[3], 2 * d[3], 2 * d[3], d[4]);
            }
            RemoteMapObjects.draw(graphics, fx, time);
        } catch (RuntimeException exception) {
            failed = true;
            System.err.println("[Konoha FX] Disabled: " + exception);
        } finally {
            batch.setColor(old);
        }
    }

}
