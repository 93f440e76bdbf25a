/*
 * Draws extra Spine skeletons for items in equipment slots 12, 14 and 16, each placed at a named
 * bone of the character's skeleton, using a JSON catalog that is loaded lazily and a cache of rigs
 * keyed by catalog path. A rig is built over several calls: its atlas and skeleton data come from
 * poll helpers, and a null result means the accessory is skipped until a later call. All static
 * state belongs to one value of SpineAssets.sessionGeneration. When that value changes, the state
 * is disposed and rebuilt, and `current` checks after each step that could change it stop the
 * draw. Paths that fail are remembered and not tried again until the next generation.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Renders the standalone Spine accessories that the accessory catalog declares for equipped items,
 * each with its own skeleton placed at a socket bone of the character's skeleton.
 */
public final class CostumeAccessorySpine {
    /**
     * Cached state for one accessory path. The two file handles are used up, set to null once
     * passed to the poll helpers. The pose fields hold the last applied pose, so the skeleton is
     * posed again only when the skin, animation or time changes.
     */
    private static final class Rig {
        /**
         * Generation the rig was created in. Checks against it end the draw once the session has
         * moved on.
         */
        final long generation;
        TextureAtlas atlas;
        Skeleton skeleton;
        FileHandle atlasFile;
        FileHandle skeletonFile;
        Skin poseSkin;
        Animation poseAnimation;
        float poseTime;
        boolean posed;

        Rig(long generation) {
            this.generation = generation;
        }

        final PreparedSpineAtlas preparing = new PreparedSpineAtlas();
        final PreparedEquipmentRig parsing = new PreparedEquipmentRig();

        /**
         * Releases the atlas through the parsing helper and drops every reference, so the rig must
         * not be drawn afterwards.
         */
        void dispose() {
            preparing.dispose();
            parsing.releaseAtlas(atlas);
            atlas = null;
            skeleton = null;
            atlasFile = null;
            skeletonFile = null;
            poseSkin = null;
            poseAnimation = null;
        }
    }

    private static final Map<String, Rig> rigs = new HashMap<>();
    /**
     * Holds the key "catalog" or accessory paths that failed. All are skipped until `dispose`
     * clears the set.
     */
    private static final Set<String> failures = new HashSet<>();
    private static JsonValue catalog;
    /**
     * Starts at Long.MIN_VALUE, so the first `prepare` call sees a mismatch and runs `dispose`
     * once on empty state.
     */
    private static long renderedGeneration = Long.MIN_VALUE;
    private static final int[] EQUIPMENT_SLOTS = {12, 14, 16};
    /**
     * Scratch matrices shared by every draw call, so no matrix is allocated per accessory.
     */
    private static final Matrix4 ORIGINAL = new Matrix4();
    private static final Matrix4 SOCKET = new Matrix4();
    private static final Matrix4 COMBINED = new Matrix4();

    private CostumeAccessorySpine() {
    }

    /** Whether the accessory catalog lists the item with a kind other than cloak. */
    public static boolean isHeadgear(int itemId) {
        prepare();
        if (catalog == null) return false;
        // Linear scan: an entry with a matching id but kind "cloak" does not count, and scanning
        // goes on to later entries.
        for (JsonValue entry = catalog.get("items").child; entry != null; entry = entry.next) {
            if (entry.getInt("itemId") == itemId && !"cloak".equals(entry.getString("kind"))) return true;
        }
        return false;
    }

    private static void prepare() {
        discardStaleRigs();
        // Generation is taken after stale state is dropped. If resolving or parsing changes the
        // session generation, the result is thrown away instead of being stored under the new one.
        long generation = renderedGeneration;
        if (catalog != null || failures.contains("catalog")) return;
        try {
            FileHandle catalogFile = SpineAssets.resolve(
                    "resource/spine/costume/weapons/accessories", ".json");
            // A missing catalog file is not recorded as a failure, so it is looked up again on the
            // next call.
            if (catalogFile == null) return;
            JsonValue parsed = new JsonReader().parse(catalogFile);
            if (!current(generation)) return;
            catalog = parsed;
        } catch (RuntimeException exception) {
            if (!current(generation)) return;
            failures.add("catalog");
            Utils.println("Accessory catalog: " + exception);
        }
    }

