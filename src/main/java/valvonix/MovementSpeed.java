/*
 * Spreads a centi-pixel speed across move frames by moving whole pixels and carrying the leftover
 * hundredths into the next frame. The legacy per-frame value is used unchanged whenever no speed
 * is set or it disagrees with the rounded-up speed.
 */
package valvonix;

/**
 * Centi-pixel movement speed. The remainder carries fractional pixels
 * from one move frame to the next.
 */
public final class MovementSpeed {

    /** -1 means no value has been set yet. */
    private int wire = -1;
    private int remainder;

    private MovementSpeed() {
    }

    public static MovementSpeed create() {
        return new MovementSpeed();
    }

    /**
     * Clamps the speed to 0..12700 and drops any carried fraction from the previous speed.
     */
    public void set(int speed) {
        wire = Math.max(0, Math.min(12700, speed));
        remainder = 0;
    }

    public int wire() {
        return wire;
    }

    /**
     * Gives the speed rounded up to whole pixels, for example 150 to 2, or 0 while unset.
     */
    public int ceiling() {
        return wire < 0 ? 0 : (wire + 99) / 100;
    }

    /** Consume one legacy wire frame and return this frame's whole-pixel distance. */
    public int next(int legacy) {
        // With wire 150, the first frame gives total 150, returning 1 and keeping 50; the next
        // gives total 200, returning 2 and keeping 0. That averages 1.5 pixels per frame.
        if (wire < 0 || legacy != ceiling()) {
            return Math.max(0, legacy);
        }
        int total = wire + remainder;
        remainder = total % 100;
        return total / 100;
    }
}
