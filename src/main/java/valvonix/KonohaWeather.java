/*
 * Animates lights, aurora bands, meteors and falling snow over map 86; KonohaLayerPreview.draw
 * calls it after the scenery tiles. On the first call it reads effects.json and map.json from the
 * preview folder, works out image-to-logical scales, seeds the flakes, and cuts the collision
 * surfaces into short ledges. Later calls advance a shared clock and redraw each effect. Flakes
 * move in 2504×760 logical space, rest on the highest ledge they cross, deepen that ledge's snow,
 * then respawn at the top. A runtime error turns the effects off for good, and the batch colour is
 * restored on every call.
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

public final class KonohaWeather {
    /**
     * A non-null fx marks the effects as loaded. sx and sy convert image pixels to logical units,
     * and time counts seconds of capped frame steps.
     */
    static JsonValue fx;
    static float time, sx, sy;
    static boolean failed;
    /**
     * Caches one flipped region per relative path, so each FX texture is created only once.
     */
    static Map<String, TextureRegion> images = new HashMap<>();
    // Each ledge: {x1, y1, x2, y2, accumulated snow depth}
    static final List<float[]> ledges = new ArrayList<>();
    static TextureRegion capPixel;

    /**
     * Splits a segment into pieces no wider than 6 so each piece builds its own snow depth; for
     * example, 0..20 gives ceil(20/6) = 4 pieces 5 wide. An empty or reversed span adds nothing.
     */
    static void addLedge(float x1, float y1, float x2, float y2) {
        if (x2 <= x1) {
            return;
        }
        int parts = Math.max(1, (int) Math.ceil((x2 - x1) / 6f));
        for (int i = 0; i < parts; i++) {
            ledges.add(new float[]{x1 + (x2 - x1) * i / parts, y1 + (y2 - y1) * i / parts, x1 + (x2 - x1) * (i + 1) / parts, y1 + (y2 - y1) * (i + 1) / parts, 0});
        }
    }

    /**
     * Reads the collision file again without scaling, so the ledges share the 2504×760 logical
     * space of the flakes. It uses the same override property as KonohaLayerPreview.
     */
    static void loadLedges(FileHandle folder) {
        String path = System.getProperty("privirio.konoha.collision", "");
        JsonValue map = new JsonReader().parse(path.isEmpty() ? folder.child("collision.json") : Gdx.files.absolute(path));
        for (JsonValue surface : map.get("surfaces")) {
            JsonValue points = surface.get("points");
            if (points == null) {
                addLedge(surface.getFloat("x1"), surface.getFloat("y"), surface.getFloat("x2"), surface.getFloat("y"));
                continue;
            }
            // Each pair of consecutive curve points becomes one ledge.
            for (int i = 1; i < points.size; i++) {
                addLedge(points.get(i - 1).getFloat(0), points.get(i - 1).getFloat(1), points.get(i).getFloat(0), points.get(i).getFloat(1));
            }
        }
        JsonValue ground = map.get("ground_polygon");
        for (int i = 1; i < ground.size; i++) {
            // Only ground edges whose x increases become ledges; edges that run leftward or
            // straight up and down are skipped.
            if (ground.get(i).getFloat(0) > ground.get(i - 1).getFloat(0)) {
                addLedge(ground.get(i - 1).getFloat(0), ground.get(i - 1).getFloat(1), ground.get(i).getFloat(0), ground.get(i).getFloat(1));
            }
        }
    }

    static TextureRegion cap() {
        if (capPixel == null) {
            // A 1×1 opaque white texture built on first use; the pixmap can be disposed once the
            // texture holds its data.
            Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixel.setColor(1, 1, 1, 1);
            pixel.fill();
            Texture texture = new Texture(pixel);
            pixel.dispose();
            capPixel = new TextureRegion(texture);
        }
        return capPixel;
    }

    /**
     * A fixed seed makes the flake layout the same on every run.
     */
    static Random rng = new Random(20261031L);

    static TextureRegion image(String relative) {
        // Only flat names under fx/ are accepted before the folder is read.
        if (!relative.matches("fx/[A-Za-z0-9_]+\\.png")) {
            throw new IllegalArgumentException("Unsafe FX");
        }
        TextureRegion region = images.get(relative);
        if (region == null) {
            FileHandle folder = Gdx.files.absolute(System.getProperty("privirio.konoha.preview"));
            Texture texture = new Texture(folder.child(relative));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            region = new TextureRegion(texture);
            region.flip(false, true);
            images.put(relative, region);
        }
        return region;
    }

    /**
     * Applies the same 0.8 scale, camera offset and zoom as the scenery. The alpha is set as the
     * batch colour, which draw restores in its finally block.
     */
    static void paint(Graphics graphics, TextureRegion region, float x, float y, float width, float height, float alpha) {
        SpriteBatch batch = graphics.getSpriteBatch();
        float zoom = DataCenter.gI().zoomLevel;
        batch.setColor(1, 1, 1, alpha);
        batch.draw(region, (x * 0.8f + graphics.translateX) * zoom,
                (y * 0.8f + graphics.translateY) * zoom, width * 0.8f * zoom,
                height * 0.8f * zoom);
    }

    // Each flake: {x, y, fall speed, radius, alpha, remaining hold time on a ledge}
    static float[][] snow;

    public static void draw(Graphics graphics) {
        if (!KonohaLayerPreview.enabled() || failed) {
            return;
        }
        SpriteBatch batch = graphics.getSpriteBatch();
        Color previousColor = new Color(batch.getColor());
        try {
            if (fx == null) {
                FileHandle folder = Gdx.files.absolute(System.getProperty("privirio.konoha.preview"));
                // Returning here leaves fx null, so the file check runs again every frame.
                if (!folder.child("effects.json").exists()) {
                    return;
                }
                fx = new JsonReader().parse(folder.child("effects.json"));
                JsonValue map = new JsonReader().parse(folder.child("map.json"));
                // Unlike the scenery loader, this code requires image_size; if it is missing, the
                // resulting exception turns the effects off.
                sx = 2504f / map.get("image_size").getFloat(0);
                sy = 760f / map.get("image_size").getFloat(1);
                int total = 0;
                for (JsonValue layer : fx.get("snow").get("layers")) {
                    total += layer.getInt("count");
                }
                loadLedges(folder);
                snow = new float[total][6];
                int index = 0;
                for (JsonValue layer : fx.get("snow").get("layers")) {
                    for (int i = 0; i < layer.getInt("count"); i++) {
                        float[] flake = snow[index++];
                        // Flakes start spread across the whole map so the screen is full at once.
                        // Fall speed is uniform between the two speed_px_s bounds, scaled by sy,
                        // and hold time starts at 0, meaning falling.
                        flake[0] = rng.nextFloat() * 2504f;
                        flake[1] = rng.nextFloat() * 760f;
                        flake[2] = (layer.get("speed_px_s").getFloat(0) + rng.nextFloat() *
                                (layer.get("speed_px_s").getFloat(1) - layer.get("speed_px_s").getFloat(0))) * sy;
                        flake[3] = layer.get("radius_px").getFloat(0) * sx;
                        flake[4] = layer.getFloat("alpha");
                    }
                }
                System.out.println("[Konoha FX] Loaded snow=" + total + ", lights and aurora");
            }
            // Capping the step at 0.05 s keeps a long frame pause from moving flakes and clocks in
            // one large jump.
            float step = Math.min(0.05f, Gdx.graphics.getDeltaTime());
            time += step;
            JsonValue lights = fx.get("lights");
            if (lights != null && lights.getBoolean("enabled", true)) {
                for (JsonValue light : lights.get("groups")) {
                    // wave runs from 0 to 1, so alpha runs from min to max opacity; with the
                    // defaults, wave 0.5 gives 0.25 + 0.75 × 0.5 = 0.625.
                    float wave = 0.5f + 0.5f * (float) Math.sin(time * 6.283185
                            / lights.getFloat("period_seconds", 3f) + light.getFloat("phase_radians", 0f));
                    float alpha = lights.getFloat("min_opacity", 0.25f) + (lights.getFloat("max_opacity", 1f)
                            - lights.getFloat("min_opacity", 0.25f)) * wave;
                    paint(graphics, image(light.getString("file")), light.getFloat("x") * sx, light.getFloat("y") * sy,
                            light.getFloat("width") * sx, light.getFloat("height") * sy, alpha);
                }
            }
            JsonValue aurora = fx.get("aurora");
            if (aurora != null && aurora.getBoolean("enabled", true)) {
                for (JsonValue band : aurora.get("bands")) {
                    // Sine and cosine drift move each band around an ellipse, while its alpha
                    // swings between 0.20 and 0.85.
                    float phase = time * 6.283185f / band.getFloat("period_seconds", 7f) + band.getFloat("phase", 0f);
                    float x = band.getFloat("x") + band.getFloat("drift_x_px", 18f) * (float) Math.sin(phase);
                    float y = band.getFloat("y") + band.getFloat("drift_y_px", 8f) * (float) Math.cos(phase);
                    paint(graphics, image(band.getString("file")), x * sx, y * sy, band.getFloat("width") * sx, band.getFloat("height") * sy, 0.20f + 0.65f * (0.5f + 0.5f * (float) Math.sin(phase)));
                }
            }
            JsonValue meteors = fx.get("meteors");
            if (meteors != null && meteors.getBoolean("enabled", true)) {
                for (JsonValue emitter : meteors.get("emitters")) {
                    // Java's % keeps the sign of the dividend, so before the offset has passed,
                    // local is negative and nothing is drawn; for example, offset 2 and time 1
                    // give -1.
                    float local = (time - emitter.getFloat("offset_seconds", 0f)) % emitter.getFloat("period_seconds", 4.2f);
                    float life = emitter.getFloat("lifetime_seconds", 0.85f);
                    if (local >= 0 && local < life) {
                        float dx = emitter.get("direction").getFloat(0), dy = emitter.get("direction").getFloat(1);
                        float speed = emitter.getFloat("speed_px_s");
                        float x = emitter.get("start").getFloat(0) + dx * speed * local;
                        float y = emitter.get("start").getFloat(1) + dy * speed * local;
                        // fade rises from 0 to 1 and back to 0 over the meteor's lifetime.
                        float fade = (float) Math.sin(Math.PI * local / life);
                        TextureRegion dot = image("fx/snow_dot.png");
                        // Draws 30 dots behind the head along the reversed direction; radius
                        // shrinks to 15% and alpha fades linearly toward the tail.
                        for (int trailIndex = 0; trailIndex < 30; trailIndex++) {
                            float offset = trailIndex / 30f;
                            float distance = offset * emitter.getFloat("trail_px");
                            float radius = emitter.getFloat("head_radius_px") * (1 - offset * 0.85f);
                            paint(graphics, dot, (x - dx * distance - radius) * sx, (y - dy * distance - radius) * sy, 2 * radius * sx, 2 * radius * sy, fade * (1 - offset));
                        }
                    }
                }
            }
            JsonValue accumulation = fx.get("snow").get("accumulation");
            // Depth is in logical units, so the image-pixel limit is multiplied by sy.
            float maxDepth = accumulation.getFloat("max_depth_px", 4f) * sy;
            float hold = accumulation.getFloat("particle_hold_seconds", 1.8f);
            TextureRegion dot = image("fx/snow_dot.png");
            for (float[] flake : snow) {
                // A resting flake counts down its hold time and then respawns at a random x just
                // above the top edge.
                if (flake[5] > 0) {
                    flake[5] -= step;
                    if (flake[5] <= 0) {
                        flake[0] = rng.nextFloat() * 2504f;
                        flake[1] = -12f;
                    }
                } else {
                    // The bottom edge is taken before the move, so the ledge test checks whether
                    // the flake crossed the surface during this step.
                    float bottom = flake[1] + flake[3];
                    // Horizontal drift varies between 5 and 11 px/s, uses the fall speed as a
                    // per-flake phase, and wraps at 2504.
                    flake[0] = (flake[0] + (8f + 3f * (float) Math.sin(time + flake[2])) * step) % 2504f;
                    flake[1] += flake[2] * step;
                    float ledgeY = Float.MAX_VALUE;
                    float[] hit = null;
                    for (float[] ledge : ledges) {
                        if (flake[0] >= ledge[0] && flake[0] < ledge[2]) {
                            // Interpolates the ledge height at the flake's x and raises it by the
                            // snow already there. candidate < ledgeY keeps the highest surface
                            // crossed.
                            float candidate = ledge[1] + (ledge[3] - ledge[1]) * (flake[0] - ledge[0]) /
                                    (ledge[2] - ledge[0]) - ledge[4];
                            if (bottom <= candidate && flake[1] + flake[3] >= candidate && candidate < ledgeY) {
                                ledgeY = candidate;
                                hit = ledge;
                            }
                        }
                    }
                    if (hit != null) {
                        // Seats the flake on the surface and adds 35% of its radius to the ledge
                        // depth, up to maxDepth; for example, radius 2 adds 0.7.
                        flake[1] = ledgeY - flake[3];
                        flake[5] = hold;
                        hit[4] = Math.min(maxDepth, hit[4] + flake[3] * 0.35f);
                    }
                    // A flake that falls below the 760-high map without landing respawns at the
                    // top.
                    if (flake[1] > 780f) {
                        flake[0] = rng.nextFloat() * 2504f;
                        flake[1] = -12f;
                    }
                }
                // Flake x,y is the centre, so the dot is drawn from centre minus radius with a
                // size of twice the radius.
                paint(graphics, dot, flake[0] - flake[3], flake[1] - flake[3], 2 * flake[3], 2 * flake[3], flake[4]);
            }
        } catch (RuntimeException error) {
            failed = true;
            System.err.println("[Konoha FX] Disabled: " + error);
        } finally {
            // Restores the batch colour so the alpha set by paint does not tint anything drawn
            // later.
            batch.setColor(previousColor);
        }
    }
}
