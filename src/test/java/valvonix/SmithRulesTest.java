/*
 * Checks three smith rules on small bags built by SmithPanelsTest. AutoStoneSelection picks stones
 * toward a stored merge share, AutoInventoryPacer limits how many items are sold in a window, and
 * AccessoryMerge accepts or rejects a pair and previews the rank of the result.
 */
package valvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules under the smith's panels and the automatic inventory. */
public class SmithRulesTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the tables SmithPanelsTest sets up.
        SmithPanelsTest.tables();
    }

    @Test
    public void autoFillPrefersHigherThenLockedStonesAndStopsAtTheShare() {
        Item[] bag = SmithPanelsTest.bag(0, 1, 0, 1, 2);
        // Marks the stone at index 2 as locked; the expected orders show it is taken only after
        // the unlocked stones at 1 and 3.
        bag[2].isLock = true;
        long[] points = DataCenter.gI().pointGhepDa;
        // Stones up to id 1 against the 90 points of the next: 30 + 30 reach 40 %.
        assertArrayEquals(new int[] {1, 3}, AutoStoneSelection.choose(bag, points, 1, 0));
        // A stored share of 70 % needs the locked level-1 stone too: 70 of 90.
        assertArrayEquals(new int[] {1, 3, 2}, AutoStoneSelection.choose(bag, points, 1, 70));
        // A stored share of 90, equal to the points of the next level, needs nothing more, so the
        // result is an empty array rather than null.
        assertArrayEquals(new int[0], AutoStoneSelection.choose(bag, points, 1, 90));
    }

    @Test
    public void sellsAtMostFourPerWindowAndEachItemOnce() {
        Item[] bag = SmithPanelsTest.bag(5, 5, 5, 5, 5);
        Char.gI().arrItemBag = bag;
        AutoInventoryPacer pacer = new AutoInventoryPacer();
        assertTrue(pacer.sell(bag[0]));
        // A second sale of the same item is refused even though the window still has room.
        assertFalse(pacer.sell(bag[0]));
        assertTrue(pacer.sell(bag[1]) && pacer.sell(bag[2]) && pacer.sell(bag[3]));
        // The fifth distinct item is refused because four have already been sold in this window.
        assertFalse(pacer.sell(bag[4]));
    }

    @Test
    public void accessoryMergeKeepsRingsApartAndRanksTheResult() {
        Item[] bag = SmithPanelsTest.bag(9, 10);
        DataCenter.gI().ItemTemplate[10] = new ItemTemplate(10, "Nhẫn", 15, 20, 0);
        // The same pair is rejected while item 10 has type 15 and accepted once it has type 19,
        // and the preview then ranks it 1.
        assertFalse(AccessoryMerge.valid(bag[0], bag));
        DataCenter.gI().ItemTemplate[10] = new ItemTemplate(10, "Ngọc bội", 19, 20, 0);
        assertTrue(AccessoryMerge.valid(bag[0], bag));
        assertEquals(1, AccessoryMerge.preview(bag[0], bag).accessoryRank);
    }
}
