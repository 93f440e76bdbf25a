/*
 * Replaces the scenery, collision and NPC placement of map 86 with data read from a folder named
 * by the privirio.konoha.preview system property, shrinking the 2504×760 logical layout by 0.8 to
 * 2003×608. mapReader parses the collision JSON, rewrites its sizes and points in place to scaled
 * values, and encodes them into a binary Reader. positionNpc uses the NPC list that mapReader
 * kept. draw loads the tiles from map.json on its first call, draws them every frame using
 * per-layer offsets from the parsed collision data, then calls KonohaWeather. All state is static,
 * so the order of calls decides what draw and positionNpc can see.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class KonohaLayerPreview {
    /**
     * Parallel lists filled together: index i in textures, tiles and tileLayers all describe the
     * same tile.
     */
    private static final List<Texture> textures = new ArrayList<>();
    private static final List<JsonValue> tiles = new ArrayList<>();
    private static final List<String> tileLayers = new ArrayList<>();
    /**
     * collision is only set by mapReader and holds the already-scaled JSON; npcData keeps its
     * unscaled coordinates until positionNpc uses them.
     */
    private static JsonValue collision, npcData;
    /**
     * 2504 × 0.8 = 2003.2 and 760 × 0.8 = 608, which gives the 2003×608 size that mapReader
     * writes.
     */
    private static final float MAP_SCALE = 0.80f;
    /**
     * ready is set only after every visible tile has loaded; once failed is set, it is never
     * cleared here, so draw stays off for the rest of the run.
     */
    private static boolean ready, failed;

    public static boolean enabled() {
        // A missing property defaults to "", so the preview is off unless the property is set and
        // the current map is 86.
        return GameSrc.gI().mapID == 86 && !System.getProperty("privirio.konoha.preview", "").isEmpty();
    }

    /**
     * Returns null when disabled. Each call parses the file again, so the in-place scaling below
     * never compounds across calls.
     */
    public static Reader mapReader() throws IOException {
        if (!enabled()) {
            return null;
        }
        FileHandle root = Gdx.files.absolute(System.getProperty("privirio.konoha.preview"));
        String path = System.getProperty("privirio.konoha.collision", "");
        collision = new JsonReader().parse(path.isEmpty() ? root.child("collision.json") : Gdx.files.absolute(path));
        // The dimensions are checked before scaling, so the file must describe the unscaled
        // 2504×760 layout.
        if (collision.getInt("map_id") != 86 || collision.getInt("width") != 2504 || collision.getInt("height") != 760) {
            throw new IllegalArgumentException("Wrong collision map dimensions");
        }
        // NPCs embedded in the collision file take precedence; npc_truong_konoha.json in the same
        // folder is used only when that key is absent.
        npcData = collision.get("npcs");
        if (npcData == null) {
            npcData = new JsonReader().parse(root.child("npc_truong_konoha.json")).get("npcs");
        }
        collision.get("width").set(2003L, null);
        collision.get("height").set(608L, null);
        for (JsonValue point : collision.get("ground_polygon")) {
            // getInt truncates before scaling, e.g. 1001 → 800.8 → 801.
            point.get(0).set(Math.round(point.getInt(0) * MAP_SCALE), null);
            point.get(1).set(Math.round(point.getInt(1) * MAP_SCALE), null);
        }
        for (JsonValue surface : collision.get("surfaces")) {
            for (String field : new String[]{"x1", "x2", "y"}) {
                surface.get(field).set(Math.round(surface.getInt(field) * MAP_SCALE), null);
            }
        }
        for (JsonValue surface : collision.get("surfaces")) {
            JsonValue points = surface.get("points");
            if (points != null) {
                for (JsonValue point : points) {
                    // Curve points are read as floats, so fractional source values are scaled
                    // before rounding, e.g. 12.5 → 10.
                    point.get(0).set(Math.round(point.getFloat(0) * MAP_SCALE), null);
                    point.get(1).set(Math.round(point.getFloat(1) * MAP_SCALE), null);
                }
            }
        }
        return encodeCollision(collision);
    }

    /**
     * Writes big-endian shorts in this order: two zero shorts, width, height, a byte of 1, the
     * ground polygon, the platform count, then one record per platform (a true flag, a point
     * count, then x,y pairs).
     */
    static Reader encodeCollision(JsonValue source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(source.getInt("width"));
        out.writeShort(source.getInt("height"));
        out.writeByte(1);
        JsonValue ground = source.get("ground_polygon");
        // The upper limit of 254 keeps the written count, size + 1, within one byte.
        if (ground.size < 3 || ground.size > 254) {
            throw new IllegalArgumentException("Invalid ground polygon");
        }
        // Closed polygon: the first point is written again at the end.
        out.writeByte(ground.size + 1);
        for (JsonValue point : ground) {
            out.writeShort(point.getInt(0));
            out.writeShort(point.getInt(1));
        }
        out.writeShort(ground.get(0).getInt(0));
        out.writeShort(ground.get(0).getInt(1));
        JsonValue surfaces = source.get("surfaces");
        int platformCount = 0;
        // A surface with no one_way flag counts as one-way. This count must match the records
        // written below, where solid surfaces are skipped.
        for (JsonValue surface : surfaces) {
            platformCount += surface.getBoolean("one_way", true) ? 1 : 0;
        }
        out.writeShort(platformCount);
        for (JsonValue surface : surfaces) {
            if (!surface.getBoolean("one_way", true)) {
                // The only solid surface accepted is the one with id "ground", because the ground
                // polygon already encodes it.
                if (!"ground".equals(surface.getString("id"))) {
                    throw new IllegalArgumentException("Unsupported solid surface");
                }
                continue;
            }
            int x1 = surface.getInt("x1"), x2 = surface.getInt("x2"), y = surface.getInt("y");
            if (x1 < 0 || x2 > 2504 || x1 >= x2 || y < 0 || y > 760 || !surface.getBoolean("one_way", true)) {
                throw new IllegalArgumentException("Invalid or unsupported surface: " + surface.getString("id"));
            }
            JsonValue points = surface.get("points");
            if (points != null) {
                if (points.size < 2 || points.size > 128) {
                    throw new IllegalArgumentException("Invalid curve points");
                }
                out.writeBoolean(true);
                out.writeShort(points.size);
                // Starting at -1 lets a first x of 0 pass. After that, x must strictly increase,
                // so points 10,5 then 10,9 are rejected.
                int lastX = -1;
                for (JsonValue point : points) {
                    int px = point.getInt(0), py = point.getInt(1);
                    if (px <= lastX || px < 0 || px > 2003 || py < 0 || py > 608) {
                        throw new IllegalArgumentException("Invalid curve geometry");
                    }
                    out.writeShort(px);
                    out.writeShort(py);
                    lastX = px;
                }
            } else {
                // A straight surface is written as a two-point curve from (x1,y) to (x2,y), so
                // every record has the same shape.
                out.writeBoolean(true);
                out.writeShort(2);
                out.writeShort(x1);
                out.writeShort(y);
                out.writeShort(x2);
                out.writeShort(y);
            }
        }
        out.writeShort(0);
        out.writeShort(0);
        out.flush();
        System.out.println("[Konoha unified] NEW collision: " + platformCount + " platforms; no old prop geometry");
        return new Reader(bytes.toByteArray());
    }

    /**
     * Finds the first placement whose id matches npc.idd and scales its coordinates by MAP_SCALE.
     * NPCs with no match, or calls made before mapReader has run, leave the position unchanged.
     */
    public static void positionNpc(Npc npc) {
        if (!enabled()) {
            return;
        }
        if (npcData == null) {
            return;
        }
        for (JsonValue placement : npcData) {
            if (placement.getInt("id") == npc.idd) {
                npc.setXY(Math.round(placement.getInt("x") * MAP_SCALE), Math.round(placement.getInt("y") * MAP_SCALE));
                return;
            }
        }
    }

    /**
     * Factors from image pixels to logical units. These defaults apply only when map.json has no
     * image_size.
     */
    private static float imageScaleX = 0.5f, imageScaleY = 0.4550898f;

    private KonohaLayerPreview() {
    }

    /**
     * True only after draw has loaded the tiles without error.
     */
    public static boolean active() {
        return ready && GameSrc.gI().mapID == 86;
    }

    public static void draw(Graphics graphics) {
        // The scenery property overrides the preview folder. Unlike mapReader, this path does not
        // require enabled().
        String root = System.getProperty("privirio.konoha.scenery", System.getProperty("privirio.konoha.preview", ""));
        if (root.isEmpty() || GameSrc.gI().mapID != 86 || failed) {
            return;
        }
        try {
            if (!ready) {
                FileHandle folder = Gdx.files.absolute(root);
                JsonValue manifest = new JsonReader().parse(folder.child("map.json"));
                if (manifest.getInt("map_id") != 86 || manifest.get("logical_size").getInt(0) != 2504
                        || manifest.get("logical_size").getInt(1) != 760) {
                    throw new IllegalArgumentException("Unexpected map geometry");
                }
                JsonValue size = manifest.get("image_size");
                if (size != null) {
                    if (size.getInt(0) <= 0 || size.getInt(1) <= 0) {
                        throw new IllegalArgumentException("Invalid image size");
                    }
                    // For example, an image 1252 px wide gives imageScaleX = 2504 / 1252 = 2.0.
                    imageScaleX = 2504f / size.getInt(0);
                    imageScaleY = 760f / size.getInt(1);
                }
                for (JsonValue layer : manifest.get("layers")) {
                    if (!layer.getBoolean("visible", true)) {
                        continue;
                    }
                    for (JsonValue tile : layer.get("tiles")) {
                        String relative = tile.getString("file");
                        // Only flat names under tiles/ or layers/ made of letters, digits and
                        // underscores are accepted; slashes and ".." cannot appear in the name.
                        if (!relative.matches("(?:tiles|layers)/[A-Za-z0-9_]+\\.png")) {
                            throw new IllegalArgumentException("Unsafe tile: " + relative);
                        }
                        Texture texture = new Texture(folder.child(relative));
                        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                        // The texture joins the list before its size check, so a mismatched
                        // texture is still disposed by the catch block.
                        textures.add(texture);
                        if (texture.getWidth() != tile.getInt("width") || texture.getHeight() != tile.getInt("height")) {
                            throw new IllegalArgumentException("Tile size mismatch");
                        }
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        tiles.add(tile);
                        tileLayers.add(layer.getString("id"));
                    }
                }
                ready = true;
                System.out.println("[Konoha unified] Loaded " + textures.size()
                        + " tiles; scenery loaded; collision/NPC follow selected mode");
            }
            float zoom = DataCenter.gI().zoomLevel;
            for (int i = 0; i < textures.size(); i++) {
                JsonValue tile = tiles.get(i);
                // Tile pixel positions become logical units here. Offsets are added in logical
                // units, and the sum is then multiplied by MAP_SCALE, shifted by graphics.translateX/Y, and
                // zoomed. For example, x = 100 with a scale of 2 and an offset of 10 gives (210 ×
                // 0.8 + a) × zoom.
                float x = tile.getInt("x") * imageScaleX, y = tile.getInt("y") * imageScaleY;
                float width = tile.getInt("width") * imageScaleX, height = tile.getInt("height") * imageScaleY;
                // Layer offsets exist only after mapReader has parsed the collision data; before
                // that, tiles draw with no offset.
                JsonValue layerOffsets = collision == null ? null : collision.get("layer_offsets");
                JsonValue offset = layerOffsets == null ? null : layerOffsets.get(tileLayers.get(i));
                if (offset != null) {
                    x += offset.getFloat(0);
                    y += offset.getFloat(1);
                }
                TextureRegion region = new TextureRegion(textures.get(i));
                region.flip(false, true);
                graphics.getSpriteBatch().draw(region, (x * MAP_SCALE + graphics.translateX) * zoom,
                        (y * MAP_SCALE + graphics.translateY) * zoom, width * MAP_SCALE * zoom, height * MAP_SCALE * zoom);
            }
            // Weather draws after all tiles so it sits on top, and only when the tiles drew
            // without an exception.
            KonohaWeather.draw(graphics);
        } catch (RuntimeException error) {
            for (Texture texture : textures) {
                texture.dispose();
            }
            textures.clear();
            tiles.clear();
            ready = false;
            failed = true;
            System.err.println("[Konoha preview] Disabled; using legacy scenery: " + error);
        }
    }

}
