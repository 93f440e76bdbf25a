/*
 * Keeps byte blobs on disk under a root directory, one subdirectory per namespace, each file named
 * by the content digest that SpinePackage.sha256 yields so every read can check what it returns.
 * read and write find the same path through scope, and each write that publishes an entry then
 * calls prune to bound total size across all namespaces. All entry points lock the class, so
 * reads, writes and pruning in one process never interleave. Modification time is the shared
 * recency signal: read and write refresh it, and prune sorts by it.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class CiphertextDiskCache {
    /**
     * Total byte budget across every namespace, and also the largest single blob write accepts.
     */
    static final long BUDGET = 100000000L;

    private CiphertextDiskCache() {
    }

    // One subdirectory per namespace, named by the hash of its id; symlinked directories are refused.
    private static File scope(File root, String namespaceId) throws Exception {
        File directory = new File(root, SpinePackage.sha256(namespaceId.getBytes("UTF-8")));
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cache directory unavailable");
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) throw new IOException("Cache symlink refused");
        return directory;
    }

    static synchronized byte[] read(File root, String namespaceId, String digest, int expected) throws Exception {
        // A malformed digest, a size outside the fixed range, a wrong length or a content mismatch
        // all yield null rather than an exception, so callers treat them alike as misses.
        if (!digest.matches("[a-f0-9]{64}") || expected < 1 || expected > BUDGET) return null;
        File directory = scope(root, namespaceId);
        File file = new File(directory, digest + ".bin");
        if (!file.isFile() || !file.getCanonicalFile().equals(file.getAbsoluteFile()) || file.length() != expected) {
            return null;
        }
        byte[] ciphertext = new byte[expected];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(ciphertext);
            // A trailing byte means the file grew after the length check, so it counts as a miss.
            if (input.read() != -1) return null;
        }
        if (!SpinePackage.sha256(ciphertext).equals(digest)) return null;
        // Touch the entry so pruning treats it as recently used.
        file.setLastModified(System.currentTimeMillis());
        return ciphertext;
    }

    static synchronized void write(File root, String namespaceId, String digest, byte[] ciphertext) throws Exception {
        // Unlike read, a failed check throws, so bytes are never stored under a digest they don't
        // hash to.
        if (!digest.matches("[a-f0-9]{64}") || ciphertext.length > BUDGET || !SpinePackage.sha256(ciphertext).equals(digest)) {
            throw new IOException("Cache integrity");
        }
        File directory = scope(root, namespaceId);
        File file = new File(directory, digest + ".bin");
        if (file.exists() && !file.getCanonicalFile().equals(file.getAbsoluteFile())) throw new IOException("Cache symlink refused");
        // The temporary file sits in the same directory, so the rename publishes a complete entry
        // and readers never see a partial one; the sync runs before that rename.
        File temporary = File.createTempFile("cipher-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(ciphertext);
                output.getFD().sync();
            }
            // Keep a valid existing entry; replace a corrupt one.
            if (file.exists()) {
                // The nested call reenters the same class lock; non-null means an identical
                // verified entry exists, so this returns without pruning and the finally block
                // removes the temporary copy.
                if (read(root, namespaceId, digest, ciphertext.length) != null) return;
                if (!file.delete()) throw new IOException("Invalid cache replacement failed");
            }
            if (!temporary.renameTo(file)) throw new IOException("Cache publish failed");
            file.setLastModified(System.currentTimeMillis());
        } finally {
            if (temporary.exists()) temporary.delete();
        }
        // The new file is passed as required so it survives even when it is the oldest entry.
        prune(root, file, BUDGET);
    }

    // Deletes least recently used entries until the total size fits the budget, sparing the required file.
    static synchronized void prune(File root, File required, long budget) throws Exception {
        List<File> files = new ArrayList<File>();
        long total = 0L;
        File[] scopes = root.listFiles();
        if (scopes == null) return;
        for (File directory : scopes) {
            // Only names this class creates are counted, so other content under root is never
            // measured or deleted.
            if (!directory.getName().matches("[a-f0-9]{64}") || !directory.isDirectory()
                    || !directory.getCanonicalFile().equals(directory.getAbsoluteFile())) continue;
            File[] children = directory.listFiles();
            if (children == null) continue;
            for (File file : children) {
                if (!file.getName().matches("[a-f0-9]{64}\\.bin") || !file.isFile()
                        || !file.getCanonicalFile().equals(file.getAbsoluteFile())) continue;
                files.add(file);
                total += file.length();
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first: with budget 100 and entries of 60 (oldest), 50 and 30, the total is 140,
        // and deleting the 60 leaves 80 and stops. A failed delete leaves the total unchanged.
        for (File file : files) {
            if (total <= budget) return;
            if (file.equals(required)) continue;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }
}
