/*
 * Passes an item template through unchanged; normalize returns its argument as is.
 */
package valvonix;

public final class RankTooltipText {

    private RankTooltipText() {
    }

    public static ItemTemplate normalize(ItemTemplate template) {
        return template;
    }
}
