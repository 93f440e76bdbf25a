/*
 * Tracks a single request, receive and show cycle for a panel, with every method synchronized over
 * the shared flags. Version 2 turns the whole flow off. Calls run in the order takeRequest, then
 * receive, then takePanel, while blocksCoin reports whether a reply is still pending or a panel is
 * waiting to be shown.
 */
package valvonix;

/**
 * Thread-safe state of the first top-up panel requested after login.
 */
final class FirstTopupLogin<T> {
	private static final long WAIT_NS = 5_000_000_000L;

	private boolean requested;
	private boolean awaiting;
	private boolean shown;
	private long requestedAt;
	private T panel;

	synchronized boolean takeRequest(int version, long nowNs) {
		if (requested || shown || version == 2) {
			return false;
		}
		requested = true;
		awaiting = true;
		requestedAt = nowNs;
		return true;
	}

	synchronized boolean receive(T panel, int version) {
		// A panel that arrives without a request is marked shown, so later requests are refused.
		if (!awaiting) {
			if (version != 2) {
				shown = true;
			}
			return false;
		}
		awaiting = false;
		if (version != 2 && !shown) {
			this.panel = panel;
		}
		return true;
	}

	synchronized T takePanel(int version) {
		T next = panel;
		panel = null;
		if (version == 2 || next == null) {
			return null;
		}
		shown = true;
		return next;
	}

	synchronized boolean blocksCoin(int version, long nowNs) {
		// If the request was made at 0 ns, a call at 4.9e9 ns still blocks; from 5e9 ns on, only a
		// held panel blocks.
		return version != 2
				&& !shown
				&& (panel != null || (awaiting && nowNs - requestedAt < WAIT_NS));
	}
}
