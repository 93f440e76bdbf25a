/*
 * Simulates steam and lava bursts over one fixed 2064x762 scene from a JSON blueprint. The
 * constructor checks size, points and numeric ranges and throws IllegalArgumentException on any
 * mismatch. It then seeds a Random, so the same blueprint and the same update steps yield the same
 * bursts. update advances clamped time, drops expired bursts and spawns new ones when their
 * scheduled time arrives; flight and y give a drop's arc.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.util.Iterator;
import java.util.Random;

/** Lava physics and seeded burst construction for schema version 2 blueprints. */
final class GroundLavaModel {
	static final class Drop { float vx, vy, delay, r, spin, phase; }
	static final class Burst { boolean lava; float x, y, start, seed, drift, speed; Drop[] drops; }

	final JsonValue config;
	final Random rng;
	final java.util.List<Burst> bursts = new java.util.ArrayList<>();
	/**
	 * Rows of surfaces are {left, right, top, bottom}; rows of cracks are {x, y} emitter points.
	 */
	final float[][] surfaces, cracks;
	final float gravity, depositLife, coolSeconds;
	/** Drops per lava burst, read from data and limited to 1..32. */
	final int dropCount;
	/**
	 * nextSteam starts at 0, so steam spawns on the first update. The last-x values start far left
	 * of any valid point, so the first placement is always accepted.
	 */
	float time, nextSteam, nextLava = .35f, lastSteamX = -1000, lastLavaX = -1000;

	GroundLavaModel(JsonValue config) {
		if (config == null || config.getInt("schemaVersion", 0) != 2 || config.getInt("width") != 2064 || config.getInt("height") != 762)
			throw new IllegalArgumentException("Lava identity");
		this.config = config;
		surfaces = points(config.get("surfaces"), 4, 16);
		cracks = points(config.get("cracks"), 2, 20000);
		//Blueprint coordinates must lie inside the 2064x762 scene.
		for (float[] s : surfaces) if (s[0] < 0 || s[1] > 2064 || s[0] >= s[1] || s[2] < 0 || s[3] > 762 || s[2] >= s[3]) throw new IllegalArgumentException("Lava surface");
		for (float[] c : cracks) if (c[0] < 0 || c[0] > 2064 || c[1] < 0 || c[1] > 762) throw new IllegalArgumentException("Lava emitter");
		gravity = number(config, "gravity", 100, 1000); depositLife = number(config, "depositLifetime", .1f, 6); coolSeconds = number(config, "coolSeconds", .1f, 6);
		dropCount = config.getInt("dropsPerBurst"); if (dropCount < 1 || dropCount > 32) throw new IllegalArgumentException("Lava budget");
		range("steamInterval", .1f, 10); range("lavaInterval", .1f, 10); range("steamSpeed", 1, 400);
		rng = new Random(config.getLong("seed", 10749));
	}
	/**
	 * Rejects NaN and infinity as well as values outside lo..hi.
	 */
	private static float number(JsonValue o, String n, float lo, float hi) { float v = o.getFloat(n); if (!Float.isFinite(v) || v < lo || v > hi) throw new IllegalArgumentException(n); return v; }
	private static float[][] points(JsonValue v, int n, int max) {
		if (v == null || !v.isArray() || v.size < 1 || v.size > max) throw new IllegalArgumentException("Lava points");
		float[][] r = new float[v.size][n]; int i = 0;
		for (JsonValue p : v) { if (p.size != n) throw new IllegalArgumentException("Lava point shape"); for (int j = 0; j < n; j++) { r[i][j] = p.getFloat(j); if (!Float.isFinite(r[i][j])) throw new IllegalArgumentException("Nonfinite point"); } i++; }
		return r;
	}
	/**
	 * Requires a two-element [min, max] pair inside lo..hi, with min not above max.
	 */
	private void range(String k, float lo, float hi) { JsonValue v = config.get(k); if (v == null || v.size != 2 || v.getFloat(0) < lo || v.getFloat(1) > hi || !Float.isFinite(v.getFloat(0)) || !Float.isFinite(v.getFloat(1)) || v.getFloat(0) > v.getFloat(1)) throw new IllegalArgumentException(k); }
	float rand(float a, float b) { return a + rng.nextFloat() * (b - a); }
	float rand(String k) { JsonValue v = config.get(k); return rand(v.getFloat(0), v.getFloat(1)); }
	void update(float dt) {
		// Negative or non-finite steps are ignored, and each call advances at most 0.05 s.
		if (!Float.isFinite(dt) || dt < 0) return; time += Math.min(.05f, dt);
		// Lava bursts expire 6 s after their start, steam bursts after 1.9 s.
		for (Iterator<Burst> it = bursts.iterator(); it.hasNext();) { Burst b = it.next(); if (time - b.start > (b.lava ? 6 : 1.9f)) it.remove(); }
		if (time >= nextSteam) { float x = 0, y = 0;
			// Tries up to 12 random surface points for one more than 210 units from the last steam
			// x; otherwise the last try is used. The schedule advances even when the 64-burst cap
			// drops the new burst.
			Burst s=new Burst(); for(int a=0;a<12;a++){float[] r=surfaces[rng.nextInt(surfaces.length)]; x=rand(r[0],r[1]); y=rand(r[2],r[3]); if(Math.abs(x-lastSteamX)>210)break;} lastSteamX=x; s.x = x; s.y = y; s.start = time; s.seed = rand(0,100); s.drift = rand(-22,22); s.speed=rand("steamSpeed"); if(bursts.size()<64) bursts.add(s); nextSteam = time + rand("steamInterval"); }
		if (time >= nextLava) { Burst b=new Burst(); b.lava=true; for(int a=0;a<12;a++){float[] c=cracks[rng.nextInt(cracks.length)]; b.x=c[0]; b.y=c[1]; if(Math.abs(b.x-lastLavaX)>230)break;} lastLavaX=b.x; b.start=time; b.drops=new Drop[dropCount];
			// Horizontal speed stays within ±145, and is further limited so 1.15 s of motion keeps
			// the drop within x 40..2024. Example: at x 100, minVx is max(-145, -52.2) = -52.2 and
			// maxVx is 145.
			for(int i=0;i<dropCount;i++){Drop d=new Drop(); float minVx=Math.max(-145f,(40f-b.x)/1.15f); float maxVx=Math.min(145f,(2024f-b.x)/1.15f); d.vx=rand(minVx,maxVx); d.vy=rand(-345,-185); d.delay=rand(0,.24f); d.r=rand(3.5f,8); d.spin=rand(-7,7); d.phase=rand(0,6.28f); b.drops[i]=d;}
			if(bursts.size()<64)bursts.add(b); nextLava=time+rand("lavaInterval"); }
	}
	/**
	 * y below returns to b.y when vy*t + gravity*t*t is zero, that is at t = -vy/gravity. Example:
	 * vy -200 and gravity 400 give 0.5 s, with the drop 25 units above its start at 0.25 s.
	 */
	float flight(Drop d) { return -d.vy / gravity; }
	float y(Burst b, Drop d, float t) { return b.y + d.vy * t + gravity * t * t; }
}
