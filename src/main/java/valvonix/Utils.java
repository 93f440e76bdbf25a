/*
 * Small services the game shares: file handles for bundled assets and local files, logging,
 * string splitting and formatting, random values, the clock, and the server list address. The
 * decode/encode hooks are where packed assets would be unpacked; the files shipped here are
 * plain, so the hooks hand the bytes back as they are.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class Utils {
    /** The server list address; the same setting the resource window reads. */
    public static String serverListUrl = System.getProperty("privirio.serverlist", "https://game-server.example/static/serverlist.txt");
    /** Milliseconds added to the local clock to get the server's. */
    public static long timeAdd;
    private static final Random random = new Random();

    public static FileHandle internal(String path) {
        return Gdx.files.internal(path);
    }

    public static FileHandle external(String path) {
        return Gdx.files.absolute(new File(path).getAbsolutePath());
    }

    public static byte[] decode(byte[] data) {
        return data;
    }

    public static byte[] encode(byte[] data) {
        return data;
    }

    public static void println(String text) {
        System.out.println(text);
    }

    public static void println(Throwable error) {
        System.err.println("[" + Thread.currentThread().getName() + "] " + error);
        error.printStackTrace();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Splits on a literal separator; "\\n" also splits on a real line break. */
    public static String[] split(String text, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        String normalized = "\\n".equals(separator) ? text.replace("\\n", "\n") : text;
        String by = "\\n".equals(separator) ? "\n" : separator;
        int start = 0, index;
        while ((index = normalized.indexOf(by, start)) >= 0) {
            parts.add(normalized.substring(start, index));
            start = index + by.length();
        }
        parts.add(normalized.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Puts value where the template says "#". */
    public static String replaceAll(String template, String value) {
        return template.replace("#", value);
    }

    /** A random string of letters and digits. */
    public static String randomAlphanumeric(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }

    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }

    /** A random value from min to max inclusive. */
    public static int nextInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static boolean nextBoolean() {
        return random.nextBoolean();
    }

    /** Thousands grouped with dots: 1234567 gives "1.234.567". */
    public static String numberFormat(long value) {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(value);
    }

    public static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /** The server's clock in milliseconds. */
    public static long time() {
        return System.currentTimeMillis() + timeAdd;
    }

    /** Low graphics modes (config byte 18 above 1) leave out optional effects. */
    public static boolean hideOptionalEffects() {
        return mConfig.gI().readByte(18) > 1;
    }

    // ---- world painting ----
    /** The lowest graphics mode (config byte 18 at 3) leaves out the map's NPC bodies. */
    public static boolean skipEntityPaint() {
        return mConfig.gI().readByte(18) >= 3;
    }

    /** A template part's transform as a drawing transform (0 plain, 1 flipped, 2 mirrored, 3 both). */
    public static int transform(int transform) {
        return transform & 3;
    }

    /** The same transform mirrored left to right: plain and mirrored swap, as do flipped and both. */
    public static int mirrorTransform(int transform) {
        return (transform & 3) ^ 2;
    }

    /** The distance between two entities' points on the map, in whole units. */
    public static int getRange(Entity a, Entity b) {
        return (int) Math.round(Math.hypot(a.cx - b.cx, a.cy - b.cy));
    }
}
