/*
 * Collects an asset of known size from chunks that must arrive in order with no gaps or overlaps.
 * It hands out the bytes only if their SHA-256 digest equals the expected hash. After finish
 * succeeds or the hash check fails, the instance holds no buffer, and any further append or finish
 * throws.
 */
package valvonix;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Assembles an asset from sequential chunks and checks its SHA-256 hash. */
public final class AssetAssembly implements AutoCloseable {
    public static final int MAX_CHUNK = 16 * 1024;
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    private byte[] bytes;
    private final byte[] expectedHash;
    private int offset;

    /**
     * The hash is copied, so close zeroes this copy and not the caller's array.
     */
    public AssetAssembly(int size, byte[] hash) throws IOException {
        if (size <= 0 || size > MAX_BYTES || hash == null
                || hash.length != 32) throw new IOException(
                "Invalid asset metadata");
        bytes = new byte[size];
        expectedHash = hash.clone();
    }

    /**
     * Each chunk must start exactly where the previous one ended. For example, 40000 bytes arrive
     * as 16384 bytes at 0, 16384 at 16384 and 7232 at 32768.
     */
    public synchronized void append(int start, byte[] chunk)
            throws IOException {
        if (bytes == null || chunk == null || chunk.length == 0
                || chunk.length > MAX_CHUNK || start != offset
                || chunk.length > bytes.length - offset) throw new IOException(
                "Invalid asset chunk");
        System.arraycopy(chunk, 0, bytes, offset, chunk.length);
        offset += chunk.length;
    }

    public synchronized byte[] finish() throws IOException {
        if (bytes == null || offset != bytes.length) throw new IOException(
                "Incomplete asset");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // On a mismatch the instance is closed before throwing, so the partial buffer is
            // dropped and cannot be finished again.
            if (!MessageDigest.isEqual(expectedHash, digest.digest(bytes))) {
                close();
                throw new IOException("Asset hash mismatch");
            }
            byte[] result = bytes;
            bytes = null; // the caller takes the array over
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Can be called more than once; it drops the buffer, resets the offset and zeroes the expected
     * hash.
     */
    @Override
    public synchronized void close() {
        bytes = null;
        offset = 0;
        Arrays.fill(expectedHash, (byte) 0);
    }
}
