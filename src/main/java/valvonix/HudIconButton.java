/*
 * HUD button that draws a zoom-specific PNG in place of its normal look, loading it again whenever
 * the zoom level changes. If no image loads, it falls back to the base button painting.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

/**
 * A PNG-backed HUD button with fixed square bounds.
 */
public final class HudIconButton extends PriviRio_Button {
    private final String asset;
    private mImage image;
    /**
     * -1 never equals a zoom level, so the first paint always loads an image.
     */
    private int loadedZoom = -1;

    public HudIconButton(int x, int y, String caption, PriviRio_Layer handler, int action, String asset) {
        super(x, y, 30, 30, caption, handler, action, 7);
        this.asset = asset;
        setSize(30, 30);
    }

    @Override
    public void paint(Graphics g) {
        if (hidden) return;
        int zoom = DataCenter.gI().zoomLevel;
        if (loadedZoom != zoom) {
            loadedZoom = zoom;
            // The image for the old zoom is disposed before it is replaced.
            if (image != null) { image.dispose(); image = null; }
            try {
                // Assumes a 4-character extension: "hud/bag.png" at zoom 2 tries "hud/bag_60.png",
                // then falls back to the asset itself.
                String path = asset.substring(0, asset.length() - 4) + "_" + (30 * zoom) + ".png";
                byte[] data = Gdx.files.internal(Gdx.files.internal(path).exists() ? path : asset).readBytes();
                image = mImage.createImage(data, 0, data.length);
            } catch (RuntimeException e) {
                // After a failure the image stays null and is not retried until the zoom changes.
                System.err.println("[HUD] Cannot load " + asset + ": " + e.getMessage());
            }
        }
        if (image != null) {
            // A pressed button shrinks from 30 to 28 units, both scaled by zoom, and is drawn at
            // the button's centre point.
            int size = (isPressed() ? 28 : 30) * DataCenter.gI().zoomLevel;
            g.drawRegion(image, 0, 0, image.width, image.height, 0, width / 2, height / 2, size, size, 3);
        } else {
            super.paint(g);
        }
    }
}
