/*
 * Picks bag slots whose summed prices, as a percentage of the next tier's price, reach a
 * threshold, preferring higher-level and locked items.
 */
package valvonix;

import java.util.Arrays;
import java.util.IdentityHashMap;

final class AutoStoneSelection {
    static int[] choose(Item[] bag, long[] prices, int max, int minPercent) {
        // max indexes prices and prices[max + 1] is the divisor, so that entry must exist and be
        // positive.
        if (bag == null || prices == null || max < 0 || max > 11 || max + 1 >= prices.length
                || prices[max + 1] <= 0L) {
            return new int[0];
        }
        Integer[] slots = new Integer[bag.length];
        IdentityHashMap<Item, Boolean> seen = new IdentityHashMap<>();
        int count = 0;
        for (int i = 0; i < bag.length && i <= Short.MAX_VALUE; i++) {
            Item item = bag[i];
            if (item == null || item.id < 0 || item.id > max || prices[item.id] <= 0L
                    || item.getItemTemplate() == null || !item.isMergeStone()) {
                continue;
            }
            // The identity map skips one Item object placed in several slots, while equal but
            // distinct objects still count.
            if (seen.put(item, Boolean.TRUE) == null) {
                slots[count++] = i;
            }
        }
        if (count < 2) {
            return new int[0];
        }
        // Higher levelNeed first, then locked before unlocked, then lower slot index, so ties
        // resolve deterministically.
        Arrays.sort(slots, 0, count, (left, right) -> {
            Item a = bag[left.intValue()];
            Item b = bag[right.intValue()];
            int level = Integer.compare(b.getItemTemplate().levelNeed, a.getItemTemplate().levelNeed);
            if (level != 0) {
                return level;
            }
            if (a.isLock != b.isLock) {
                return a.isLock ? -1 : 1;
            }
            return Integer.compare(left.intValue(), right.intValue());
        });
        long total = 0L;
        // At most 16 items are summed, and addExact throws rather than wrapping on overflow.
        for (int i = 0; i < Math.min(count, 16); ++i) {
            total = Math.addExact(total, prices[bag[slots[i].intValue()].id]);
            // At least two items are needed; e.g. prices 30 and 20 against a next price of 100
            // give 50, which reaches max(40, 0), so two slots return.
            if (i >= 1 && total / (double) prices[max + 1] * 100.0 >= Math.max(40, minPercent)) {
                int[] picked = new int[i + 1];
                for (int j = 0; j <= i; j++) {
                    picked[j] = slots[j];
                }
                return picked;
            }
        }
        return new int[0];
    }

    private AutoStoneSelection() {
    }
}