    public static void draw(TwoColorPolygonBatch batch, SkeletonRenderer renderer, Char character,
                            Skeleton parent, float sx, String animation, float poseTime, boolean cloakOnly,
                            JsonValue modelManifest) {
        // Flushes before `prepare` can dispose atlases on a generation change, so vertices already
        // batched are drawn while their textures still exist.
        if (renderedGeneration != SpineAssets.sessionGeneration() && batch.isDrawing()) batch.flush();
        prepare();
        long generation = renderedGeneration;
        if (catalog == null || character.arrItemBody == null || "die".equals(animation)) return;
        for (int slot : EQUIPMENT_SLOTS) {
            if (!current(generation)) return;
            if (slot >= character.arrItemBody.length || slot == 14 && character.hidesSlot14 ||
                    slot == 16 && character.hidesSlot16) continue;
            Item item = character.arrItemBody[slot];
            // Slot 14 is skipped when slot 16 is visible and holds an item the catalog lists as
            // headgear.
            if (item == null || slot == 14 && character.arrItemBody.length > 16 &&
                    !character.hidesSlot16 && character.arrItemBody[16] != null &&
                    isHeadgear(character.arrItemBody[16].id)) continue;
            if (!current(generation)) return;
            // One item may match several catalog entries, and each is drawn. With cloakOnly true
            // only "cloak" entries match, otherwise only other kinds, so each call draws one of
            // the two groups.
            for (JsonValue entry = catalog.get("items").child; entry != null; entry = entry.next) {
                if (entry.getInt("itemId") != item.id || cloakOnly != "cloak".equals(entry.getString("kind"))) continue;
                String socketName = entry.getString("socket");
                boolean outfitAttachmentHidden = false;
                // A socket bone listed in the manifest's hiddenBones suppresses the accessory
                // entirely.
                JsonValue hiddenBones = modelManifest == null ? null : modelManifest.get("hiddenBones");
                if (hiddenBones != null) {
                    for (JsonValue hiddenBone = hiddenBones.child; hiddenBone != null; hiddenBone = hiddenBone.next) {
                        if (socketName.equals(hiddenBone.asString())) {
                            outfitAttachmentHidden = true;
                            break;
                        }
                    }
                }
                if (outfitAttachmentHidden) continue;
                String path = entry.getString("path");
                Bone socket = parent.findBone(socketName);
                // A socket missing from the parent skeleton skips the entry without recording a
                // failure.
                if (socket == null || failures.contains(path)) continue;
                try {
                    Rig rig = rigs.get(path);
                    if (rig == null) {
                        // A null atlas lookup leaves nothing cached, so the same path is resolved
                        // again on the next call.
                        FileHandle atlasFile = SpineAssets.resolve("resource/spine/costume/" + path, ".atlas");
                        if (!current(generation)) return;
                        if (atlasFile == null) continue;
                        // The skeleton JSON sits beside the atlas and is named after the last path
                        // segment, for example path "hats/crown" gives "crown.json".
                        FileHandle skeletonFile = atlasFile.sibling(
                                path.substring(path.lastIndexOf('/') + 1) + ".json");
                        if (skeletonFile instanceof SpineMemoryFile) skeletonFile =
                                ((SpineMemoryFile) skeletonFile).detach();
                        if (!current(generation)) return;
                        // The rig is registered before loading starts, so later calls keep polling
                        // it instead of creating a new one.
                        rig = new Rig(generation);
                        rig.atlasFile = atlasFile;
                        rig.skeletonFile = skeletonFile;
                        rigs.put(path, rig);
                        if (!current(generation)) return;
                    }
                    // Each file handle is passed to its poll helper only on the first attempt, and
                    // later attempts pass null. A null atlas or null data skips this accessory for
                    // now.
                    if (rig.skeleton == null) {
                        if (!current(rig.generation)) return;
                        if (rig.atlas == null) {
                            FileHandle atlasFile = rig.atlasFile;
                            rig.atlasFile = null;
                            rig.atlas = rig.preparing.poll(atlasFile);
                        }
                        if (!current(rig.generation)) return;
                        if (rig.atlas == null) continue;
                        try {
                            FileHandle skeletonFile = rig.skeletonFile;
                            rig.skeletonFile = null;
                            SkeletonData data = rig.parsing.poll(rig.atlas, skeletonFile);
                            if (!current(rig.generation)) return;
                            if (data == null) continue;
                            rig.skeleton = new Skeleton(data);
                        } catch (RuntimeException parseError) {
                            rig.dispose();
                            rigs.remove(path);
                            throw parseError;
                        }
                    }
                    Skeleton skeleton = rig.skeleton;
                    // Uses the first skin unless a variant table exists for the template's idChar,
                    // or for idMob when idChar is not positive. In that case a skin named
                    // "variant_G" plus the variant number, for example "variant_G2", replaces it
                    // if the skeleton has one.
                    Skin skin = skeleton.getData().getSkins().first();
                    short source = item.getItemTemplate().idChar;
                    if (source <= 0) source = item.getItemTemplate().idMob;
                    DataCenter data = DataCenter.gI();
                    if (source > 0 && data.costumeVariantTables != null &&
                            source < data.costumeVariantTables.length &&
                            data.costumeVariantTables[source] != null) {
                        short variant = CostumeVariantTable.variantFor(source, character.gioiTinh,
                                character.idClass, character.idChar, 0, 0);
                        Skin variantSkin = skeleton.getData().findSkin("variant_G" + variant);
                        if (variantSkin != null) skin = variantSkin;
                    }
                    // The accessory uses the animation with the same name as the character's. When
                    // none exists, only the setup pose is shown.
                    Animation accessoryAnimation = skeleton.getData().findAnimation(animation);
                    // A rig is shared by every character wearing the same path, so a different
                    // skin, animation or time forces the skeleton to be posed again.
                    if (!rig.posed || rig.poseSkin != skin || rig.poseAnimation != accessoryAnimation ||
                            rig.poseTime != poseTime) {
                        skeleton.setSkin(skin);
                        skeleton.setToSetupPose();
                        if (accessoryAnimation != null) accessoryAnimation.apply(skeleton, 0.0f, poseTime, false,
                                null, 1.0f, Animation.MixBlend.replace, Animation.MixDirection.in);
                        skeleton.updateWorldTransform();
                        rig.poseSkin = skin;
                        rig.poseAnimation = accessoryAnimation;
                        rig.poseTime = poseTime;
                        rig.posed = true;
                    }
                    // The accessory takes the parent skeleton's tint.
                    skeleton.getColor().set(parent.getColor());
                    Matrix4 original = ORIGINAL.set(batch.getTransformMatrix());
                    Matrix4 socketTransform = SOCKET.idt();
                    float[] value = socketTransform.val;
                    // The socket bone's world 2x2 matrix is scaled by sx, while its world position
                    // is not. Multiplying the batch transform by this matrix maps accessory
                    // coordinates into the bone's space. A negative sx mirrors the accessory.
                    value[Matrix4.M00] = socket.getA() * sx;
                    value[Matrix4.M01] = socket.getB() * sx;
                    value[Matrix4.M10] = socket.getC() * sx;
                    value[Matrix4.M11] = socket.getD() * sx;
                    value[Matrix4.M03] = socket.getWorldX();
                    value[Matrix4.M13] = socket.getWorldY();
                    if (!current(rig.generation)) return;
                    try {
                        batch.setTransformMatrix(COMBINED.set(original).mul(socketTransform));
                        renderer.draw(batch, skeleton);
                    } finally {
                        // Restores the saved transform even if drawing throws, so later batch
                        // draws are not placed at the socket.
                        batch.setTransformMatrix(original);
                    }
                } catch (RuntimeException exception) {
                    // Failures seen after the generation changed are not recorded, since that
                    // state has already been discarded.
                    if (!current(generation)) return;
                    Rig broken = rigs.remove(path);
                    if (broken != null) broken.dispose();
                    failures.add(path);
                    Utils.println("Accessory " + path + ": " + exception);
                }
            }
        }
    }

    /**
     * A new session generation drops all rigs, the catalog and the failure list before anything is
     * used.
     */
    private static void discardStaleRigs() {
        long generation = SpineAssets.sessionGeneration();
        if (renderedGeneration == generation) return;
        dispose();
        renderedGeneration = generation;
    }

    private static boolean current(long generation) {
        return generation == SpineAssets.sessionGeneration();
    }

    /**
     * Leaves renderedGeneration unchanged, so the next `prepare` reloads the catalog without
     * disposing again.
     */
    public static void dispose() {
        for (Rig rig : rigs.values()) rig.dispose();
        rigs.clear();
        failures.clear();
        catalog = null;
    }
}
