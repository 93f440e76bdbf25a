/*
 * The game's files: a key/value store of small records under basePath + "rms/", the start-up packs
 * (<name>.valvonix) in basePath, temporary files (decoded sounds) in directory, and text fetched
 * from a URL. Image records (char_icon_<n>, client_<n>, tree_<n>, mapsmall_<n>, mapscale_<n>) live in
 * the image caches that every slot shares: in memory (SessionImageCache) in front of the disk cache
 * (PersistentImageCache). Records and temporary files are replaced atomically, so a reader, or a
 * Music that streams one of the files, never sees a half-written file.
 */
package valvonix;

import com.privirio.assets.SessionImageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Binary {
    /** Folder of the start-up packs; the bridge sets it before the game starts. */
    public static String basePath = "animesoft/1/";
    /** Folder of the temporary files; follows basePath through init. */
    public static String directory = basePath + "tmp/";

    /** Points directory at basePath and makes both folders. */
    public static void init() {
        directory = basePath + "tmp/";
        new File(directory).mkdirs();
        new File(basePath, "rms").mkdirs();
    }

    private static File record(String key) {
        return new File(new File(basePath, "rms"), key);
    }

    private static void replace(File target, byte[] data) throws IOException {
        File folder = target.getParentFile();
        folder.mkdirs();
        File part = File.createTempFile(target.getName(), ".part", folder);
        try {
            Files.write(part.toPath(), data);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            part.delete();
        }
    }

    /** The record's bytes, or null when there is none. */
    public static byte[] read(String key) {
        if (SessionImageCache.accepts(key)) return SessionImageCache.get(key);
        File file = record(key);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Utils.println(e);
            return null;
        }
    }

    public static void write(String key, byte[] data) {
        if (SessionImageCache.accepts(key)) {
            SessionImageCache.put(key, data);
            return;
        }
        try {
            replace(record(key), data);
        } catch (IOException e) {
            Utils.println(e);
        }
    }

    public static String readUTF(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static void writeUTF(String key, String value) {
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes directory + name + "." + extension, for a player that needs a real file. */
    public static void write(String name, byte[] data, String extension) {
        try {
            replace(new File(directory, name + "." + extension), data);
        } catch (IOException e) {
            Utils.println(e);
        }
    }

    /** Deletes the temporary files whose names start with prefix. */
    public static void deleteStartsWith(String prefix) {
        File[] files = new File(directory).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(prefix)) file.delete();
        }
    }

    /** The bytes of the start-up pack basePath + name + ".valvonix", through the pack hook. */
    public static byte[] readPack(String name) throws IOException {
        return Utils.decode(Files.readAllBytes(new File(basePath, name + ".valvonix").toPath()));
    }

    /** An image from its record (see read) or else from its pack in basePath; null when neither. */
    public static mImage createImage(String name) {
        try {
            byte[] data = read(name);
            if (data == null) data = readPack(name);
            return mImage.createImage(data, 0, data.length);
        } catch (Exception e) {
            Utils.println("image " + name + ": " + e);
            return null;
        }
    }

    /** Text at url (UTF-8), trying up to attempts times; null when every attempt fails. */
    public static String loadText(String url, int attempts) {
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() != 200) {
                    throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Utils.println("load " + url + ": " + e);
            }
        }
        return null;
    }
}
