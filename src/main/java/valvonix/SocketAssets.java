/*
 * Both fetch methods always return null and reset does nothing.
 */
package valvonix;

public final class SocketAssets {
	private SocketAssets() {}

	public static void reset() {}

	public static byte[] fetchBackground(String raw) {
		return null;
	}

	public static byte[] fetch(String file) {
		return null;
	}

	/** Returns true for commands 110 to 113, which are consumed here. */
	public static boolean isAssetCommand(Message message) {
		// Only the command field is read.
		return message.cmd >= 110 && message.cmd <= 113;
	}
}
