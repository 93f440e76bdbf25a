/*
 * Keeps one process-wide asset session made of two remote caches: one serves skill frame packages
 * and the other serves every other package. Both are keyed by the origin and token passed to
 * configure. Callers turn asset paths or explicit package ids into read-only in-memory file
 * handles, and get null while no session exists or a package is not yet available.
 * sessionGeneration rises on every new session and on close. Work stamped with an older value is
 * then dropped. All state changes hold the class lock. The prefetch methods take the lock only to
 * read which cache to use.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SpineAssets {
    /**
     * Explicit entries are 1–190 characters of letters, digits, underscore, slash or hyphen, then
     * one of four extensions. No dot can appear before the extension, so "." and ".." segments
     * cannot pass.
     */
    private static final Pattern EXPLICIT_PATH_PATTERN =
            Pattern.compile("[A-Za-z0-9_/-]{1,190}\\.(json|skel|atlas|png)");
    private static final Pattern FAMILY_PATTERN = Pattern.compile("[a-z0-9_]+");
    private static SpineRemoteCache remote;
    private static SpineRemoteCache skillRemote;
    private static String activeOrigin;
    private static String activeToken;
    private static boolean sessionConfigured;
    /**
     * The field is volatile so sessionGeneration() can read it without the lock. Only configure,
     * when it builds new caches, and close write it.
     */
    private static volatile long sessionGeneration;

    public static long sessionGeneration() {
        return sessionGeneration;
    }

    private SpineAssets() {
    }

    public static synchronized boolean enabled() {
        return true;
    }

    /**
     * There are three cases. With the same origin and token nothing happens. With the same origin
     * and a new token, both existing caches get the new token. With a new origin, or before any
     * session exists, new caches replace the old ones.
     */
    public static synchronized void configure(String origin, String token) {
        if (origin == null || token == null || origin.isEmpty() || token.isEmpty()) return;
        if (sessionConfigured && origin.equals(activeOrigin) && token.equals(activeToken)) return;
        if (sessionConfigured && origin.equals(activeOrigin)) {
            try {
                remote.refreshAuthorization(token);
                skillRemote.refreshAuthorization(token);
            } catch (IllegalArgumentException ex) {
                // activeToken keeps its old value here, so calling again with the same rejected
                // token retries the refresh instead of returning early.
                return;
            }
            activeToken = token;
            return;
        }
        SpineRemoteCache newRemote;
        SpineRemoteCache newSkillRemote;
        // Both new caches are built before anything is torn down, so a rejected credential leaves
        // the previous session fully in place.
        try {
            newRemote = new SpineRemoteCache(origin, "PriviRioZ/spine-cache", token);
            newSkillRemote = new SpineRemoteCache(origin, "PriviRioZ/spine-skill-cache", token);
        } catch (Exception ex) {
            Utils.println("Spine asset credentials rejected: " + ex.getClass().getSimpleName());
            return;
        }
        // The generation is bumped before the old caches close, so demands stamped with the old
        // value are refused by selectedWeaponDemand and acceptReadySkillDemand.
        sessionGeneration++;
        if (remote != null) remote.close();
        if (skillRemote != null) skillRemote.close();
        remote = newRemote;
        skillRemote = newSkillRemote;
        activeOrigin = origin;
        activeToken = token;
        sessionConfigured = true;
        // Prefetch starts only after the new caches and origin are published.
        AssetPrefetch.start();
    }

    public static FileHandle resolve(String original, String extension, String currentPatchVersion) {
        return resolve(original, extension);
    }

    /**
     * The path is mapped to a package, and the file name plus extension becomes the entry. For
     * example, "resource/spine/costume/hat/a" with ".atlas" becomes package "costume_hat" and
     * entry "a.atlas". Unregistered paths throw only once a session exists.
     */
    public static synchronized FileHandle resolve(String original, String extension) {
        if (!sessionConfigured || remote == null) return null;
        java.util.Map<String, byte[]> entries = remote.poll(packageId(original));
        if (entries == null) return null;
        int slash = original.lastIndexOf('/');
        return new SpineMemoryFile(entries, original.substring(slash + 1) + extension);
    }

    static synchronized void selectedWeaponDemand(long session) {
        if (!sessionConfigured || remote == null || sessionGeneration != session) return;
        remote.markSelectedDemand("costume_weapons", null, System.nanoTime());
    }

    public static synchronized FileHandle resolvePackage(
            String packageId, String revision, String entry) {
        // Arguments are validated before the session check, so bad ids or entries throw even when
        // no session is configured.
        if (packageId == null || !SpineRemoteCache.validPackageId(packageId)
                || entry == null || !EXPLICIT_PATH_PATTERN.matcher(entry).matches()
                || entry.startsWith("/") || entry.contains("//")) {
            throw new IllegalArgumentException("Invalid explicit Spine asset");
        }
        if (!sessionConfigured || remote == null) return null;
        // Ids "skill_frames_v1" and "skill_frames_page_*" are routed to the skill cache, and every
        // other id to the general cache.
        SpineRemoteCache active = "skill_frames_v1".equals(packageId)
                || packageId.startsWith("skill_frames_page_") ? skillRemote : remote;
        java.util.Map<String, byte[]> entries = active.poll(packageId, revision);
        return entries == null ? null : new SpineMemoryFile(entries, entry);
    }

    static synchronized FileHandle resolveReadyPackage(
            String packageId, String revision, String entry) {
        // Only "Frames.atlas" entries are served through ready demand. Any other entry gets null.
        if (!sessionConfigured || skillRemote == null
                || !"Frames.atlas".equals(entry)) {
            return null;
        }
        java.util.Map<String, byte[]> entries =
                skillRemote.pollReadyDemand(packageId, revision, System.nanoTime());
        return entries == null ? null : new SpineMemoryFile(entries, entry);
    }

    static synchronized List<String[]> readySkillDemandCandidates(long session) {
        return sessionConfigured && skillRemote != null
                ? skillRemote.readyDemandCandidates(session)
                : Collections.<String[]>emptyList();
    }

    static synchronized long readySkillDemandTime(String id, String revision) {
        return sessionConfigured && skillRemote != null
                ? skillRemote.readyDemandTime(id, revision) : 0L;
    }

    static synchronized void acceptReadySkillDemand(
            String id, String revision, long session) {
        if (sessionConfigured && skillRemote != null
                && sessionGeneration == session) {
            skillRemote.acceptReadyDemand(id, revision);
        }
    }

    /**
     * The cache is captured under the lock, but prefetch runs outside it, so a slow prefetch never
     * blocks the other synchronized methods.
     */
    public static boolean prefetchCharacter(String catalog) {
        SpineRemoteCache cache;
        synchronized (SpineAssets.class) {
            cache = sessionConfigured ? remote : null;
        }
        return cache != null && cache.prefetch(catalog, null);
    }

    public static boolean prefetchSkill(String key, String revision) {
        SpineRemoteCache cache;
        synchronized (SpineAssets.class) {
            cache = sessionConfigured
                    ? ("skill_frames_v1".equals(key)
                    || (key != null && key.startsWith("skill_frames_page_"))
                    ? skillRemote : remote) : null;
        }
        return cache != null && cache.prefetch(key, revision);
    }

    /**
     * Examples: "resource/spine/skill70/abc/x" gives "skill70_abc", and
     * "resource/spine/vithu/122/y" gives "vithu_122". A costume family must be a non-empty
     * lowercase segment. Any other path throws.
     */
    private static String packageId(String original) {
        if (original.startsWith("resource/spine/costume/")) {
            String tail = original.substring("resource/spine/costume/".length());
            int slash = tail.indexOf('/');
            if (slash > 0 && FAMILY_PATTERN.matcher(tail.substring(0, slash)).matches()) {
                return "costume_" + tail.substring(0, slash);
            }
        }
        for (int animal : new int[]{118, 122, 123, 124}) {
            if (original.startsWith("resource/spine/vithu/" + animal + "/")) return "vithu_" + animal;
        }
        if (original.startsWith("resource/spine/mount/than_long/")) return "mount_than_long";
        if (original.startsWith("resource/spine/dao7x/skill7xv2/")
                || original.startsWith("resource/spine/dao7x/dianwei/")) return "dao_lien_hoan";
        if (original.startsWith("resource/spine/skill70/")) {
            String tail = original.substring("resource/spine/skill70/".length());
            int slash = tail.indexOf('/');
            if (slash > 0) return "skill70_" + tail.substring(0, slash);
        }
        throw new IllegalArgumentException("Unregistered Spine package");
    }

    /**
     * Teardown order: bump the generation first so in-flight work is refused, stop prefetch, clear
     * the dependent catalogs, then close and drop both caches.
     */
    public static synchronized void close() {
        sessionGeneration++;
        AssetPrefetch.stop();
        SpineVisualState.clear();
        MountCatalog.clear();
        SkillFrameCatalog.reset();
        SummonVisualJson.clear();
        if (remote != null) remote.close();
        if (skillRemote != null) skillRemote.close();
        skillRemote = null;
        remote = null;
        activeOrigin = null;
        activeToken = null;
        sessionConfigured = false;
    }
}
