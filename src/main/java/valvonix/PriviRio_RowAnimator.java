/*
 * Slides the rows (or tabs) of a strip into place when it opens: row i starts distance units
 * away (towards +x for direction 0, -x for 1) and moves 4 units a tick towards its place, each row
 * one tick after the one before it, after an initial delay. running / active stay true until every
 * row has arrived. tick and update advance it once.
 */
package valvonix;

public class PriviRio_RowAnimator {
    private final int distance;
    private final int sign;
    private final int count;
    private int ticks;
    public boolean running;
    public boolean active;

    public PriviRio_RowAnimator(int x, int y, int delay, int distance, byte direction, int count) {
        this.distance = distance;
        this.sign = direction == 0 ? 1 : -1;
        this.count = count;
        this.ticks = -delay;
        this.running = this.active = count > 0 && distance > 0;
    }

    public int offsetOf(int row) {
        int moved = Math.max(0, this.ticks - row) * 4;
        return this.sign * Math.max(0, this.distance - moved);
    }

    public void tick() {
        if (!this.running) return;
        this.ticks++;
        this.running = this.active = offsetOf(this.count - 1) != 0;
    }

    public void update() {
        tick();
    }
}
