/*
 * Paces automatic inventory actions: one merge at a time with a cooldown after each, at most four
 * sells per 100 ms window, and stone-bag sync handed to AutoStoneSync. Every method except scanned
 * is synchronized and first calls resetIfOwnerChanged(), which resets merge, sell and stone state when the Char
 * instance or connection epoch changes.
 */
package valvonix;

import java.util.IdentityHashMap;
import java.util.Iterator;

/** Rate-limits automatic merge and sell requests for the inventory. */
final class AutoInventoryPacer {
    private Object owner;
    private boolean mergePending;
    private final AutoStoneSync stoneSync = new AutoStoneSync();
    private long nextMerge;
    private long mergeStarted;
    /**
     * sellWindow is the nanoTime at which the current 100 ms window started, and sellCount is the
     * number of sells allowed within that window.
     */
    private long sellWindow; private int sellCount;
    private boolean warned;
    /**
     * Compares items by reference, so a different Item object in the same slot is treated as a new
     * item.
     */
    private final IdentityHashMap<Item, Boolean> sold = new IdentityHashMap<Item, Boolean>();
    /** Automation state is tied to the Char instance of the current game session. */
    private int connectionEpoch;
    private void resetIfOwnerChanged() {
        Char current = Char.gI();
        int currentConnection = DataCenter.connectionEpoch;
        if (owner != current || connectionEpoch != currentConnection) {
            owner = current;
            connectionEpoch = currentConnection;
            mergePending = false;
            nextMerge = 0;
            sold.clear();
            stoneSync.reset();
        }
    }

    synchronized boolean stoneBagNeedsSync(int mapId) {
        resetIfOwnerChanged();
        return stoneSync.shouldRequest(mapId, System.nanoTime());
    }

    synchronized boolean canUseStoneBag(int mapId) {
        resetIfOwnerChanged();
        return stoneSync.canUse(mapId);
    }

    synchronized boolean beginStoneBagSync(int mapId) {
        resetIfOwnerChanged();
        return stoneSync.request(mapId, System.nanoTime());
    }

    synchronized void stoneBagSnapshot() {
        resetIfOwnerChanged(); stoneSync.snapshot(); }
    synchronized void stoneBagChanged() {
        resetIfOwnerChanged(); stoneSync.invalidate(); }

    synchronized boolean canMerge() {
        resetIfOwnerChanged();
        // The warning is printed once per merge, after 10 s with no result; beginMerge clears the
        // warned flag.
        if (mergePending && !warned && System.nanoTime() - mergeStarted > 10_000_000_000L) {
            warned = true;
            System.err.println("[Auto inventory] Merge response missing; paused safely until result or reconnect.");
        }
        return !mergePending && System.nanoTime() >= nextMerge;
    }
    /**
     * Does not call resetIfOwnerChanged(); it only pushes the next merge 250 ms into the future.
     */
    synchronized void scanned() {
        nextMerge = System.nanoTime() + 250_000_000L; }
    synchronized boolean beginMerge() {
        resetIfOwnerChanged();
        if (mergePending) return false;
        mergePending = true;
        mergeStarted = System.nanoTime();
        warned = false;
        return true;
    }

    synchronized void mergeRejected() {
        resetIfOwnerChanged();
        // A rejection that arrives while a merge is pending also invalidates the stone sync, and
        // any rejection sets a 2 s cooldown.
        boolean stoneMerge = mergePending;
        mergePending = false;
        nextMerge = System.nanoTime() + 2_000_000_000L;
        if (stoneMerge) stoneSync.invalidate();
    }
    synchronized void mergeDone() {
        resetIfOwnerChanged(); mergePending = false; nextMerge = System.nanoTime() + 100_000_000L; }

    synchronized boolean sell(Item item) {
        resetIfOwnerChanged();
        if (sold.containsKey(item)) return false;
        Item[] bag = Char.gI().arrItemBag;
        // The item must still sit at its own index in the bag.
        if (item.index < 0 || item.index >= bag.length || bag[item.index] != item) return false;
        // Removes sold entries whose item is no longer at its recorded slot, so the set holds only
        // items still in the bag.
        Iterator<Item> iterator = sold.keySet().iterator();
        while (iterator.hasNext()) {
            Item previous = iterator.next();
            if (previous.index < 0 || previous.index >= bag.length || bag[previous.index] != previous) {
                iterator.remove();
            }
        }
        long now = System.nanoTime();
        // For example, sells at 0, 10, 20 and 30 ms are allowed, a fifth at 40 ms is refused, and
        // at 100 ms a new window starts.
        if (now - sellWindow >= 100_000_000L) { sellWindow = now; sellCount = 0; }
        if (sellCount >= 4) return false;
        sellCount++; sold.put(item, Boolean.TRUE); return true;
    }
}
