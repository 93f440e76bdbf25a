/*
 * Collects per-frame timings for numbered sections of the game loop and reports them as rolling
 * five-second summaries. Each frame, frameStart commits the previous frame's section times into
 * window sums and maxima. Those times come from begin/end pairs, hudPart marks and bodyType calls.
 * Once a window has elapsed, flush logs averages, the 1% low, spike counts, render counters and
 * per-class body costs, rebuilds the overlay text and clears the window. All state is static and
 * only traceSink is volatile, so calls belong on one thread, with frameStart once at the top of
 * each frame.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.Arrays;

public final class FrameProfiler
{
	public static boolean enabled = true;
	public static boolean overlayEnabled = false;

	/** Section keys. FRAME is synthetic (set by {@link #frameStart}). */
	public static final int UPDATE = 0;
	public static final int PAINT = 1;
	public static final int SPINE = 2;
	public static final int STAGE = 3;
	public static final int CLEANUP = 4;
	/** Character costume and visual breakdown. */
	public static final int COSTUME_LOAD = 5;
	public static final int COSTUME_POSE = 6;
	public static final int VISUAL_LOAD = 7;
	/** Paint-phase breakdown. */
	public static final int WORLD = 8;
	public static final int HUD = 9;
	public static final int MAP_BACKGROUND = 10;
	public static final int ENTITY_BODIES = 11;
	public static final int ENTITY_OVERLAYS = 12;

	/**
	 * Never opened with begin: frameStart writes the whole frame duration here, commitFrame sums
	 * it like the other sections, and the reports skip it.
	 */
	public static final int FRAME = 13;

	public static final int PRE_WORLD = 14;
	public static final int PRELOAD = 15;
	public static final int POST_WORLD = 16;
	public static final int CHAR_BODY = 17;
	public static final int MOB_BODY = 18;
	public static final int OTHER_BODY = 19;
	public static final int HUD_BASE = 20;
	public static final int HUD_TEXT = 21;
	public static final int HUD_BUTTONS = 22;
	public static final int HUD_TARGETS = 23;
	public static final int ZOOM_RESTORE = 24;
	public static final int ZOOM_CONTROLS = 25;
	//Further HUD sections.
	public static final int HUD_UPLOAD = 26;
	public static final int HUD_PORTRAIT = 27;

	/**
	 * Indexed by section key, so the order must match the constants above. Its length sizes every
	 * per-section array through SECTIONS, so a new section needs both a constant and a name here.
	 */
	private static final String[] NAMES =
	{"update", "paint", "spine", "stage", "cleanup", "costumeLoad", "costumePose", "visualLoad",
		"world", "hud", "mapBackground", "entityBodies", "entityOverlays", "frame", "preWorld",
		"preload", "postWorld", "charBody", "mobBody", "otherBody", "hudBase", "hudText",
		"hudButtons", "hudTargets", "zoomRestore", "zoomControls", "hudUpload", "hudPortrait"};
	/**
	 * Keyed by simple class name; each value is {total nanos, largest single nanos, call count}
	 * for the current window, cleared by flush.
	 */
	private static final java.util.Map<String, long[]> bodyTypes = new java.util.HashMap<>();
	/**
	 * Keyed by Class identity so getSimpleName runs once per class; two classes with the same
	 * simple name still share one bodyTypes bucket.
	 */
	private static final java.util.IdentityHashMap<Class<?>, String> classNames = new java.util.IdentityHashMap<>();

	/** Per-object timing bucketed by class simple name. The name is cached per class
	 * to keep accounting cheap. */
	public static void bodyType(Object body, long nanos)
	{
		if (!enabled) return;
		Class<?> key = body.getClass();
		String name = classNames.get(key);
		if (name == null)
		{
			name = key.getSimpleName();
			classNames.put(key, name);
		}
		long[] v = bodyTypes.get(name);
		// Example: calls of 2 ms and then 5 ms for one class leave {7 ms, 5 ms, 2}, held in
		// nanoseconds.
		if (v == null) bodyTypes.put(name, v = new long[3]);
		v[0] += nanos;
		v[1] = Math.max(v[1], nanos);
		v[2]++;
	}

	/**
	 * Window counters that flush reports and zeroes; caveSlowLogs caps the extra spike logs
	 * allowed for map 107.
	 */
	private static int hudRebuilds;
	private static int clipReuses;
	private static int caveSlowLogs;
	static void reusedHudClip()
	{
		if (enabled) clipReuses++;
	}

	/** Finer HUD segments. hudPart adds the time since the given mark and returns a
	 * new mark, so consecutive parts chain without overlapping. */
	private static final long[]hudParts=new long[8];
	static long hudMark(){return enabled?System.nanoTime():0;}
	/**
	 * A zero mark means profiling was off at hudMark, so the part is skipped and zero is passed on
	 * to the next call. Example: a mark at 10 ms and a part-2 call at 13 ms add 3 ms to slot 2 and
	 * return the 13 ms mark.
	 */
	static long hudPart(int part,long mark){if(mark==0)return 0;long now=System.nanoTime();hudParts[part]+=now-mark;return now;}
	public static void hudRebuild()
	{
		if (enabled) hudRebuilds++;
	}

	private static final int SECTIONS = NAMES.length;
	private static final long WINDOW_MS = 5000;
	private static final int MAX_FRAMES = 2048;
	/**
	 * start holds the open begin time per section, frameNs the current frame's totals, and sumNs
	 * and maxNs the window's totals and worst single frame.
	 */
	private static final long[] start = new long[SECTIONS];
	private static final long[] frameNs = new long[SECTIONS];
	private static final long[] sumNs = new long[SECTIONS];
	private static final long[] maxNs = new long[SECTIONS];
	/**
	 * Only the first MAX_FRAMES frame times of a window are kept; sorted is scratch space for the
	 * percentile in flush.
	 */
	private static final float[] frameMs = new float[MAX_FRAMES];
	private static final float[] sorted = new float[MAX_FRAMES];
	private static final int[] tickHistogram = new int[4]; // last bucket means >=3
	private static int frames;
	private static int spikes33;
	private static int spikes50;

	private static int renderCalls;
	private static int maxRenderCalls;
	private static int gcEvents;
	private static int textureBinds, shaderSwitches;
	private static long lastFrameStart, windowStart, lastHeap;
	/**
	 * Stays empty until the first flush, which keeps drawOverlay silent before then.
	 */
	private static String overlay = "";

	/** Optional nested-scope sink. */
	public interface TraceSink
	{
		void begin(String label);

		void end();
	}

	/**
	 * Read once into a local in begin and end so that the null check and the call see the same
	 * sink.
	 */
	public static volatile TraceSink traceSink;

	private FrameProfiler()
	{
	}

	//Per-phase batch submission and texture-change counts, taken as deltas
	//of the DiagnosticSpriteBatch counters between begin and end.
	private static final long[]drawStart=new long[SECTIONS],textureStart=new long[SECTIONS];
	private static final long[]phaseDraws=new long[SECTIONS],phaseTextures=new long[SECTIONS];
	private static boolean batchPhase(int section)
	{
		return section==WORLD || section==ENTITY_BODIES || section==ENTITY_OVERLAYS || section==HUD_BUTTONS || section==POST_WORLD;
	}
	/**
	 * Per-object sections (spine, costume, visual and body types) are still timed but are not
	 * passed to the trace sink.
	 */
	private static boolean traceSection(int section){
		return section!=SPINE && section!=COSTUME_LOAD && section!=COSTUME_POSE && section!=VISUAL_LOAD
			&& section!=CHAR_BODY && section!=MOB_BODY && section!=OTHER_BODY;
	}

	public static void begin(int section)
	{
		if (!enabled) return;
		// Each section holds one open start time, so a second begin before end replaces it.
		start[section] = System.nanoTime();
		if(batchPhase(section)){drawStart[section]=DiagnosticSpriteBatch.submissions;textureStart[section]=DiagnosticSpriteBatch.textureChanges;}
		TraceSink sink = traceSink;
		if (sink != null && traceSection(section)) sink.begin(NAMES[section]);
	}

	public static void end(int section)
	{
		if (!enabled) return;
		TraceSink sink = traceSink;
		if (sink != null && traceSection(section)) sink.end();
		// Elapsed time accumulates, so a section entered several times in one frame reports the
		// sum.
		frameNs[section] += System.nanoTime() - start[section];
		if(batchPhase(section)){phaseDraws[section]+=DiagnosticSpriteBatch.submissions-drawStart[section];phaseTextures[section]+=DiagnosticSpriteBatch.textureChanges-textureStart[section];}
	}

	/** Commits the previous frame's measurements and resets accumulators. */
	public static void frameStart()
	{
		if (!enabled) return;
		long now = System.nanoTime();
		// windowStart is zero only before the first frame or after resetTiming. When there is no
		// previous frame, the call just sets lastFrameStart.
		if (windowStart == 0) windowStart = now;
		if (lastFrameStart != 0)
		{
			// Section times were measured during the frame ending now, so they are committed
			// before the clear below.
			long frame = now - lastFrameStart;
			frameNs[FRAME] = frame;
			commitFrame(frame);
		}
		for (int i = 0; i < SECTIONS; i++) frameNs[i] = 0;
		Arrays.fill(hudParts,0);
		lastFrameStart = now;

		// Coarse GC proxy: a drop of more than 512 KiB in used heap between frames
		// counts as a collection.
		Runtime rt = Runtime.getRuntime();
		long heap = rt.totalMemory() - rt.freeMemory();
		// A lastHeap of zero skips the first comparison. Example: 40 MiB used and then 39 MiB is a
		// 1 MiB drop, which exceeds 512 KiB and counts one event.
		if (lastHeap != 0 && heap < lastHeap - 512 * 1024) gcEvents++;
		lastHeap = heap;

		// Checked after the commit, so the frame that crosses five seconds belongs to the window
		// it closes.
		if ((now - windowStart) / 1_000_000L >= WINDOW_MS) flush(now);
	}

	/**
	 * Tallies the model updates run this frame; 3 or more share the last bucket.
	 */
	public static void ticks(int frameTicks)
	{
		// Example: 0 ticks lands in bucket 0, 5 ticks in bucket 3, and a negative count is clamped
		// into bucket 0.
		if (enabled) tickHistogram[Math.min(3, Math.max(0, frameTicks))]++;
	}

	/**
	 * Accumulates draw-call, texture-bind and shader-switch counts for the frame.
	 */
	public static void renderCalls(int calls, int textureBinds, int shaderSwitches)
	{
		if (!enabled) return;
		renderCalls += calls;
		FrameProfiler.textureBinds += textureBinds;
		FrameProfiler.shaderSwitches += shaderSwitches;
		// Compares one call's count, so this is a per-frame maximum only when the method runs once
		// per frame.
		if (calls > maxRenderCalls) maxRenderCalls = calls;
	}

	/** Restarts frame timing and clears the current window's statistics. */
	public static void resetTiming()
	{
		// Zeroing both timestamps makes the next frameStart open a fresh window without committing
		// a frame that spans the pause.
		lastFrameStart = 0;
		windowStart = 0;
		shaderSwitches = textureBinds = gcEvents = maxRenderCalls = renderCalls = spikes50 = spikes33 = frames = 0;
		clipReuses = hudRebuilds = 0;
		bodyTypes.clear();
		Arrays.fill(sumNs, 0);
		Arrays.fill(phaseDraws, 0);
		Arrays.fill(phaseTextures, 0);
		Arrays.fill(maxNs, 0);
		Arrays.fill(tickHistogram, 0);
	}

	private static void commitFrame(long ns)
	{
		float ms = ns / 1_000_000f;
		// frames keeps counting past the cap so the average FPS stays right, while the percentile
		// uses only the recorded frames.
		if (frames < MAX_FRAMES) frameMs[frames] = ms;
		frames++;
		if (ms > 33.4f) spikes33++;
		if (ms > 50f) spikes50++;
		// Frames over 50 ms always log. Frames over 33.4 ms log only on map 107, and the
		// post-increment runs only in that case, allowing three such logs per window.
		if(ms>50f||(ms>33.4f&&GameSrc.gI().mapID==GroundMapPolicy.MAP_ID&&caveSlowLogs++<3))
		{
			StringBuilder s=new StringBuilder("frame=").append(Canvas.renderFrame).append(" map=").append(GameSrc.gI().mapID).append(" totalMs=").append(round(ms));
			for(int i=0;i<SECTIONS;i++) if(i!=FRAME&&frameNs[i]>=1_000_000) s.append(' ').append(NAMES[i]).append('=').append(round(frameNs[i]/1_000_000f));
			// Sum of the paint subsections; what is left of PAINT prints as paintUnscoped, clamped
			// at zero when the subsections add up to more.
			long accounted=frameNs[PRE_WORLD]+frameNs[PRELOAD]+frameNs[WORLD]+frameNs[POST_WORLD]+frameNs[ZOOM_RESTORE]+frameNs[ZOOM_CONTROLS];
			s.append(" paintUnscoped=").append(round(Math.max(0,frameNs[PAINT]-accounted)/1_000_000f));
			for(int i=0;i<hudParts.length;i++)if(hudParts[i]>=1_000_000)s.append(" hudPart").append("0OQSPRTU".charAt(i)).append('=').append(round(hudParts[i]/1_000_000f));
			if(Gdx.app!=null)Gdx.app.log("FrameSpike",s.toString());
		}
		for (int i = 0; i < SECTIONS; i++)
		{
			// FRAME takes the measured frame time directly instead of its frameNs slot.
			long d = i == FRAME ? ns : frameNs[i];
			sumNs[i] += d;
			if (d > maxNs[i]) maxNs[i] = d;
		}
	}

	private static void flush(long now)
	{
		int n = Math.min(frames, MAX_FRAMES);
		// With no frames, the window restarts without logging and the overlay keeps its old text.
		if (n == 0)
		{
			windowStart = now;
			return;
		}
		float seconds = (now - windowStart) / 1_000_000_000f;
		// Uses the full frame count over the real elapsed time, not the window constant.
		float avgFps = frames / seconds;
		// 1% low: average of the slowest 1% of frame times recorded this window.
		System.arraycopy(frameMs, 0, sorted, 0, n);
		Arrays.sort(sorted, 0, n);
		// Example: 250 frames give onePct 2. If the two slowest are 40 and 60 ms, they average 50
		// ms and give a 1% low of 20 FPS. Under 200 frames, only the slowest frame is used.
		int onePct = Math.max(1, n / 100);
		float sumPct = 0f;
		for (int i = n - onePct; i < n; i++) sumPct += sorted[i];
		float onePctLowFps = 1000f / (sumPct / onePct);

		StringBuilder line = new StringBuilder(256);
		line.append("fps avg=").append(round(avgFps)).append(" 1%low=").append(round(onePctLowFps)).append(" max=").append(round(sorted[n - 1])).append("ms >33ms=").append(spikes33).append(" >50ms=").append(spikes50);
		line.append(" gc~").append(gcEvents).append(" draw avg=").append(renderCalls / Math.max(1, frames)).append(" max=").append(maxRenderCalls).append(" binds=").append(textureBinds / Math.max(1, frames)).append(" shaderSw=").append(shaderSwitches / Math.max(1, frames)).append(" ticks[0/1/2/3+]=").append(tickHistogram[0]).append('/').append(tickHistogram[1]).append('/').append(tickHistogram[2]).append('/').append(tickHistogram[3]).append(" hudRebuilds=").append(hudRebuilds).append(" clipReuses=").append(clipReuses);
		for (int i = 0; i < SECTIONS; i++)
		{
			if (i == FRAME) continue;
			// Each section prints its average per committed frame and its worst single frame, both
			// in ms.
			line.append(' ').append(NAMES[i]).append('=').append(round(sumNs[i] / 1_000_000f / frames)).append('/').append(round(maxNs[i] / 1_000_000f)).append("ms");
		}
		for(int i=0;i<SECTIONS;i++)if(batchPhase(i))line.append(" batch:").append(NAMES[i]).append('=').append(round(phaseDraws[i]/(float)frames)).append("draw/").append(round(phaseTextures[i]/(float)frames)).append("tex");
		Arrays.fill(phaseDraws,0);Arrays.fill(phaseTextures,0);
		// Each class prints its average per frame, worst single call and call count; the map is
		// then cleared for the next window.
		for(java.util.Map.Entry<String,long[]>e:bodyTypes.entrySet()){long[]v=e.getValue();line.append(" type:").append(e.getKey()).append('=').append(round(v[0]/1_000_000f/frames)).append('/').append(round(v[1]/1_000_000f)).append("ms count=").append(v[2]);}
		bodyTypes.clear();
		String text = line.toString();
		if (Gdx.app != null) Gdx.app.log("Perf", text);
		else System.out.println("[Perf] " + text);

		overlay = "FPS " + round(avgFps) + " | 1%low " + round(onePctLowFps) + " | spike " + spikes33 + " | upd " + round(sumNs[UPDATE] / 1_000_000f / frames) + " paint " + round(sumNs[PAINT] / 1_000_000f / frames) + " spine " + round(sumNs[SPINE] / 1_000_000f / frames) + "ms | draw " + renderCalls / Math.max(1, frames);

		// Opt-in through a JVM system property. Past 512 KiB the file is deleted and a new one
		// started, and write failures are ignored.
		if (Boolean.getBoolean("privirio.perf.diskLog"))
		{
			try
			{
				FileHandle out = Gdx.files.local("fps_profile.log");
				if (out.exists() && out.length() > 524_288) out.delete();
				out.writeString(System.currentTimeMillis() + " " + text + "\n", true);
			}
			catch (Throwable ignored)
			{
			}
		}

		gcEvents = maxRenderCalls = renderCalls = spikes50 = spikes33 = frames = caveSlowLogs = clipReuses = hudRebuilds = 0;
		shaderSwitches = textureBinds = 0;
		Arrays.fill(sumNs, 0);
		Arrays.fill(maxNs, 0);
		Arrays.fill(tickHistogram, 0);
		windowStart = now;
	}

	private static float round(float v)
	{
		// Rounds to one decimal: 16.666 becomes 166.66, rounds to 167 and returns 16.7.
		return Math.round(v * 10f) / 10f;
	}

	public static void drawOverlay(Graphics graphics)
	{
		// Returns early until the first flush fills overlay; drawing errors are swallowed.
		if (!enabled || !overlayEnabled || overlay.length() == 0) return;
		try
		{
			mFont.drawString(mFont.defaultFont, graphics, overlay, 4, 2, 0, 0xFFFFFFFF, 0xFF000000);
		}
		catch (RuntimeException ignored)
		{
		}
	}
}
