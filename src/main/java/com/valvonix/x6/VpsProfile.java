/*
 * Reads the VPS mode flag and clamped display settings from system properties.
 */
package com.valvonix.x6;

public final class VpsProfile {
    private VpsProfile() { }
    public static boolean enabled() { return Boolean.getBoolean("privirio.vps"); }
    /**
     * Out-of-range values are clamped, while unparsable values fall back to the default: fps "90"
     * gives 60, and "abc" gives 30.
     */
    public static int bounded(String key, int def, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(System.getProperty(key, String.valueOf(def))))); }
        catch (NumberFormatException ignored) { return def; }
    }
    public static int fps() { return bounded("privirio.vps.fps", 30, 30, 60); }
    public static int width() { return bounded("privirio.vps.width", 800, 640, 1280); }
    public static int height() { return bounded("privirio.vps.height", 480, 360, 720); }
}
