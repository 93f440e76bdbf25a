/*
 * Draws a lava-and-steam ground effect for the current map from a visual package on disk. Each
 * frame, draw(Graphics) checks GroundMapPolicy and calls prepare, which reloads the package only
 * when the map epoch, revision or directory changes. It then advances the model, paints scrolling
 * glow strips cut from the mask textures, and renders burst sprites. While collecting is set,
 * burst sprites are queued into fixed static arrays together with their blend destination, and
 * flushCommands replays them in order. All state is static, and reset disposes every loaded
 * texture.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GroundMapEffects {

    /**
     * Revision of the loaded package. A null value means nothing is loaded, which is how
     * draw(Graphics) decides whether a reset is needed.
     */
    private static String revision;
    private static int epoch = -1;
    private static File loadedRoot;
    private static GroundLavaModel model;
    private static final Color savedColor = new Color();
    /**
     * Queue of up to 4096 deferred sprites. Slots 0 to 8 of each row hold unscaled x, y, half
     * width, half height, rotation and the r, g, b, a colour.
     */
    private static final float[][] commands = new float[4096][10];
    private static final TextureRegion[] commandImages = new TextureRegion[4096];
    /**
     * Destination blend factor in force when each command was queued. It is replayed with source
     * factor 770.
     */
    private static final int[] commandBlends = new int[4096];
    private static int commandCount;
    private static boolean collecting;

    /**
     * Atlas slices keyed by texture role. image() prefers them over standalone textures.
     */
    private static final Map<String, TextureRegion> spriteRegions = new HashMap<String, TextureRegion>();

    /**
     * Disposes each texture in images exactly once. Atlas slices reuse the atlas texture already
     * held in images, so they are only cleared. epoch and loadedRoot are left as they are.
     */
    private static void reset() {
        for (TextureRegion region : images.values()) {
            region.getTexture().dispose();
        }
        images.clear();
        spriteRegions.clear();
        model = null;
        revision = null;
    }

    private static final Map<String, TextureRegion> images = new HashMap<String, TextureRegion>();
    /**
     * Reused for every mask strip, so no region is allocated per row.
     */
    private static final TextureRegion strip = new TextureRegion();

    /**
     * Accepts only names of the form fx/name.png that also appear in the manifest. Results are
     * cached per path, so a file shared by several roles or masks loads once.
     */
    private static TextureRegion load(FileHandle root, String path, Set<String> allowed) {
        if (!path.matches("fx/[A-Za-z0-9_]+\\.png") || !allowed.contains(path)) {
            throw new IllegalArgumentException("Unlisted lava texture");
        }
        TextureRegion region = images.get(path);
        if (region != null) {
            return region;
        }
        // Prefers a texture that RemoteMapPresentation already holds for this root and path, and
        // otherwise reads the file from disk.
        Texture retained = RemoteMapPresentation.takeTexture(root.file(), path);
        Texture texture = retained != null ? retained : new Texture(root.child(path));
        // Textures over 2048 pixels on either side are disposed before rejection, so nothing
        // leaks.
        if (texture.getWidth() > 2048 || texture.getHeight() > 2048) {
            texture.dispose();
            throw new IllegalArgumentException("Lava texture budget");
        }
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        region = new TextureRegion(texture);
        region.flip(false, true);
        images.put(path, region);
        return region;
    }

    /**
     * Returns early while epoch, revision and directory all match what was loaded. If the
     * directory or its manifest.json is missing, it also returns and leaves any previous package
     * in place.
     */
    private static void prepare() {
        short mapId = GameSrc.gI().mapID;
        String current = RemoteMapPresentation.revision(mapId);
        File currentRoot = RemoteMapPresentation.directory(mapId);
        if (DataCenter.mapEpoch == epoch && Objects.equals(current, revision) && Objects.equals(currentRoot, loadedRoot)) {
            return;
        }
        if (currentRoot == null || !new File(currentRoot, "manifest.json").isFile()) {
            return;
        }
        // The new revision, epoch and root are recorded before parsing, so a failing package is
        // not parsed again every frame.
        reset();
        revision = current;
        epoch = DataCenter.mapEpoch;
        loadedRoot = currentRoot;
        try {
            FileHandle root = new FileHandle(RemoteMapPresentation.directory(mapId));
            JsonValue effects = new JsonReader().parse(root.child("effects.json")).get("hangRongLava");
            // Only schemaVersion 2 with enabled true is used. In any other case model stays null
            // and nothing is drawn until the package changes.
            if (effects == null || effects.getInt("schemaVersion", 0) != 2 || !effects.getBoolean("enabled", false)) {
                return;
            }
            // The model is built first but only published at the end, so a package that fails a
            // later check never renders partially.
            GroundLavaModel loaded = new GroundLavaModel(effects);
            Set<String> allowed = new HashSet<String>();
            JsonValue manifest = new JsonReader().parse(root.child("manifest.json"));
            for (JsonValue file : manifest.get("files")) {
                allowed.add(file.getString("path"));
            }
            // All four role textures must load even when an atlas supplies the slices.
            for (String key : new String[]{"steam", "glow", "clump", "deposit"}) {
                load(root, effects.get("textures").getString(key), allowed);
            }
            JsonValue masks = effects.get("masks");
            // A missing masks array, or one with more than 8 entries, fails the whole package.
            if (masks == null || masks.size > 8) {
                throw new IllegalArgumentException("Lava masks");
            }
            for (JsonValue value : masks) {
                TextureRegion region = load(root, value.getString("file"), allowed);
                // Each mask's real pixel size must equal its declared width and height.
                if (region.getRegionWidth() != value.getInt("width")
                        || region.getRegionHeight() != value.getInt("height")) {
                    throw new IllegalArgumentException("Mask dimensions");
                }
            }
            JsonValue atlas = effects.get("atlas");
            if (atlas != null) {
                TextureRegion shared = load(root, atlas.getString("file"), allowed);
                for (String key : new String[]{"steam", "glow", "clump", "deposit"}) {
                    JsonValue region = atlas.get("regions").get(key);
                    int x = region.getInt("x");
                    int y = region.getInt("y");
                    int width = region.getInt("width");
                    int height = region.getInt("height");
                    // Example: in a 512-wide atlas, x=400 with width=120 gives 520 > 512 and is
                    // rejected.
                    if (x < 0 || y < 0 || width < 1 || height < 1
                            || x + width > shared.getTexture().getWidth()
                            || y + height > shared.getTexture().getHeight()) {
                        throw new IllegalArgumentException("Atlas bounds");
                    }
                    // Slices share the atlas texture and are kept out of images, so reset disposes
                    // that texture only once.
                    TextureRegion slice = new TextureRegion(shared.getTexture(), x, y, width, height);
                    slice.flip(false, true);
                    spriteRegions.put(key, slice);
                }
            }
            model = loaded;
        } catch (RuntimeException ex) {
            reset();
            revision = current;
            System.err.println("[Hang Rong FX] Invalid visual package; effects disabled");
        }
    }

    /**
     * Requires a loaded model. It falls back to the standalone texture that the config names for
     * the key.
     */
    private static TextureRegion image(String key) {
        TextureRegion shared = spriteRegions.get(key);
        return shared != null ? shared : images.get(model.config.get("textures").getString(key));
    }

    /**
     * Takes model-space coordinates and multiplies them by worldScale. It culls using a square of
     * side 2·max(halfW, halfH) in screen pixels, and only clamps alpha to 1 at the final draw.
     */
    private static void draw(SpriteBatch b, Graphics g, TextureRegion region, float x, float y,
                             float halfW, float halfH, float radians, float red, float green, float blue, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        float scale = model.config.getFloat("worldScale", 1f);
        x *= scale;
        y *= scale;
        halfW *= scale;
        halfH *= scale;
        float zoom = DataCenter.gI().zoomLevel;
        float radius = Math.max(halfW, halfH);
        if (!GroundEffectView.visible((x - radius + g.translateX) * zoom, (y - radius + g.translateY) * zoom,
                radius * 2f * zoom, radius * 2f * zoom)) {
            return;
        }
        // Queued values are divided back by scale because replay passes through this method again
        // and scales once more. Commands past 4096 are dropped.
        if (collecting) {
            if (commandCount >= commands.length) {
                return;
            }
            float[] command = commands[commandCount];
            command[0] = x / scale;
            command[1] = y / scale;
            command[2] = halfW / scale;
            command[3] = halfH / scale;
            command[4] = radians;
            command[5] = red;
            command[6] = green;
            command[7] = blue;
            command[8] = alpha;
            commandImages[commandCount] = region;
            commandBlends[commandCount++] = b.getBlendDstFunc();
            return;
        }
        b.setColor(red, green, blue, Math.min(1f, alpha));
        // The origin is set to the half extents so rotation pivots on the sprite centre. The
        // position includes the camera translation before zoom is applied.
        b.draw(region,
                (x - halfW + g.translateX) * zoom,
                (y - halfH + g.translateY) * zoom,
                halfW * zoom,
                halfH * zoom,
                halfW * 2f * zoom,
                halfH * 2f * zoom,
                1f,
                1f,
                radians);
    }

    /**
     * collecting is cleared first so the replayed draw calls render instead of queuing again. Each
     * image reference is released once it is drawn.
     */
    private static void flushCommands(SpriteBatch b, Graphics g) {
        collecting = false;
        for (int i = 0; i < commandCount; i++) {
            b.setBlendFunction(GL20.GL_SRC_ALPHA, commandBlends[i]);
            float[] command = commands[i];
            draw(b, g, commandImages[i], command[0], command[1], command[2], command[3],
                    command[4], command[5], command[6], command[7], command[8]);
            commandImages[i] = null;
        }
        commandCount = 0;
    }

    /**
     * Public frame entry point. When the policy is inactive, the package is released once, because
     * revision is non-null only while something is loaded.
     */
    public static void draw(Graphics g) {
        if (!GroundMapPolicy.active()) {
            if (revision != null) {
                reset();
            }
            return;
        }
        // Sends sprites that are already batched before prepare can dispose textures or the blend
        // state changes.
        g.getSpriteBatch().flush();
        prepare();
        if (model == null) {
            return;
        }
        model.update(Gdx.graphics.getDeltaTime());
        SpriteBatch b = g.getSpriteBatch();
        // Colour and blend factors are saved here and restored in the finally block, even if
        // drawing throws.
        Color saved = savedColor.set(b.getColor());
        GroundEffectView.update(b);
        commandCount = 0;
        int srcB = b.getBlendSrcFunc();
        int dstB = b.getBlendDstFunc();
        try {
            b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            // Mask offsets use camera zoom times worldScale, while the camera translation uses
            // camera zoom alone.
            float zoom = DataCenter.gI().zoomLevel * model.config.getFloat("worldScale", 1f);
            float t = model.time;
            float cameraZoom = DataCenter.gI().zoomLevel;
            for (JsonValue row : model.config.get("masks")) {
                TextureRegion mask = images.get(row.getString("file"));
                int h = mask.getRegionHeight();
                int width = mask.getRegionWidth();
                float flowSpeed = model.config.getFloat("flowSpeed");
                float period = model.config.getFloat("flowPeriod");
                float band = model.config.getFloat("flowBand");
                float x = row.getFloat("x") * zoom + g.translateX * cameraZoom;
                float y = row.getFloat("y") * zoom + g.translateY * cameraZoom;
                if (!GroundEffectView.visible(x, y, width * zoom, h * zoom)) {
                    continue;
                }
                // CaveRenderBounds limits the rows walked to those lying between the view's top
                // and bottom.
                int top = CaveRenderBounds.firstStrip(GroundEffectView.top(), y, zoom, h);
                int bottom = CaveRenderBounds.endStrip(GroundEffectView.bottom(), y, zoom, h);
                for (int yy = top; yy < bottom; yy += 4) {
                    // Positive modulo keeps wave within [0, period). Example: flowSpeed 20, period
                    // 100, t=3, yy=40 gives (40−60)%100 = −20, then +100 = 80, so with band 30 the
                    // row is dark; yy=72 gives wave 12 and alpha sin(0.4π)·0.65 ≈ 0.62.
                    float wave = (((yy - t * flowSpeed) % period) + period) % period;
                    float alpha = wave < band ? (float) Math.sin(Math.PI * wave / band) * 0.65f : 0f;
                    if (alpha <= 0f) {
                        continue;
                    }
                    // The last strip can be shorter than 4 rows. For example, h=30 and yy=28 give
                    // a slice of 2.
                    int slice = Math.min(4, h - yy);
                    strip.setTexture(mask.getTexture());
                    strip.setRegion(0, yy, width, slice);
                    // setRegion recomputes unflipped texture coordinates, so the flip has to be
                    // applied again on every row.
                    strip.flip(false, true);
                    b.setColor(1f, 1f, 1f, alpha);
                    b.draw(strip, x, y + yy * zoom, width * zoom, slice * zoom);
                }
            }
            // From here on, burst sprites are queued and drawn only by flushCommands.
            collecting = true;
            for (GroundLavaModel.Burst burst : model.bursts) {
                float age = t - burst.start;
                if (!burst.lava) {
                    b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    // Steam draws 22 puffs staggered by 0.022 s, each living 1.05 s. Example: age
                    // 0.5 and i=10 give puffAge 0.28, size 11.56 and alpha 0.24·(1−0.267) ≈ 0.176.
                    for (int i = 0; i < 22; i++) {
                        float puffAge = age - i * 0.022f;
                        if (puffAge < 0f || puffAge > 1.05f) {
                            continue;
                        }
                        float wave = (float) Math.sin(burst.seed + i * 2.3 + puffAge * 5f) * puffAge * 22f;
                        float x = burst.x + wave + burst.drift * puffAge;
                        float y = burst.y - puffAge * burst.speed;
                        float size = 4f + puffAge * 27f;
                        draw(b, g, image("steam"), x, y, size * 0.7f, size, 0f,
                                225f / 255f, 207f / 255f, 190f / 255f, 0.24f * (1f - puffAge / 1.05f));
                    }
                    continue;
                }
                b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                // The burst flash fades linearly over 0.75 s. At age 0.3 its alpha is 0.6·0.65 =
                // 0.39.
                draw(b, g, image("glow"), burst.x, burst.y, 65f, 65f, 0f,
                        1f, 100f / 255f, 10f / 255f,
                        Math.max(0f, 1f - age / 0.75f) * 0.65f);
                for (GroundLavaModel.Drop drop : burst.drops) {
                    float local = age - drop.delay;
                    if (local < 0f) {
                        continue;
                    }
                    // Each drop has two phases. While sinceLanding is negative it is airborne; after
                    // that it is a deposit until depositLife has passed, and then it is not drawn.
                    float flight = model.flight(drop);
                    float sinceLanding = local - flight;
                    if (sinceLanding < 0f) {
                        float x = burst.x + drop.vx * local;
                        float y = model.y(burst, drop, local);
                        float radius = drop.r * (1f - local * 0.16f);
                        b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                        draw(b, g, image("glow"), x, y, radius * 2f, radius * 2f, 0f,
                                1f, 0.29f, 0f, 0.55f);
                        draw(b, g, image("clump"), x, y, radius * 1.6f, radius * 1.6f,
                                (drop.spin * local + drop.phase) * 57.29578f,
                                1f, 1f, 1f, 1f);
                    } else if (sinceLanding < model.depositLife) {
                        // cool rises from 0 to 1 over coolSeconds and shifts the deposit colour
                        // from (241,77,12) to (50,31,29) out of 255. settle widens the deposit to
                        // 1.7× over 0.16 s, and alpha fades over the last 1.2 s.
                        float cool = Math.min(1f, sinceLanding / model.coolSeconds);
                        float settle = Math.min(1f, sinceLanding / 0.16f);
                        float alpha = Math.min(1f, (model.depositLife - sinceLanding) / 1.2f);
                        float x = burst.x + drop.vx * flight;
                        float rx = drop.r * (1f + settle * 0.7f);
                        float ry = rx * 0.43f;
                        b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                        draw(b, g, image("glow"), x, burst.y, rx + 8f, ry + 8f, 0f,
                                1f, 0.26f, 0f, alpha * (1f - cool) * 0.5f);
                        b.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                        draw(b, g, image("deposit"), x, burst.y, rx * 1.6f, ry * 1.6f, 0f,
                                (241f - 191f * cool) / 255f,
                                (77f - 46f * cool) / 255f,
                                (12f + 17f * cool) / 255f, alpha);
                        draw(b, g, image("glow"), x - rx * 0.1f, burst.y - ry * 0.15f, rx * 0.52f, ry * 0.48f, 0f,
                                1f, 0.7f, 0.22f, alpha * (1f - cool));
                        // For the first 0.28 s after landing, four sparks fan out on a parabola.
                        // At sinceLanding 0.2 their x offsets are −12, −4, 4 and 12, and their y offset
                        // is −14.4 + 10.8 = −3.6.
                        if (sinceLanding < 0.28f) {
                            for (int i = 0; i < 4; i++) {
                                draw(b, g, image("glow"),
                                        x + (i - 1.5f) * 40f * sinceLanding,
                                        burst.y - 72f * sinceLanding + 270f * sinceLanding * sinceLanding,
                                        1.8f, 1.4f, 0f,
                                        1f, 0.6f, 0.15f, alpha * (1f - sinceLanding / 0.28f));
                            }
                        }
                    }
                }
            }
            // Replays the queue in order, each sprite with the blend it was queued under.
            flushCommands(b, g);
        } finally {
            // Always leaves the queue empty and collecting off, so a failed frame never leaves the
            // next frame queuing.
            collecting = false;
            commandCount = 0;
            b.setBlendFunction(srcB, dstB);
            b.setColor(saved);
        }
    }

    private GroundMapEffects() {
    }
}
