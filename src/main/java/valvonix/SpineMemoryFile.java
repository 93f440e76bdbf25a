/*
 * Presents a map of entry name to bytes as a read-only libGDX FileHandle, so loaders can read
 * decoded package entries without a disk. parent, child and sibling build new handles over the
 * same map, so relative lookups such as an atlas finding its page image stay inside one package.
 * Names are checked on every construction.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

public final class SpineMemoryFile extends FileHandle {
    private final Map<String, byte[]> entries;
    private final String name;

    public SpineMemoryFile(Map<String, byte[]> entries, String name) {
        // The name is validated before the superclass constructor sees it.
        super(validate(name));
        this.entries = entries;
        this.name = name;
    }

    /**
     * Returns a handle over a single-entry map holding only this entry's byte array, so the rest
     * of the package map is no longer referenced.
     */
    public SpineMemoryFile detach() {
        byte[] data = entries.get(name);
        if (data == null) throw new GdxRuntimeException("Missing memory asset: " + name);
        return new SpineMemoryFile(Collections.singletonMap(name, data), name);
    }

    /**
     * Rejects absolute names, backslashes, colons, and any "." or ".." segment. The empty name is
     * accepted and acts as the package root.
     */
    private static String validate(String path) {
        if (path == null || path.startsWith("/") || path.contains("\\")
                || path.contains(":")) {
            throw new IllegalArgumentException("Invalid memory asset path");
        }
        for (String part : path.split("/", -1)) {
            if (part.equals("..") || part.equals(".")) {
                throw new IllegalArgumentException("Invalid memory asset path");
            }
        }
        return path;
    }

    @Override public String path() { return name; }
    @Override public boolean exists() { return entries.containsKey(name); }
    @Override public long length() {
        byte[] data = entries.get(name);
        return data == null ? 0L : data.length;
    }
    @Override public InputStream read() {
        byte[] data = entries.get(name);
        if (data == null) throw new GdxRuntimeException("Missing memory asset: " + name);
        return new ByteArrayInputStream(data);
    }
    /**
     * The parent of "a.atlas" is the root "", and the parent of "" is again "", because
     * lastIndexOf returns -1.
     */
    @Override public FileHandle parent() {
        int slash = name.lastIndexOf('/');
        return new SpineMemoryFile(entries, slash < 0 ? "" : name.substring(0, slash));
    }
    @Override public FileHandle child(String child) {
        if (child.isEmpty()) throw new IllegalArgumentException("Empty child");
        validate(child);
        // From the root the child name is used bare, so no leading slash ever appears.
        return new SpineMemoryFile(entries, name.isEmpty() ? child : name + "/" + child);
    }
    /**
     * Example: "dir/a.atlas".sibling("a.png") resolves to "dir/a.png".
     */
    @Override public FileHandle sibling(String sibling) { return parent().child(sibling); }
    @Override public File file() { throw new UnsupportedOperationException("Memory assets have no disk file"); }
    public OutputStream write(boolean append) {
        throw new UnsupportedOperationException("Read-only memory assets");
    }
}
