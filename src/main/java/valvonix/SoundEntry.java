/*
 * Plays a one-off sound for a timed entry. The constructor loads music asset 26, or 28 when
 * variant is 7, as a Sound and starts it, provided audio is allowed and sound is enabled.
 * isExpired reports once five seconds have passed since startTime and stops the sound at that
 * point.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class SoundEntry {
	private short soundId;
	private long startTime;
	public EntryPart[] entries;
	private long durationMs;
	private Sound sound;
	private int variant;

	public SoundEntry(short id, long startTime, EntryPart[] entries, int variant) {
		this.soundId = id;
		this.startTime = startTime;
		this.entries = entries;
		this.durationMs = 5000;
		this.variant = variant;
		startPlayback();
	}

	public void startPlayback() {
		try {
			if (IsolatedGameBridge.audioAllowed() && mConfig.gI().readBoolean(0)) {
				int index = 26;
				if (variant == 7) {
					index = 28;
				}

				byte[] data = Utils.decode(Utils.internal("music/" + index).readBytes());
				// Its own file name: SoundManager streams music<N>.mp3 files that must stay.
				Binary.write("entry" + index, data, "mp3");
				sound = Gdx.audio.newSound(Utils.external(Binary.directory + "entry" + index + ".mp3"));
				Binary.deleteStartsWith("entry");
				sound.play();
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	public short getId() {
		return soundId;
	}

	/**
	 * Expiry also stops and disposes the sound.
	 */
	public boolean isExpired() {
		boolean expired = System.currentTimeMillis() - startTime >= durationMs;
		if (expired) {
			stopSound();
		}
		return expired;
	}

	public void stopSound() {
		if (sound != null) {
			sound.stop();
			sound.dispose();
		}
	}
}
