/*
 * Owns the game's audio: a fixed array of short sound effects loaded all at once, plus up to two
 * looping music tracks per stage, a primary one and an ambient one. setMusicEnabled maps the
 * current stage to track numbers and reuses tracks parked in a small idle cache. Otherwise it
 * builds new Music, either inline or, on Android, on a background worker whose result is handed
 * back with Gdx.app.postRunnable. A generation counter shared with the worker discards loads that
 * finish after the stage or setting changed. Every play call is gated on muted and
 * IsolatedGameBridge.audioAllowed(), and the two enabled flags are persisted in mConfig slots 0
 * and 1.
 */
package valvonix;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.valvonix.x6.VpsProfile;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundManager {

	public boolean muted = false;
	/**
	 * Slot i is filled from the asset "sound/" + i, so this length sets how many effects
	 * setSoundEnabled loads; play methods index it directly and skip null slots.
	 */
	public Sound[] sounds = new Sound[38];
	private Music primaryMusic;
	private Music ambientMusic;
	private static SoundManager instance;
	/**
	 * -2 matches no case in setMusicEnabled, so the first setStage call counts as a stage change
	 * unless it passes -2 itself.
	 */
	private int stageId = -2;

	boolean ambientPlaying;
	private boolean ambientPaused;
	/**
	 * nanoTime deadline that throttles the isPlaying check in playPrimaryMusic; 0 makes the next
	 * call check at once.
	 */
	private long nextPrimaryCheck;
	/**
	 * The instance whose volume and looping were last applied; play calls compare it with the live
	 * instance to configure each new Music once, and setting it to null forces reconfiguration.
	 */
	private Music configuredPrimary;
	private Music configuredAmbient;
	/**
	 * Track number held by primaryMusic, or -1 when none; it is the key used when the track is
	 * parked in idleMusic.
	 */
	private int primaryTrack = -1;
	private int ambientTrack = -1;
	// Bumped to invalidate music loads that are still pending on the worker
	private volatile int musicGeneration;
	/**
	 * Set by playAmbientMusic and cleared by pause, stop and setMusicEnabled; an asynchronous load
	 * or a return to an audible tab starts ambient only while this is set.
	 */
	private boolean ambientRequested;
	/**
	 * A single daemon thread runs loads one at a time in submission order and does not keep the
	 * JVM alive at exit.
	 */
	private static final ExecutorService MUSIC_WORKER =
			Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "map-music-prepare");
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * Tracks 100 and 101 are read as plain mp3 assets by name; any other track is read from
	 * "music/" + track and passed through Utils.decode. Either way the bytes go through
	 * Binary.write and the Music is opened from the matching path under Binary.directory. On
	 * Android this runs on the worker thread and touches no fields.
	 */
	private Music createMusic(int track) {
		if (track == 100 || track == 101) {
			String name = track == 100 ? "konoha-school-christmas-v1" : "leaf-village-christmas-v1";
			Binary.write(name, Utils.internal("music/" + name + ".mp3").readBytes(), "mp3");
			return Gdx.audio.newMusic(Utils.external(Binary.directory + name + ".mp3"));
		}
		byte[] music = Utils.decode(Utils.internal("music/" + track).readBytes());
		Binary.write("music" + track, music, "mp3");
		return Gdx.audio.newMusic(Utils.external(Binary.directory + "music" + track + ".mp3"));
	}

	/**
	 * Captures the generation at submit time. The task is skipped if the generation changed before
	 * it starts, and the finished Music is disposed if it changed before the callback runs.
	 * Example: a load is submitted at generation 3, stopMusic bumps it to 4, and the callback sees
	 * 3 != 4 and disposes.
	 */
	private void prepareMusic(int track, boolean ambient) {
		final int generation = musicGeneration;
		MUSIC_WORKER.execute(() -> {
			if (generation != musicGeneration) return;
			try {
				final Music music = createMusic(track);
				Gdx.app.postRunnable(() -> {
					if (generation != musicGeneration) {
						music.dispose();
						return;
					}
					if (ambient) {
						// If the slot was filled meanwhile, for example from idleMusic, the new
						// instance is surplus and disposed, so each slot holds one live Music.
						if (ambientMusic != null) {
							music.dispose();
							return;
						}
						ambientMusic = music;
						ambientTrack = track;
						// Clearing this makes the next play call apply volume and looping to the
						// new instance.
						configuredAmbient = null;
						if (ambientRequested) playAmbientMusic();
					} else {
						if (primaryMusic != null) {
							music.dispose();
							return;
						}
						primaryMusic = music;
						primaryTrack = track;
						configuredPrimary = null;
						// Primary starts as soon as it is ready; ambient starts only if it was
						// requested.
						playPrimaryMusic();
					}
				});
			} catch (Exception e) {
				// The error is logged and the slot stays null; a later setMusicEnabled submits a
				// fresh load.
				Utils.println("Music prepare " + track + ": " + e);
			}
		});
	}

	/**
	 * Paused tracks keyed by track number, kept in insertion order and capped at 4 by retainMusic;
	 * the first key is the oldest parked.
	 */
	private final LinkedHashMap<Integer, Music> idleMusic =
			new LinkedHashMap<Integer, Music>();

	/**
	 * Pauses a track and parks it for reuse; track -1 has no key, so that Music is disposed
	 * instead. Parking a track number already present disposes the older instance, and that key
	 * keeps its original place in eviction order. When a put makes 5 entries, the earliest
	 * inserted one is evicted and disposed, leaving 4.
	 */
	private void retainMusic(int track, Music music) {
		if (music == null) return;
		music.pause();
		if (track < 0) {
			music.dispose();
			return;
		}
		Music previous = idleMusic.put(track, music);
		if (previous != null && previous != music) previous.dispose();
		while (idleMusic.size() > 4) {
			Integer oldest = idleMusic.keySet().iterator().next();
			idleMusic.remove(oldest).dispose();
		}
	}

	/**
	 * Creates the instance on first call; the constructor then applies the saved sound and music
	 * settings.
	 */
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * stageId is still -2 here, so setMusicEnabled(true) takes the default case and loads no music
	 * yet.
	 */
	public SoundManager() {
		setSoundEnabled(mConfig.gI().readBoolean(0));
		setMusicEnabled(mConfig.gI().readBoolean(1));
	}

	// Stops all audio when the tab becomes inaudible; resumes music when it
	// becomes audible again and music is enabled
	public void setTabAudible(boolean audible) {
		// Beyond music and the effects array, this also stops the cached ambient effects and every
		// SoundEntry among the current GameSrc's active entries.
		if (!audible) {
			if (primaryMusic != null) primaryMusic.pause();
			if (ambientMusic != null) ambientMusic.pause();
			ambientPlaying = false;
			for (Sound s : sounds) if (s != null) s.stop();
			AmbientSoundCache.stop();
			GameSrc src = GameSrc.current();
			if (src != null) {
				for (Object entry : src.activeEntries) {
					if (entry instanceof SoundEntry) ((SoundEntry) entry).stopSound();
				}
			}
		} else if (mConfig.gI().readBoolean(1)) {
			// Resetting the deadline lets playPrimaryMusic check isPlaying now instead of waiting
			// out the one-second throttle.
			nextPrimaryCheck = 0;
			playPrimaryMusic();
			if (ambientRequested) playAmbientMusic();
		}
	}

	public void pauseAll() {
		try {
			// Cleared first so that pauseAmbient pauses the ambient track even if it was already
			// marked paused.
			ambientPaused = false;
			for (int i = 0; i < sounds.length; ++i) {
				if (sounds[i] != null) {
					sounds[i].pause();
				}
			}
			pausePrimary();
			pauseAmbient();
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	private void pausePrimary() {
		nextPrimaryCheck = 0;
		if (primaryMusic != null) primaryMusic.pause();
	}

	/**
	 * The ambientPaused guard makes repeated calls do nothing until playAmbientMusic resets the
	 * flag; clearing ambientRequested stops a pending load from starting ambient.
	 */
	public void pauseAmbient() {
		ambientRequested = false;
		if (ambientMusic != null && !ambientPaused) {
			ambientMusic.pause();
			ambientPlaying = false;
			ambientPaused = true;
		}
	}
	
	/**
	 * Disposes and nulls each slot, so setSoundEnabled can refill the array and play methods skip
	 * the empty slots.
	 */
	void disposeSounds() {
		AmbientSoundCache.dispose();
		try {
			for (int i = 0; i < sounds.length; ++i) {
				if (sounds[i] != null) {
					sounds[i].dispose();
					sounds[i] = null;
				}
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	/**
	 * Bumping the generation first makes any pending worker load discard its result. All parked
	 * and active tracks are disposed, but primaryTrack and ambientTrack keep their values.
	 */
	void stopMusic() {
		musicGeneration++;
		ambientRequested = false;
		for (Music music : idleMusic.values()) music.dispose();
		idleMusic.clear();
		try {
			if (primaryMusic != null) {
				primaryMusic.dispose();
				primaryMusic = null;
			}
			if (ambientMusic != null) {
				ambientMusic.dispose();
				ambientMusic = null;
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}
	
	/**
	 * Re-entering the same stage only nudges the primary track, while a new stage reruns
	 * setMusicEnabled with the saved flag to remap tracks. While muted the stage is still
	 * recorded and its tracks mapped (playing stays gated), so unmuting plays this map's music.
	 */
	public void setStage(int stage) {
		try {
			boolean sameStage = stageId == stage;
			stageId = stage;
			if (!sameStage || !muted && IsolatedGameBridge.audioAllowed()) {
				if (!sameStage) {
					setMusicEnabled(mConfig.gI().readBoolean(1));
				} else {
					playPrimaryMusic();
				}
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}
	
	/**
	 * Does nothing while VpsProfile.enabled(), and the flag is not saved then. Otherwise it saves
	 * the flag and disposes all effects; when on, it fills every slot by decoding "sound/" + i,
	 * writing it and opening it as a Sound, and calls Binary.deleteStartsWith("sound") once all
	 * slots are open.
	 */
	public void setSoundEnabled(final boolean on) {
		if (VpsProfile.enabled()) return;
		try {
			mConfig.gI().writeBoolean(0, on);
			disposeSounds();
			if (on) {
				AmbientSoundCache.preload();
				for (int i = 0; i < sounds.length; ++i) {
					try {
						byte[] data = Utils.decode(Utils.internal("sound/" + i).readBytes());
						Binary.write("sound" + i, data, "mp3");
						sounds[i] = Gdx.audio.newSound(Utils.external(Binary.directory + "sound" + i + ".mp3"));
					} catch (Exception e) {
						Utils.println("Sound load " + i + ": " + e);
					}
				}
				Binary.deleteStartsWith("sound");
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}
	
	public void setMusicEnabled(final boolean on) {
		if (VpsProfile.enabled()) return;
		// Done before anything else, so loads left from the previous stage are dropped and ambient
		// waits for a fresh playAmbientMusic call.
		musicGeneration++;
		ambientRequested = false;
		try {
			int wantedPrimary = -1;
			int wantedAmbient = -1;
			mConfig.gI().writeBoolean(1, on);
			if (!on) {
				stopMusic();
				primaryTrack = ambientTrack = -1;
				return;
			}
			if (on) {
				// Each stage gives a primary track wantedPrimary and an ambient track wantedAmbient, with -1
				// meaning none. For example, stage 60 gives primary 10 and ambient 4, and stage 87
				// gives ambient 9 only.
				switch (stageId) {
				case -1:
					wantedPrimary = 0;
					break;
				case 57:
					wantedPrimary = 17;
					break;
				case 60:
					wantedPrimary = 10;
					wantedAmbient = 4;
					break;
				case 69:
					wantedPrimary = 6;
					wantedAmbient = 14;
					break;
				case 83:
					wantedPrimary = 9;
					wantedAmbient = 2;
					break;
				case 68:
					wantedPrimary = 8;
					wantedAmbient = 2;
					break;
				case 61:
					wantedPrimary = 17;
					break;
				case 71:
					wantedPrimary = 18;
					break;
				case 79:
					wantedPrimary = 17;
					break;
				case 86:
					wantedPrimary = 100;
					break;
				case 87:
					wantedAmbient = 9;
					break;
				case 82:
					wantedPrimary = 18;
					break;
				case 70:
					wantedPrimary = 19;
					break;
				case 72:
					wantedPrimary = 19;
					break;
				case 56:
					wantedPrimary = 24;
					break;
				case 78:
					wantedPrimary = 24;
					break;
				case 63:
					wantedPrimary = 20;
					break;
				case 73:
					wantedPrimary = 20;
					break;
				case 88:
					wantedPrimary = 20;
					break;
				case 64:
					wantedPrimary = 21;
					break;
				case 74:
					wantedPrimary = 21;
					break;
				case 77:
					wantedPrimary = 21;
					break;
				case 65:
					wantedPrimary = 22;
					break;
				case 76:
					wantedPrimary = 22;
					break;
				case 66:
					wantedPrimary = 23;
					break;
				case 80:
					wantedPrimary = 23;
					break;
				case 81:
					wantedPrimary = 17;
					break;
				case 85:
					wantedPrimary = 1;
					wantedAmbient = 3;
					break;
				case 59:
					wantedPrimary = 12;
					wantedAmbient = 15;
					break;
				case 62:
					wantedAmbient = 13;
					break;
				case 102:
				case 105:
					wantedPrimary = 26;
					break;
				case 103:
				case 104:
					wantedPrimary = 27;
					break;
				case 75:
					wantedPrimary = 101;
					break;
				case 18:
				case 6:
				case 19:
				case 7:
					wantedPrimary = 25;
					break;
				default:
					// Stage without music: park the current tracks and reset state
					retainMusic(primaryTrack, primaryMusic);
					retainMusic(ambientTrack, ambientMusic);
					ambientMusic = null;
					primaryMusic = null;
					configuredAmbient = null;
					configuredPrimary = null;
					ambientTrack = -1;
					primaryTrack = -1;
					ambientPaused = false;
					ambientPlaying = false;
					return;
				}
				// A slot already holding the wanted track is kept as is, so going from stage 57 to
				// 61, both track 17, continues without a reload; any other track is parked.
				if (primaryTrack != wantedPrimary) {
					retainMusic(primaryTrack, primaryMusic);
					primaryMusic = null;
					configuredPrimary = null;
					primaryTrack = -1;
				}
				if (ambientTrack != wantedAmbient) {
					retainMusic(ambientTrack, ambientMusic);
					ambientMusic = null;
					configuredAmbient = null;
					ambientTrack = -1;
				} else if (ambientMusic != null) {
					// The same ambient track is paused so that it waits for playAmbientMusic,
					// matching the ambientPlaying reset below.
					ambientMusic.pause();
				}
				ambientPaused = false;
				ambientPlaying = false;
				configuredAmbient = null;
				configuredPrimary = null;
				if (wantedPrimary >= 0 && primaryMusic == null) {
					// Removing the parked instance from the cache hands it to the slot, so it is
					// never disposed by later evictions.
					primaryMusic = idleMusic.remove(wantedPrimary);
					if (primaryMusic != null) primaryTrack = wantedPrimary;
				}
				if (wantedAmbient >= 0 && ambientMusic == null) {
					ambientMusic = idleMusic.remove(wantedAmbient);
					if (ambientMusic != null) ambientTrack = wantedAmbient;
				}
				// On Android the slot stays null until prepareMusic's callback fills it; elsewhere
				// createMusic blocks the calling thread.
				boolean asynchronous = Gdx.app.getType()
						== Application.ApplicationType.Android;
				if (wantedPrimary >= 0 && primaryMusic == null) {
					if (asynchronous) {
						prepareMusic(wantedPrimary, false);
					} else {
						primaryMusic = createMusic(wantedPrimary);
						primaryTrack = wantedPrimary;
					}
				}
				if (wantedAmbient >= 0 && ambientMusic == null) {
					if (asynchronous) {
						prepareMusic(wantedAmbient, true);
					} else {
						ambientMusic = createMusic(wantedAmbient);
						ambientTrack = wantedAmbient;
					}
				}
				// After an asynchronous load primaryMusic may still be null here; the load's
				// callback starts it later.
				playPrimaryMusic();
			}
		} catch (Exception e) {
			Utils.println(e);
			// A track that did load still starts.
			playPrimaryMusic();
			return;
		}
	}
	
	/**
	 * Cheap to call repeatedly. A new instance is first given looping and a volume of 1.0 on stage
	 * 75, 0.20 on stage 59 and 0.70 otherwise. After that, isPlaying is queried at most once per
	 * second, and the track is restarted if it has stopped.
	 */
	public void playPrimaryMusic() {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (primaryMusic != null) {
					if (configuredPrimary != primaryMusic) {
						primaryMusic.setVolume(stageId == 75 ? 1.0f :
								stageId == 59 ? 0.20f : 0.70f);
						primaryMusic.setLooping(true);
						configuredPrimary = primaryMusic;
						nextPrimaryCheck = 0;
					}
					long now = System.nanoTime();
					if (now >= nextPrimaryCheck) {
						nextPrimaryCheck = now + 1_000_000_000L;
						if (!primaryMusic.isPlaying()) primaryMusic.play();
					}
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}

	public void playAmbientMusic() {
		// Recorded even when muted or not yet loaded, so a later load or a return to an audible
		// tab can start ambient.
		ambientRequested = true;
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (ambientMusic != null && !ambientPlaying) {
					if (configuredAmbient != ambientMusic) {
						// Volume is 1.0 on stage 69, 0.1 on stage 60 and 0.6 otherwise.
						ambientMusic.setVolume(stageId == 69 ? 1.0f
								: stageId == 60 ? 0.1f : 0.6f);
						ambientMusic.setLooping(true);
						configuredAmbient = ambientMusic;
					}
						ambientMusic.play();
					ambientPlaying = true;
					ambientPaused = false;
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}
	
	public void playTapSound() {
		if(!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[0] != null) {
					sounds[0].play();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}
	
	/**
	 * Maps an action code to an effect slot. Several actions share a slot, unknown codes fall back
	 * to slot 8, and classId is not read. A source that is not focused plays at 0.30 volume, a
	 * focused one at full volume.
	 */
	public void playEventSound(int classId, int action, boolean isFocused) {
		if (muted || !IsolatedGameBridge.audioAllowed()) return;
		Sound target;
		switch (action) {
		case 0:
			target = sounds[19];
			break;
		case 40:
			target = sounds[36];
			break;
		case 18:
			target = sounds[16];
			break;
		case 24:
			target = sounds[9];
			break;
		case 11:
			target = sounds[13];
			break;
		case 12:
			target = sounds[14];
			break;
		case 37:
			target = sounds[35];
			break;
		case 28:
			target = sounds[11];
			break;
		case 20:
			target = sounds[15];
			break;
		case 10:
		case 5:
		case 29:
			target = sounds[24];
			break;
		case 26:
			target = sounds[10];
			break;
		case 6:
		case 8:
			target = sounds[12];
			break;
		case 13:
		case 19:
			target = sounds[31];
			break;
		case 38:
			target = sounds[34];
			break;
		case 39:
			target = sounds[33];
			break;
		case 31:
			target = sounds[28];
			break;
		case 32:
			target = sounds[30];
			break;
		case 36:
			target = sounds[37];
			break;
		case 25:
			target = sounds[26];
			break;
		case 33:
			target = sounds[32];
			break;
		case 22:
		case 23:
			target = sounds[24];
			break;
		case 2:
			target = sounds[20];
			break;
		case 14:
		case 34:
			target = sounds[17];
			break;
		case 4:
		case 16:
			target = sounds[18];
		break;
		case 7:
			target = sounds[29];
			break;
		default:
			target = sounds[8];
		}
		try {
			// Slots are null while sound is disabled or before they load.
			if (target == null) return;
			if (!isFocused) {
				target.play(0.30f);
				return;
			}
			target.play(1.0f);
		} catch (Exception e) {
			Utils.println(e);
		}
	}
	
	public void playSound7() {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[7] != null) {
					sounds[7].play();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}
	
	public void playSound2() {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[2] != null) {
					sounds[2].play();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}
	
	/**
	 * Plays slot 3 at a fixed 0.70 volume.
	 */
	public void playSound3(float pitch) {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[3] != null) {
					sounds[3].play(0.70f);
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}

	public void playSound25(float pitch) {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[25] != null) {
					sounds[25].play(0.70f);
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}

	/**
	 * Not gated on muted or audioAllowed, so it can stop the effect after audio was disallowed.
	 */
	public void stopSound25() {
		try {
			if (sounds[25] != null) {
				sounds[25].stop();
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	public void playSound27() {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[27] != null) {
					sounds[27].play();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}

	public void playSound5() {
		if (!muted && IsolatedGameBridge.audioAllowed()) {
			try {
				if (sounds[5] != null) {
					sounds[5].play();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
	}
}
