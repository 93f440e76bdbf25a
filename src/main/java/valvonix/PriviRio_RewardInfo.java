/*
 * Plain data holder pairing an Item with rank, tick count, text and active and claimed flags.
 */
package valvonix;

public class PriviRio_RewardInfo {
    public Item item;
    public int rank;
    public int ticks;
    public boolean active;
    public String text;
    public boolean claimed;
}
