/*
 * Reads frame bodies of a known length and inflates zlib-compressed frames. Both paths are capped
 * at MAX_FRAME_BYTES (16 MiB), and every failure is raised as an IOException.
 */
package valvonix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class FrameInput {
	public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

	private FrameInput() {
	}

	public static byte[] readBody(DataInputStream in, int length) throws IOException {
		// A length is checked before allocating, so a negative or oversized value never creates a
		// buffer.
		if (length < 0 || length > MAX_FRAME_BYTES) {
			throw new IOException("Invalid frame length: " + length);
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	public static byte[] inflate(byte[] compressed) throws IOException {
		Inflater inflater = new Inflater();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			inflater.setInput(compressed);
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// Comparing count with the room left, instead of adding the two, avoids int
				// overflow and rejects a frame before it is written.
				if (count > MAX_FRAME_BYTES - output.size()) {
					throw new IOException("Inflated frame exceeds limit");
				}
				output.write(buffer, 0, count);
				// All input was supplied up front, so zero output before the end means a truncated
				// stream or a dictionary need that would otherwise loop forever.
				if (count == 0 && !inflater.finished()) {
					throw new IOException("Incomplete or unsupported compressed frame");
				}
			}
			// Bytes after the end of the compressed stream make the frame invalid.
			if (inflater.getRemaining() != 0) {
				throw new IOException("Trailing compressed frame data");
			}
			return output.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Invalid compressed frame", e);
		} finally {
			// Runs on every path, including exceptions, to free the inflater's native memory.
			inflater.end();
		}
	}
}
