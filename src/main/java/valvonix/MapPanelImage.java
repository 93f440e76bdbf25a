/*
 * Picks a thumbnail source: a remote map's directory, a directory named by a system property for
 * map 86, or otherwise the bundled mapsmall image from Binary. A directory source is decoded from
 * minimap-source.png and stretched bilinearly onto a new mImage sized from the viewport's tile
 * span and zoom level. Any exception falls back to the bundled image.
 */
package valvonix;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;

/**
 * Decodes map-panel thumbnails at their displayed size.
 */
public final class MapPanelImage {
	public static mImage load(int mapId) {
		return loadScaled(mapId, 1);
	}

	/** Load a preview scaled down by an integer tile factor (scale 2 = half the
	 * viewport's tile span). */
	public static mImage loadScaled(int mapId, int scale) {
		String override = System.getProperty("privirio.konoha.preview", "");
		File directory = RemoteMapRuntime.active(mapId) ? RemoteMapPresentation.directory(mapId)
				: (mapId == 86 && !override.isEmpty()) ? new File(override) : null;
		if (directory == null) return Binary.createImage("mapsmall_" + mapId);
		try {
			byte[] png = new FileHandle(new File(directory, "minimap-source.png")).readBytes();
			Pixmap source = new Pixmap(png, 0, png.length);
			try {
				// Example: maxX 960, tileSize 24 and scale 2 give 960 / 48 = 20, and zoomLevel 2
				// makes that 40. Math.max keeps the result at least one zoom step.
				int displayedWidth = DataCenter.gI().zoomLevel * Math.max(1, GameSrc.gI().maxX / (GameSrc.gI().tileSize * scale));
				int displayedHeight = DataCenter.gI().zoomLevel * Math.max(1, GameSrc.gI().maxY / (GameSrc.gI().tileSize * scale));
				mImage image = mImage.create(displayedWidth, displayedHeight);
				if (image == null) return null;
				image.pixmap.setFilter(Pixmap.Filter.BiLinear);
				// With blending off, the source alpha is copied as it is rather than mixed into
				// the empty canvas.
				image.pixmap.setBlending(Pixmap.Blending.None);
				image.pixmap.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(),
						0, 0, displayedWidth, displayedHeight);
				return image;
			} finally { source.dispose(); }
		} catch (Exception e) {
			System.err.println("Map panel preview unavailable: " + e.getClass().getSimpleName());
			return Binary.createImage("mapsmall_" + mapId);
		}
	}

	private MapPanelImage() {}
}
