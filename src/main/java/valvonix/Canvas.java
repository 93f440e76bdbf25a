/*
 * Base of the game canvas: the key, pointer, update and paint callbacks that AppListener feeds,
 * and the frame counters the game reads. frameTicks is the number of simulation steps of the
 * current frame, renderFrame counts rendered frames, and vImage lists the images made so far.
 */
package valvonix;

import java.util.Vector;

public abstract class Canvas {
    public static int frameTicks;
    public static int renderFrame;
    public static final Vector<mImage> vImage = new Vector<>();

    public abstract void keyTyped(char c);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerDragged(int x, int y);

    public abstract void pointerReleased(int x, int y);
}
