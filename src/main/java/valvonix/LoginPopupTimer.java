/*
 * Tracks how long each queued popup has been on screen. Callers add popups, then call update with
 * the current queue head and a nanosecond time; update credits time only to the head and removes
 * and returns a popup once its total reaches VISIBLE_NS.
 */
package valvonix;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Dwell clocks for queued login popups: auto-close fires after 3s on screen,
 * only the popup currently showing counts down, waiting popups keep their
 * time, and expired ones vanish from the queue. Popups are keyed by identity
 * so equal notices held by different instances can coexist.
 */
final class LoginPopupTimer<T> {
	static final long VISIBLE_NS = 3_000_000_000L;

	private static final class Clock { long visible, last; boolean showing; }

	private final IdentityHashMap<T, Clock> clocks = new IdentityHashMap<>();

	void clear() {
		clocks.clear();
	}

	/** Queue a new popup; rejected when eight popups are already queued. */
	void add(T popup) {
		if (popup != null && !clocks.containsKey(popup) && clocks.size() < 8)
			clocks.put(popup, new Clock());
	}

	boolean contains(T popup) {
		return clocks.containsKey(popup);
	}

	/**
	 * Advances every queued popup's clock to the given time. Only the visible
	 * head counts down; hidden popups wait.
	 *
	 * @return the popup whose visible dwell just reached the 3s limit, or null.
	 */
	T update(T head, long now) {
		T expired = null;
		for (Map.Entry<T, Clock> entry : clocks.entrySet()) {
			Clock clock = entry.getValue();
			// Time since the previous call counts only if this popup was the head at that call,
			// and a clock that went backwards adds nothing. A fresh Clock is not showing, so its
			// first update only stamps last.
			if (clock.showing && now >= clock.last) clock.visible += now - clock.last;
			clock.last = now;
			clock.showing = entry.getKey() == head;
			// Only the head can be showing, so at most one popup expires per call.
			if (clock.showing && clock.visible >= VISIBLE_NS) expired = entry.getKey();
		}
		if (expired != null) clocks.remove(expired);
		return expired;
	}

	void remove(T popup) {
		clocks.remove(popup);
	}
}
