/*
 * Runs one map package download at a time on a private daemon thread and prepares the staged
 * package in RemoteMapRuntime. request() submits a job that stages the package. When a callback is
 * given, the job also prepares and reports geometry as soon as it arrives. activate() selects a
 * finished download, and close() cancels the job and shuts the executor down for good.
 */
package valvonix;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class RemoteMapLoader implements java.lang.AutoCloseable {
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "map-download");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Future<File> pending;
	private int pendingId = -1;
	private String pendingRevision;
	private boolean closed;

	public synchronized Future<File> request(final File cache, final int id, final String revision,
			final String manifestHash, final float geometryScale, final RemoteMapPackage.Source source) {
		return request(cache, id, revision, manifestHash, geometryScale, source, null);
	}

	public synchronized Future<File> request(final File cache, final int id, final String revision,
			final String manifestHash, final float geometryScale, final RemoteMapPackage.Source source,
			final RemoteMapPackage.GeometryReady earlyGeometry) {
		if (closed) throw new IllegalStateException("Map loader closed");
		// A finished or failed job frees the loader for the next request; only a running one
		// blocks it.
		if (pending != null && !pending.isDone())
			// One map session at a time.
			throw new IllegalStateException("Map download already in progress");
		pendingId = id;
		pendingRevision = revision;
		pending = worker.submit(new Callable<File>() {
			public File call() throws Exception {
				File staged = RemoteMapPackage.stage(cache, id, revision, manifestHash, source,
						earlyGeometry == null ? null : new RemoteMapPackage.GeometryReady() {
							public void ready(File package_) throws IOException {
								// Holding the loader lock means close(), also synchronized, cannot
								// finish while a prepare runs, and no prepare starts once closed
								// is set.
								synchronized (RemoteMapLoader.this) {
									if (closed || Thread.currentThread().isInterrupted())
										throw new InterruptedIOException("Map download cancelled");
									RemoteMapRuntime.prepare(id, revision, package_, geometryScale);
									earlyGeometry.ready(package_);
								}
							}
						});
				synchronized (RemoteMapLoader.this) {
					if (closed || Thread.currentThread().isInterrupted())
						throw new InterruptedIOException("Map download cancelled");
					RemoteMapRuntime.prepare(id, revision, staged, geometryScale);
					// Falls back to the staged file when the early callback never ran or did not
					// leave the map active.
					if (earlyGeometry != null && !RemoteMapRuntime.active(id))
						earlyGeometry.ready(staged);
				}
				return staged;
			}
		});
		return pending;
	}

	public synchronized void activate(int id, String revision) throws IOException {
		// The id and revision must match the last request and the job must be done; its failure is
		// rethrown wrapped with the message RemoteMapDownloads unwraps.
		if (closed || id != pendingId || !revision.equals(pendingRevision) || pending == null || !pending.isDone())
			throw new IOException("Map download is not ready");
		try {
			pending.get();
		} catch (Exception e) {
			throw new IOException("Map preparation failed", e);
		}
		RemoteMapRuntime.select(id, revision);
	}

	/**
	 * Closing is permanent: request() throws afterwards, and cancel(true) interrupts a running job
	 * so its cancellation checks fire.
	 */
	public synchronized void close() {
		closed = true;
		if (pending != null) pending.cancel(true);
		worker.shutdownNow();
	}
}
