/*
 * Draws a legacy sprite frame by id at x, y (flip 2 mirrors it; transState is the anchor) and
 * returns the frame's size, {width, height}. The art packs hold no legacy sprites, so each is
 * drawn as the UI's plain sprite of that id (PriviRio_Sprites); the clipped form draws only what
 * lies inside the current clip, which Graphics already enforces.
 */
package valvonix;

public final class PriviRio_FrameRenderer {
    static final short[] SIZE = {16, 16};

    private PriviRio_FrameRenderer() {
    }

    public static short[] drawFrame(Graphics g, int spriteId, int flip, int x, int y, int transState) {
        PriviRio_Sprites.drawImage(g, spriteId, flip, x, y, transState);
        return SIZE.clone();
    }

    public static short[] drawClippedFrame(Graphics g, int spriteId, int flip, int x, int y, int transState) {
        return drawFrame(g, spriteId, flip, x, y, transState);
    }
}
