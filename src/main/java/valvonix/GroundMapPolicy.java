/*
 * Decides whether map 107 runs under the ground-movement collision policy and turns that map's
 * remote collision JSON into a GroundPlane. active() and plane() each cache their answer against
 * DataCenter.dataEpoch and the RemoteMapRuntime revision, so they re-read the JSON only when
 * either changes. plane() calls active() first and throws when it is false. read() does all of the
 * structural validation, and geometry() also runs it, only for its exceptions, before writing the
 * fixed binary header. registerTemplate() installs this map's catalog entry when the remote policy
 * matches.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;
import com.privirio.ground.GroundPlane;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class GroundMapPolicy {
    public static final int MAP_ID = 107;
    private static final String POLICY = "hang_rong_sv2";
    /**
     * identity and planeEpoch key the cached plane, while checkedIdentity and checkedEpoch key
     * checkedActive. Both epochs start at -1, so a first call with any other dataEpoch reloads.
     */
    private static String identity;
    private static String checkedIdentity;
    private static int planeEpoch = -1;
    private static int checkedEpoch = -1;
    private static GroundPlane cached;
    private static boolean checkedActive;

    private GroundMapPolicy() {
        // Utility class.
    }

    public static boolean active() {
        GameSrc game = GameSrc.current();
        if (game == null || game.mapID != MAP_ID || !RemoteMapRuntime.active(MAP_ID)) return false;
        String revision = RemoteMapRuntime.revision(MAP_ID);
        // Revision and epoch are stored only after the policy lookup succeeds. A thrown
        // RuntimeException returns false without touching the cache, so the next call tries again.
        if (DataCenter.dataEpoch != checkedEpoch || !Objects.equals(revision, checkedIdentity)) {
            try {
                checkedActive = POLICY.equals(RemoteMapRuntime.collision(MAP_ID).getString("policy", ""));
                checkedIdentity = revision;
                checkedEpoch = DataCenter.dataEpoch;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return checkedActive;
    }

    public static GroundPlane plane() {
        if (!active()) throw new IllegalStateException("No ground map selected");
        String revision = RemoteMapRuntime.revision(MAP_ID);
        // If read() throws, it does so before identity, planeEpoch or cached change, so the
        // previous plane stays cached and the next call retries.
        if (planeEpoch != DataCenter.dataEpoch || !Objects.equals(revision, identity)) {
            JsonValue collision = RemoteMapRuntime.collision(MAP_ID);
            cached = read(
                collision.get("navigation"),
                collision.getInt("width"),
                collision.getInt("height")
            );
            identity = revision;
            planeEpoch = DataCenter.dataEpoch;
        }
        return cached;
    }

    public static GroundPlane read(JsonValue navigation, int width, int height) {
        if (navigation == null || !"oblique_2_5d".equals(navigation.getString("projection", ""))) {
            throw new IllegalArgumentException("Invalid ground metadata");
        }
        JsonValue movement = navigation.get("movement");
        // getBoolean defaults to true here, so each flag must be present and false; for example, a
        // missing gravity key is rejected.
        for (String disabled : new String[] { "gravity", "jump", "flight" }) {
            if (movement.getBoolean(disabled, true)) throw new IllegalArgumentException("Unsupported movement");
        }
        if (!movement.getBoolean("normalizeDiagonal", false)) {
            throw new IllegalArgumentException("Diagonal normalization required");
        }
        // Ramps are indexed by id first; a non-null result from put means two ramps share an id.
        Map<String, JsonValue> stairs = new HashMap<>();
        for (JsonValue stair : navigation.get("ramps")) {
            if (stairs.put(stair.getString("id"), stair) != null) {
                throw new IllegalArgumentException("Duplicate ramp");
            }
        }

        List<GroundPlane.Region> regions = new ArrayList<>();
        for (JsonValue value : navigation.get("walkable")) {
            JsonValue vertices = value.get("polygon");
            double[][] polygon = new double[vertices.size][2];
            int index = 0;
            for (JsonValue vertex : vertices) {
                if (vertex.size != 2) throw new IllegalArgumentException("Vertex");
                polygon[index++] = new double[] { vertex.getDouble(0), vertex.getDouble(1) };
            }
            String id = value.getString("id");
            String kind = value.getString("kind");
            // Floor regions take a fixed level, while stairs regions start at the ramp's fromLevel
            // and carry its lowY, highY and toLevel.
            if ("floor".equals(kind)) {
                regions.add(new GroundPlane.Region(id, value.getDouble("level"), polygon));
            } else if ("stairs".equals(kind)) {
                // Using remove rather than get binds each ramp to at most one stairs region. A
                // second stairs polygon with the same id finds nothing and fails as Missing stair.
                JsonValue stair = stairs.remove(id);
                if (stair == null) throw new IllegalArgumentException("Missing stair");
                regions.add(new GroundPlane.Region(
                    id, stair.getDouble("fromLevel"), polygon,
                    stair.getDouble("lowY"), stair.getDouble("highY"),
                    stair.getDouble("toLevel")
                ));
            } else {
                throw new IllegalArgumentException("Unknown region");
            }
        }
        // Any ramp still left here was never claimed by a stairs region.
        if (!stairs.isEmpty()) throw new IllegalArgumentException("Unbound ramp");
        GroundPlane plane = new GroundPlane(width, height,
            movement.getDouble("footRadius"), regions);
        JsonValue spawn = navigation.get("spawn");
        // The spawn is checked against the finished plane, so it must be a point plane.valid
        // accepts.
        if (!plane.valid(spawn.getDouble("x"), spawn.getDouble("y"))) {
            throw new IllegalArgumentException("Invalid spawn");
        }
        return plane;
    }

    public static void registerTemplate(int mapId, JsonValue remote) {
        if (mapId != MAP_ID || !POLICY.equals(remote.getString("policy", ""))) return;
        DataCenter data = DataCenter.gI();
        // Only a catalog exactly one entry short is grown. With length 107 it becomes 108 and slot
        // 107 is filled. A shorter catalog fails on the next check, and a longer one just has its
        // slot replaced.
        if (data.MapTemplate.length == MAP_ID) {
            data.MapTemplate = Arrays.copyOf(data.MapTemplate, MAP_ID + 1);
        }
        if (data.MapTemplate.length <= MAP_ID) throw new IllegalArgumentException("Map catalog gap");
        MapTemplate authored = new MapTemplate(MAP_ID);
        authored.name = "Hang Rồng";
        authored.type = 0;
        authored.typeBlockMap = 0;
        data.MapTemplate[MAP_ID] = authored;
    }

    /**
     * scale must be exactly 1f, and the metadata must name map 107 and the policy. The plane that
     * read() builds is discarded; its IllegalArgumentException propagates as is, since it is not
     * an IOException.
     */
    public static byte[] geometry(JsonValue metadata, float scale) throws IOException {
        if (scale != 1f || metadata.getInt("map_id") != MAP_ID ||
                !POLICY.equals(metadata.getString("policy", ""))) {
            throw new IOException("Invalid ground geometry identity");
        }
        read(metadata.get("navigation"), metadata.getInt("width"), metadata.getInt("height"));
        // The result is 15 big-endian bytes: four shorts, one byte, then three shorts, with only
        // width and height non-zero. writeShort keeps the low 16 bits of each int.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeShort(0);
        output.writeShort(0);
        output.writeShort(metadata.getInt("width"));
        output.writeShort(metadata.getInt("height"));
        output.writeByte(0);
        output.writeShort(0);
        output.writeShort(0);
        output.writeShort(0);
        return buffer.toByteArray();
    }
}
