/*
 * Gates automatic stone use. Enabling forces a fresh snapshot, request() marks one pending with a
 * five-second retry, and snapshot() clears the need so canUse() turns true.
 */
package valvonix;

final class AutoStoneSync {
    private static final long RETRY_NS = 5_000_000_000L;
    private boolean enabled, needsSnapshot = true, hasRequest;
    private long retryAt;

    void reset() {
        enabled = false;
        needsSnapshot = true;
        hasRequest = false;
    }

    boolean shouldRequest(int mapId, long now) {
        if (mapId <= 0) {
            enabled = false;
            return false;
        }
        if (!enabled) {
            enabled = true;
            needsSnapshot = true;
        }
        // wait for the retry delay after a pending request
        if (hasRequest && now - retryAt < 0L) {
            return false;
        }
        // Without a pending request, this asks immediately whenever a snapshot is needed.
        return needsSnapshot;
    }

    boolean canUse(int mapId) {
        return mapId > 0 && enabled && !needsSnapshot;
    }

    boolean request(int mapId, long now) {
        if (!shouldRequest(mapId, now)) {
            return false;
        }
        // Stays true until snapshot() runs, and invalidate() forces another request.
        needsSnapshot = true;
        hasRequest = true;
        retryAt = now + RETRY_NS;
        return true;
    }

    void snapshot() {
        needsSnapshot = false;
    }

    void invalidate() {
        needsSnapshot = true;
    }
}
