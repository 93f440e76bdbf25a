/*
 * Visibility culling helpers: a padded mob-versus-view overlap test and clamped strip index bounds
 * for a coordinate range.
 */
package valvonix;

final class CaveRenderBounds {
    private CaveRenderBounds() {
    }

    /**
     * viewW and viewH act as right and bottom edges, and the mob's box grows by 64 units on every
     * side.
     */
    static boolean mob(Mob mob, int viewX, int viewY, int viewW, int viewH) {
        // An empty view counts as showing everything.
        if (viewW <= viewX || viewH <= viewY) {
            return true;
        }
        int left = mob.getLeft() - 64;
        int right = mob.getRight() + 64;
        int top = mob.getTop() - 64;
        int bottom = mob.getBottom() + 64;
        return right >= viewX && left <= viewW && bottom >= viewY && top <= viewH;
    }

    /**
     * Start 100, step 10, viewport 0 gives floor(2.45)=2, so 4*2-4=4, then clamped to [0,
     * stripCount].
     */
    static int firstStrip(float start, float viewport, float step, int stripCount) {
        return Math.max(0, Math.min(stripCount, 4 * (int) Math.floor(((start - 2.0f) - viewport) / step / 4.0f) - 4));
    }

    static int endStrip(float end, float viewport, float step, int stripCount) {
        return Math.max(0, Math.min(stripCount, 4 * (int) Math.ceil(((end + 2.0f) - viewport) / step / 4.0f) + 4));
    }
}
