/*
 * Draws a remote map's background as positioned PNG tiles that load a little at a time. When the
 * map's identity changes, draw rebuilds parallel per-tile lists, reusing any texture the
 * presentation cache already holds. A single daemon thread then decodes one missing tile at a time
 * to RGBA8888 and posts the result back through Gdx.app.postRunnable, where it waits in decoded.
 * uploadStep copies one waiting pixmap into a GL texture over several frames, 64 rows per call,
 * within the MapLoadBudget window. Both stages pick visible tiles first, and the generation
 * counter lets results arriving after dispose be discarded.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteMapScenery {
	/**
	 * Not index-aligned: it collects every texture this class must dispose.
	 */
	private static final List<Texture> textures = new ArrayList<>();
	/**
	 * regions, decoded, rects, files and dimensions share indices, so position i describes the
	 * same tile in each list.
	 */
	private static final List<TextureRegion> regions = new ArrayList<>();
	private static final List<Pixmap> decoded = new ArrayList<>();
	private static final List<float[]> rects = new ArrayList<>();
	private static final List<FileHandle> files = new ArrayList<>();
	private static final List<int[]> dimensions = new ArrayList<>();
	/**
	 * Indices here are never decoded or uploaded again until dispose clears the set.
	 */
	private static final Set<Integer> failedTiles = new HashSet<>();
	private static final ExecutorService DECODE = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "map-tile-decode");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Incremented by dispose; each decode captures it and its result is dropped if the value has
	 * moved on.
	 */
	private static int generation;
	/**
	 * Index and generation of the single decode in flight, or -1 when the decoder is idle.
	 */
	private static int decodingIndex = -1;
	private static int decodingGeneration = -1;
	/**
	 * A tile being uploaded keeps its pixmap and partly filled texture here across frames until
	 * all rows are copied.
	 */
	private static int uploadIndex = -1;
	private static int uploadRow;
	private static Texture uploadTexture;
	private static Pixmap uploadPixels;
	static final int UPLOAD_ROWS = 64;
	/**
	 * At most two decoded pixmaps may wait for upload, which bounds memory held by decoded images.
	 */
	static final int MAX_DECODED = 2;
	private static final Color savedColor = new Color();
	/**
	 * Holds "revision@absolutePath" of the tiles currently built, or null after dispose.
	 */
	private static String loaded;
	private static int loadedMap = -1;

	public static void dispose() {
		// Bumped before anything is released, so decode callbacks still queued see a new
		// generation and dispose their own pixmap.
		++generation;
		for (Texture texture : textures)
			texture.dispose();
		if (uploadTexture != null)
			uploadTexture.dispose();
		if (uploadPixels != null)
			uploadPixels.dispose();
		for (Pixmap pixmap : decoded)
			if (pixmap != null)
				pixmap.dispose();
		textures.clear();
		regions.clear();
		decoded.clear();
		files.clear();
		dimensions.clear();
		rects.clear();
		failedTiles.clear();
		loaded = null;
		decodingIndex = -1;
		decodingGeneration = -1;
		uploadIndex = -1;
		uploadRow = 0;
		uploadTexture = null;
		uploadPixels = null;
	}

	/**
	 * Example: one pixmap waiting and no decode running gives decodeSlotAvailable(1, false), which
	 * is true because 1 < 2.
	 */
	static boolean canRequestDecode() {
		int resident = 0;
		for (int i = 0; i < decoded.size(); i++)
			if (decoded.get(i) != null)
				resident++;
		return decodeSlotAvailable(resident, decodingIndex >= 0);
	}

	/** True when no decode is running and fewer than MAX_DECODED decoded tiles wait for upload. */
	static boolean decodeSlotAvailable(int residentTiles, boolean decodeRunning) {
		return !decodeRunning && residentTiles < MAX_DECODED;
	}

	private static boolean visible(int index, float offsetX, float offsetY, float scale, float zoom) {
		float[] rect = rects.get(index);
		// Tile rectangles are in logical units; they are scaled by the runtime scale, shifted by
		// the camera offset, then zoomed. Example: x 100, scale 2, offsetX -50, zoom 1.5 gives
		// (200 - 50) * 1.5 = 225.
		float x = (rect[0] * scale + offsetX) * zoom, y = (rect[1] * scale + offsetY) * zoom,
				w = rect[2] * scale * zoom, h = rect[3] * scale * zoom;
		return RemoteMapView.visible(x, y, w, h);
	}

	static int nextDecodeIndex(float offsetX, float offsetY, float scale, float zoom) {
		if (!canRequestDecode())
			return -1;
		int firstAnyTile = -1;
		for (int i = 0; i < regions.size(); i++) {
			// Skips tiles that already have a region, wait decoded, are uploading, have failed, or
			// whose file is absent.
			if (regions.get(i) != null || decoded.get(i) != null || i == uploadIndex
					|| failedTiles.contains(i) || !files.get(i).exists())
				continue;
			if (visible(i, offsetX, offsetY, scale, zoom))
				return i;
			if (firstAnyTile < 0)
				firstAnyTile = i;
		}
		// With no visible candidate, the first offscreen one is returned so that hidden tiles
		// still load eventually.
		return firstAnyTile;
	}

	static int nextUploadIndex(float offsetX, float offsetY, float scale, float zoom) {
		int firstAnyTile = -1;
		for (int i = 0; i < decoded.size(); i++) {
			if (decoded.get(i) == null)
				continue;
			if (visible(i, offsetX, offsetY, scale, zoom))
				return i;
			if (firstAnyTile < 0)
				firstAnyTile = i;
		}
		return firstAnyTile;
	}

	private static void requestDecode(float offsetX, float offsetY, float scale, float zoom) {
		int index = nextDecodeIndex(offsetX, offsetY, scale, zoom);
		if (index < 0)
			return;
		// The generation and source file are captured on this thread before the job runs, since
		// the lists may be cleared meanwhile.
		final int tileGeneration = generation;
		final FileHandle source = files.get(index);
		decodingIndex = index;
		decodingGeneration = tileGeneration;
		DECODE.execute(() -> {
			Pixmap pixmap = null;
			RuntimeException failure = null;
			try {
				Pixmap source_pixmap = PngDecode.decode(source);
				if (source_pixmap.getFormat() == Pixmap.Format.RGBA8888)
					pixmap = source_pixmap;
				else {
					pixmap = new Pixmap(source_pixmap.getWidth(), source_pixmap.getHeight(), Pixmap.Format.RGBA8888);
					// Blending is turned off so alpha is copied into the RGBA8888 pixmap rather
					// than blended over it.
					pixmap.setBlending(Pixmap.Blending.None);
					pixmap.drawPixmap(source_pixmap, 0, 0);
					source_pixmap.dispose();
				}
			} catch (RuntimeException error) {
				failure = error;
			}
			final RuntimeException decodeFailure = failure;
			final Pixmap completedPixmap = pixmap;
			Gdx.app.postRunnable(() -> {
				// A result that belongs to an old generation, or whose index no longer exists, is
				// only disposed.
				if (tileGeneration != generation || index >= decoded.size()) {
					if (completedPixmap != null)
						completedPixmap.dispose();
				} else if (decodeFailure != null || regions.get(index) != null) {
					if (completedPixmap != null)
						completedPixmap.dispose();
					if (decodeFailure != null) {
						failedTiles.add(index);
						Utils.println("Map tile decode failed: " + decodeFailure.getClass().getSimpleName());
					}
				} else {
					Pixmap replaced = decoded.set(index, completedPixmap);
					if (replaced != null && replaced != completedPixmap)
						replaced.dispose();
				}
				// The busy marker is cleared only if it still refers to this request, so a newer
				// request's marker survives.
				if (decodingGeneration == tileGeneration && decodingIndex == index) {
					decodingIndex = -1;
					decodingGeneration = -1;
				}
			});
		});
	}

	private static void uploadStep(float offsetX, float offsetY, float scale, float zoom) {
		try {
			if (uploadIndex < 0) {
				int next = nextUploadIndex(offsetX, offsetY, scale, zoom);
				if (next < 0)
					return;
				uploadIndex = next;
				// Taking the pixmap out of decoded frees a slot and lets the next decode be
				// requested.
				uploadPixels = decoded.set(next, null);
				int[] expected = dimensions.get(next);
				if (uploadPixels.getWidth() != expected[0] || uploadPixels.getHeight() != expected[1])
					throw new IllegalArgumentException("Wrong tile dimensions");
				// Allocates an empty GL_RGBA / GL_UNSIGNED_BYTE texture; rows are filled in later steps.
				long start = System.nanoTime();
				uploadTexture = new Texture(new GLOnlyTextureData(expected[0], expected[1], 0, GL20.GL_RGBA, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE));
				uploadRow = 0;
				long elapsed = (System.nanoTime() - start) / 1_000_000L;
				if (elapsed >= 12L)
					Gdx.app.log("MapUpload", "allocate ms=" + elapsed + " size=" + expected[0] + "x" + expected[1]);
				// The first step for a tile only allocates the texture; row copying begins on the
				// next call, spreading the cost over frames.
				return;
			}
			int width = uploadPixels.getWidth();
			// Example: a 150-row tile takes 64, 64, then 22 rows across three calls.
			int rows = Math.min(UPLOAD_ROWS, uploadPixels.getHeight() - uploadRow);
			ByteBuffer source = uploadPixels.getPixels();
			int oldPosition = source.position(), oldLimit = source.limit();
			// Rows are width * 4 bytes because the pixmap is RGBA8888; position and limit are
			// restored afterwards so the pixmap's buffer stays as it was.
			source.position(uploadRow * width * 4);
			source.limit(source.position() + rows * width * 4);
			ByteBuffer rowsBuffer = source.slice();
			uploadTexture.bind();
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, uploadRow, width, rows, GL20.GL_RGBA,
					GL20.GL_UNSIGNED_BYTE, rowsBuffer);
			source.limit(oldLimit);
			source.position(oldPosition);
			uploadRow += rows;
			if (uploadRow >= uploadPixels.getHeight()) {
				uploadTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				TextureRegion region = new TextureRegion(uploadTexture);
				// Flipped vertically, the same way as the cached textures in draw.
				region.flip(false, true);
				textures.add(uploadTexture);
				regions.set(uploadIndex, region);
				uploadPixels.dispose();
				uploadTexture = null;
				uploadPixels = null;
				uploadIndex = -1;
				uploadRow = 0;
			}
		} catch (RuntimeException error) {
			if (uploadTexture != null)
				uploadTexture.dispose();
			if (uploadPixels != null)
				uploadPixels.dispose();
			if (uploadIndex >= 0)
				failedTiles.add(uploadIndex);
			uploadTexture = null;
			uploadPixels = null;
			uploadIndex = -1;
			uploadRow = 0;
			Utils.println("Map tile upload failed: " + error.getClass().getSimpleName());
		}
	}

	public static void draw(Graphics g, int mapId) {
		g.getSpriteBatch().flush();
		RemoteMapPresentation.frame(mapId);
		// When the map is not active, the loaded tiles are released and nothing is drawn.
		if (!RemoteMapRuntime.active(mapId)) {
			if (loaded != null)
				dispose();
			return;
		}
		File directory = RemoteMapPresentation.directory(mapId);
		String identity = RemoteMapPresentation.revision(mapId) + "@" + directory.getAbsolutePath();
		if (!identity.equals(loaded)) {
			// On a revision change of the same map, the old tiles stay on screen until the new
			// background is ready, which avoids a blank frame.
			if (loaded != null && loadedMap == mapId) {
				if (!RemoteMapPresentation.readyBackground(
						RemoteMapPresentation.directory(mapId), RemoteMapPresentation.map(mapId))) {
					drawRetained(g, mapId);
					return;
				}
			}
			g.getSpriteBatch().flush();
			dispose();
			try {
				JsonValue map = RemoteMapPresentation.map(mapId);
				JsonValue offsets = map.get("layer_offsets");
				boolean collisionOffsetsMissing = offsets == null;
				FileHandle root = new FileHandle(directory);
				// Converts image pixels to logical units; e.g. logical 1024 over image 2048 gives
				// 0.5.
				float scaleX = map.get("logical_size").getFloat(0) / map.get("image_size").getFloat(0);
				float scaleY = map.get("logical_size").getFloat(1) / map.get("image_size").getFloat(1);
				List<JsonValue> ordered = new ArrayList<>();
				for (JsonValue layer : map.get("layers"))
					ordered.add(layer);
				// Layers are ordered by ascending z, with a missing z read as 0; tiles are drawn
				// in list order, so higher z ends up on top.
				Collections.sort(ordered, new Comparator<JsonValue>() {

					@Override
					public int compare(JsonValue first, JsonValue second) {
						return Integer.compare(first.getInt("z", 0), second.getInt("z", 0));
					}
				});
				for (JsonValue layer : ordered) {
					if (!layer.getBoolean("visible", true))
						continue;
					// When map JSON has no layer_offsets, the collision JSON's offsets are looked
					// up once, at the first visible layer.
					if (collisionOffsetsMissing) {
						collisionOffsetsMissing = false;
						JsonValue collision = RemoteMapRuntime.collision(mapId);
						if (collision != null)
							offsets = collision.get("layer_offsets");
					}
					JsonValue offsetValue = offsets == null ? null : offsets.get(layer.getString("id"));
					float baseX = offsetValue == null ? 0f : offsetValue.getFloat(0);
					float baseY = offsetValue == null ? 0f : offsetValue.getFloat(1);
					for (JsonValue tile : layer.get("tiles")) {
						String tileFile = tile.getString("file");
						// Only a single alphanumeric or underscore name under tiles/ or layers/ is
						// accepted; any other name aborts the whole load.
						if (!tileFile.matches("(?:tiles|layers)/[A-Za-z0-9_]+\\.png"))
							throw new IllegalArgumentException("Unsafe map tile");
						files.add(root.child(tileFile));
						dimensions.add(new int[] {tile.getInt("width"), tile.getInt("height")});
						Texture texture = RemoteMapPresentation.takeTexture(directory, tileFile);
						if (texture != null) {
							textures.add(texture);
							TextureRegion region = new TextureRegion(texture);
							region.flip(false, true);
							regions.add(region);
						} else
							regions.add(null);
						decoded.add(null);
						// Stores x, y, width and height in logical units, with the layer offset
						// applied to the position, followed by the layer opacity.
						rects.add(new float[] {tile.getFloat("x") * scaleX + baseX,
								tile.getFloat("y") * scaleY + baseY,
								tile.getFloat("width") * scaleX, tile.getFloat("height") * scaleY,
								layer.getFloat("opacity", 1f)});
					}
				}
				loaded = identity;
				loadedMap = mapId;
			} catch (RuntimeException error) {
				// Partial lists are discarded so the next frame starts the load again from
				// scratch.
				dispose();
				throw error;
			}
		}
		SpriteBatch batch = g.getSpriteBatch();
		RemoteMapView.update(batch);
		float scale = RemoteMapRuntime.scale(mapId);
		float zoom = DataCenter.gI().zoomLevel;
		long start = MapLoadBudget.begin();
		// An upload step runs only when MapLoadBudget.begin returns a nonzero start, and end is
		// always paired with it.
		if (start != 0L) {
			try {
				uploadStep(g.translateX, g.translateY, scale, zoom);
			} finally {
				MapLoadBudget.end(start);
			}
		}
		requestDecode(g.translateX, g.translateY, scale, zoom);
		// The reused savedColor avoids an allocation per frame and restores the batch tint after
		// the per-tile alpha changes.
		Color baseColor = savedColor.set(batch.getColor());
		try {
			for (int i = 0; i < regions.size(); i++) {
				TextureRegion region = regions.get(i);
				if (region == null || !visible(i, g.translateX, g.translateY, scale, zoom))
					continue;
				float[] rect = rects.get(i);
				batch.setColor(1f, 1f, 1f, rect[4]);
				batch.draw(region, (rect[0] * scale + g.translateX) * zoom, (rect[1] * scale + g.translateY) * zoom,
						rect[2] * scale * zoom, rect[3] * scale * zoom);
			}
		} finally {
			batch.setColor(baseColor);
		}
	}

	/**
	 * Draws every tile that already has a region, without a visibility test and without advancing
	 * decoding or upload.
	 */
	private static void drawRetained(Graphics g, int mapId) {
		SpriteBatch batch = g.getSpriteBatch();
		Color base = new Color(batch.getColor());
		float scale = RemoteMapRuntime.scale(mapId);
		float zoom = DataCenter.gI().zoomLevel;
		try {
			for (int i = 0; i < regions.size(); i++) {
				if (regions.get(i) == null)
					continue;
				float[] rect = rects.get(i);
				batch.setColor(1f, 1f, 1f, rect[4]);
				batch.draw(regions.get(i), (rect[0] * scale + g.translateX) * zoom,
						(rect[1] * scale + g.translateY) * zoom, rect[2] * scale * zoom, rect[3] * scale * zoom);
			}
		} finally {
			batch.setColor(base);
		}
	}

	private RemoteMapScenery() {}
}
