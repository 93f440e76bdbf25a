/*
 * Shows either a normal captioned button or, while the offer is active, a square gift image with a
 * six-frame glow animation. Images load lazily from internal assets into static fields shared by
 * every instance. Each image is attempted once until disposeIcon clears everything and allows a
 * retry.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

final class HinataHudButton extends PriviRio_Button {
    private static mImage icon;
    private static boolean loaded;
    private static final mImage[] glow = new mImage[6];
    private static final boolean[] glowTried = new boolean[6];
    private boolean hinata;

    HinataHudButton(int x, int y, GameSrc game) {
        super(x, y, 0, 0, "Gói coin", game, 6010, 15);
    }

    /**
     * Active mode uses a 38x38 square and inactive mode 70x22, keeping the horizontal centre. With
     * cx 100 and width 70 the centre is 135, so the square starts at 116. The cursor reset and
     * invalidate run only when the mode or the visibility actually changes.
     */
    void updateOffer(boolean wanted, boolean active) {
        boolean changed = hinata != active || hidden == wanted;
        if (hinata != active) {
            hinata = active;
            int centerX = cx + width / 2;
            setSize(hinata ? 38 : 70, hinata ? 38 : 22);
            setXY(centerX - width / 2, cy);
        }
        setHidden(!wanted);
        if (changed) {
            if (pressed)
                pressed = false;
            GameSrc.gI().hud.refreshBounds();
        }
    }

    @Override
    public void draw(Graphics g) {
        if (hidden)
            return;
        if (!hinata) {
            super.draw(g);
            return;
        }
        // The gift shrinks from 21 to 19 while pressed. If the image can't load, icon 716 is drawn
        // instead and the glow is skipped.
        if (!drawGift(g, width / 2, height / 2, isPressed() ? 19 : 21)) {
            PriviRio_Sprites.drawIcon(g, 716, 0, 4, 4, 20);
            return;
        }
        drawGlow(g, DataCenter.gI().zoomLevel, width / 2, height / 2);
    }

    /**
     * A RuntimeException during loading leaves icon null, and later calls return false without
     * retrying. The top-left is offset by half the unscaled art size, while the image is drawn at
     * art * zoom.
     */
    static boolean drawGift(Graphics g, int cx, int cy, int art) {
        if (!loaded) {
            loaded = true;
            try {
                byte[] b = Gdx.files.internal("hinata-hud/snow-gift.png").readBytes();
                icon = mImage.createImage(b, 0, b.length);
            } catch (RuntimeException ignored) {
            }
        }
        if (icon == null)
            return false;
        int zoom = DataCenter.gI().zoomLevel;
        g.drawRegion(icon, 0, 0, icon.width, icon.height, 0,
                cx - art / 2, cy - art / 2, art * zoom, art * zoom, 0);
        return true;
    }

    private void drawGlow(Graphics g, int zoom, int cx, int cy) {
        // animation frame, kept non-negative
        int idx = ((DataCenter.gI().gameTick / 3 % glow.length) + glow.length) % glow.length;
        // Each frame file is attempted once; a frame that fails to load is simply not drawn.
        if (!glowTried[idx]) {
            glowTried[idx] = true;
            try {
                byte[] b = Gdx.files.internal("hinata-hud/topup-glow-" + idx + ".png").readBytes();
                glow[idx] = mImage.createImage(b, 0, b.length);
            } catch (RuntimeException ignored) {
            }
        }
        mImage img = glow[idx];
        if (img == null)
            return;
        int a = 27;
        g.drawRegion(img, 0, 0, img.width, img.height, 0,
                cx - a / 2, cy - a / 2, a * zoom, a * zoom, 0);
    }

    /**
     * Removes the images from Canvas.vImage and cleans them, then resets every flag so the next
     * draw reloads from the assets.
     */
    static void disposeIcon() {
        if (icon != null) {
            Canvas.vImage.removeElement(icon);
            icon.dispose();
            icon = null;
        }
        for (int i = 0; i < glow.length; i++) {
            glowTried[i] = false;
            if (glow[i] != null) {
                Canvas.vImage.removeElement(glow[i]);
                glow[i].dispose();
                glow[i] = null;
            }
        }
        loaded = false;
    }
}
