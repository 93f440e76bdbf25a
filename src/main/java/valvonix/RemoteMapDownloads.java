/*
 * Runs a background session that downloads and prepares every catalogued map package in turn, and
 * restarts only when the catalog contents change. start() fingerprints the catalog, ends any
 * earlier session through stop(), then launches a daemon coordinator thread that walks a sorted
 * snapshot of map ids, taking the map the game is on first. Each map gets its own RemoteMapLoader,
 * registered in mapWorkers so stop() can close it mid-download. The static loader field is the
 * session token that each step rechecks.
 */
package valvonix;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

public final class RemoteMapDownloads {
	private static volatile RemoteMapLoader loader;
	private static Thread coordinator;
	private static final List<RemoteMapLoader> mapWorkers = new ArrayList<RemoteMapLoader>();
	private static String catalogSignature;

	public static synchronized void start() {
		// Ids are sorted so the same catalog always gives the same fingerprint; for example,
		// generation 4 with map 7 at revision a gives 4|7:a;.
		StringBuilder signature = new StringBuilder().append(RemoteMapCatalog.generation())
				.append('|');
		for (Integer id : new TreeSet<Integer>(RemoteMapCatalog.entries().keySet()))
			signature.append(id).append(':')
					.append(RemoteMapCatalog.entries().get(id).revision).append(';');
		String targets = signature.toString();
		if (loader != null && targets.equals(catalogSignature)) return;
		stop();
		catalogSignature = targets;
		final RemoteMapLoader session = new RemoteMapLoader();
		loader = session;
		final Map<Integer, RemoteMapCatalog.Entry> snapshot = RemoteMapCatalog.entries();
		final File cache = Gdx.files.local("map-package-cache").file();
		coordinator = new Thread(new Runnable() {
			public void run() {
				List<Integer> pending = new ArrayList<Integer>(new TreeSet<Integer>(snapshot.keySet()));
				while (!pending.isEmpty()) {
					GameSrc current = GameSrc.current();
					short currentMap = current == null ? -1 : current.mapID;
					// The current map is read again on every pass, so moving to another map puts
					// its package at the front of the queue.
					final Integer id = takeNextMap(pending, currentMap);
					if (Thread.currentThread().isInterrupted()) return;
					try {
						synchronized (RemoteMapDownloads.class) {
							// stop() or a new start() replaces loader; once it differs, this
							// thread belongs to an ended session and quits.
							if (loader != session) return;
						}
						System.out.println("[Map download] Starting map=" + id + " current=" + currentMap
								+ " pending=" + pending.size());
						final int map = id.intValue();
						final RemoteMapCatalog.Entry entry = snapshot.get(id);
						RemoteMapLoader mapWorker = new RemoteMapLoader();
						// Registering under the lock stop() holds means either stop() closes this
						// worker, or this thread sees the session change and closes it itself.
						synchronized (RemoteMapDownloads.class) {
							if (loader != session) {
								mapWorker.close();
								return;
							}
							mapWorkers.add(mapWorker);
						}
						try {
							// get() blocks until this map finishes, so maps are fetched strictly
							// one after another.
							RemoteMapCatalog.request(id.intValue(), cache,
									mapWorker, new RemoteMapPackage.GeometryReady() {
								public void ready(File source)
										throws IOException {
									// loader is volatile, so it can be read here from the worker
									// thread without the class lock.
									if (loader != session || Thread.currentThread().isInterrupted())
										throw new InterruptedIOException("Map session changed");
									RemoteMapRuntime.select(map, entry.revision);
									ack(map, entry.revision);
									System.out.println("[Map download] Geometry ready map=" + map
											+ "; artwork streaming");
								}
							}).get();
						} finally {
							mapWorker.close();
							synchronized (RemoteMapDownloads.class) {
								mapWorkers.remove(mapWorker);
							}
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					} catch (Exception e) {
						// Keep one bad map from stopping downloads.
						Throwable cause = e;
						// Unwraps ExecutionException and plain IOException wrappers with the
						// loader's failure message so the log names the root cause type;
						// IOException subclasses end the unwrapping.
						while ((cause instanceof ExecutionException
								|| (cause.getCause() != null && cause.getClass() == IOException.class
								&& "Map preparation failed".equals(cause.getMessage())))
								&& cause.getCause() != null) cause = cause.getCause();
						System.err.println("[Map download] Preparation failed for map " + id
								+ ": " + cause.getClass().getSimpleName());
					}
				}
			}
		}, "map-prefetch-session");
		coordinator.setDaemon(true);
		coordinator.start();
	}

	/**
	 * Removes and returns the current map if it is still pending, otherwise the lowest remaining
	 * id; pending [3, 5, 9] with current 5 yields 5, with current -1 yields 3.
	 */
	static Integer takeNextMap(List<Integer> pending, int currentMap) {
		if (pending.isEmpty()) return null;
		int current = pending.indexOf(Integer.valueOf(currentMap));
		return pending.remove(current < 0 ? 0 : current);
	}

	private static void ack(int mapId, String revision) throws IOException {
		Message m = Message.create((byte) 108);
		m.writeShort(mapId);
		m.writeUTF(revision);
		m.send();
	}

	/**
	 * Closes every registered worker, interrupts the coordinator and clears loader, so any loop
	 * step or callback still running fails its session check.
	 */
	public static synchronized void stop() {
		for (RemoteMapLoader mapWorker : mapWorkers)
			mapWorker.close();
		mapWorkers.clear();
		if (coordinator != null) coordinator.interrupt();
		if (loader != null) loader.close();
		coordinator = null;
		loader = null;
	}

	private RemoteMapDownloads() {
	}
}
