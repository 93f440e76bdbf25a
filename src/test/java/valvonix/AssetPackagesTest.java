/*
 * Runs the asset pipeline against a local HTTPS origin that serves sealed package descriptors,
 * content-addressed blobs and one image. An ASSET_SESSION message starts the session with the
 * origin and its token, and the tests then poll SpineAssets until the background downloads finish.
 * A second test checks SpinePackage directly with a tampered blob, a wrong key and a manifest for
 * another package. SpineAssets and the CDN property are global, so the first test resets them when
 * it ends.
 */
package valvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

/** The asset session from the server, a package downloaded, verified, decrypted; images; the package rules. */
public class AssetPackagesTest {
    static void gdx() {
        // Starts the headless backend only when Gdx.files is unset, so several tests in one JVM
        // share a single application.
        if (Gdx.files == null) new HeadlessApplication(new ApplicationAdapter() { });
    }

    @Test
    public void assetSessionServesDecryptedPackagesAndImages() throws Exception {
        gdx();
        byte[] atlas = "page.png\nsize: 1,1\n".getBytes(StandardCharsets.UTF_8);
        try (HttpsOrigin origin = new HttpsOrigin()) {
            for (String id : new String[] {"mob_test", "mob_test2", "skill70_test"}) {
                Object[] pkg = HttpsOrigin.seal(id, "rig/mob.atlas", atlas);
                // seal gives the manifest text at index 0, the blob at 1 and the key as JSON at 2;
                // each blob is served under the SHA-256 of its bytes.
                origin.files.put("/v1/descriptor/" + id, ("{\"manifest\":" + pkg[0] + ",\"key\":" + pkg[2] + "}").getBytes(StandardCharsets.UTF_8));
                origin.files.put("/v1/blob/" + SpinePackage.sha256((byte[]) pkg[1]), (byte[]) pkg[1]);
            }
            // The PNG file signature followed by two zero bytes, served as given and compared byte
            // for byte.
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
            origin.files.put("/static/img/zoom2/map/5.png", png);
            new MessageDispatcher().onMessage(WorldTest.message(MessageDispatcher.ASSET_SESSION, d -> {
                d.writeUTF(origin.origin);
                d.writeUTF(HttpsOrigin.TOKEN);
            }));
            FileHandle file = null;
            // Resolution runs in the background, so this polls up to 200 times at 50 ms (10 s)
            // until the package file appears.
            for (int i = 0; i < 200 && file == null; i++) {
                file = SpineAssets.resolvePackage("mob_test", null, "rig/mob.atlas");
                Thread.sleep(50);
            }
            assertNotNull(file);
            assertArrayEquals(atlas, file.readBytes());
            // Delivered packages stay tracked; with two of them, once the game is idle (2 s without
            // new demand) the background prefetch still starts and completes.
            while (SpineAssets.resolvePackage("mob_test2", null, "rig/mob.atlas") == null) Thread.sleep(50);
            // 2.1 s is just over the 2 s without new demand after which the idle prefetch may
            // start.
            Thread.sleep(2100);
            boolean prefetched = false;
            for (int i = 0; i < 200 && !prefetched; i++) {
                prefetched = SpineAssets.prefetchSkill("skill70_test", null);
                Thread.sleep(50);
            }
            assertTrue(prefetched);
            // HttpsImageAssets reads its base from this property, which is cleared in finally
            // together with SpineAssets so that later tests start without a session.
            System.setProperty("privirio.assets.cdn", origin.origin);
            assertArrayEquals(png, HttpsImageAssets.fetch("map/5.png"));
        } finally {
            System.clearProperty("privirio.assets.cdn");
            SpineAssets.close();
        }
    }

    @Test
    public void alteredBlobWrongKeyAndForeignManifestAreRefused() throws Exception {
        Object[] pkg = HttpsOrigin.seal("mob_rules", "a.json", "{}".getBytes(StandardCharsets.UTF_8));
        String manifestText = (String) pkg[0];
        JsonValue manifest = SpinePackage.manifest(manifestText.getBytes(StandardCharsets.UTF_8), "mob_rules");
        // Index 3 of the seal is the raw key, the one decode takes.
        byte[] blob = (byte[]) pkg[1], key = (byte[]) pkg[3];
        assertEquals("{}", new String(SpinePackage.decode(manifest, blob, key).get("a.json"), StandardCharsets.UTF_8));

        byte[] altered = blob.clone();
        // Flipping the last bit keeps the length, so only the integrity check can catch it, with
        // its own message.
        altered[altered.length - 1] ^= 1;
        try {
            SpinePackage.decode(manifest, altered, key);
            fail("altered blob decoded");
        } catch (IOException e) {
            assertEquals("Package integrity failure", e.getMessage());
        }
        byte[] otherKey = key.clone();
        // A changed key byte fails inside authenticated decryption, which JCE reports as
        // AEADBadTagException.
        otherKey[1] = 1;
        try {
            SpinePackage.decode(manifest, blob, otherKey);
            fail("wrong key decrypted");
        } catch (AEADBadTagException expected) { }
        try {
            SpinePackage.manifest(manifestText.getBytes(StandardCharsets.UTF_8), "mob_other");
            fail("manifest of another package accepted");
        } catch (IOException e) {
            assertEquals("Incompatible package", e.getMessage());
        }
    }
}
