/*
 * Loads the two ambient tracks into libGDX Sounds, limits how often they play, and frees them. In
 * every method, index 0 is track 26 and index 1 is track 28.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

/** Cached sounds for the ambient tracks 26 and 28. */
final class AmbientSoundCache {
    private static final Sound[] sounds = new Sound[2];
    private static final long[] last = new long[2];

    /**
     * Each track is decoded and written to the cache directory as an mp3, then loaded from that
     * file. A failure is logged and leaves the slot null, so a later call retries only the missing
     * tracks.
     */
    static void preload() {
        for (int i = 0; i < 2; i++) {
            if (sounds[i] == null) {
                try {
                    int id = i == 0 ? 26 : 28;
                    Binary.write("ambientfx" + id, Utils.decode(
                            Utils.internal("music/" + id).readBytes()), "mp3");
                    sounds[i] = Gdx.audio.newSound(Utils.external(
                            Binary.directory + "ambientfx" + id + ".mp3"));
                } catch (Exception e) {
                    Utils.println(e);
                }
            }
        }
    }

    static Sound get(int index) {
        return sounds[index];
    }

    static void stop() {
        for (Sound sound : sounds) {
            if (sound != null) {
                sound.stop();
            }
        }
    }

    /** Plays at half volume, at most once per 150 ms for each sound. */
    static long play(int index) {
        // Returns -1 when audio is not allowed, the sound is not loaded or less than 150 ms has
        // passed since the last play. Otherwise it returns the id from Sound.play.
        if (!IsolatedGameBridge.audioAllowed()) {
            return -1;
        }
        long now = System.currentTimeMillis();
        if (sounds[index] == null || now - last[index] < 150) {
            return -1;
        }
        last[index] = now;
        return sounds[index].play(0.5f);
    }

    /**
     * Also clears the timestamps, so the first play after a reload is never held back.
     */
    static void dispose() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].dispose();
                sounds[i] = null;
            }
            last[i] = 0;
        }
    }
}
