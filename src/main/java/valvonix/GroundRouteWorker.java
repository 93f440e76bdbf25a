/*
 * Runs ground path searches off the calling thread with fixed capacity. There is one daemon
 * thread, so it never keeps the JVM alive, and a queue of one, so at most one search runs while
 * one waits. Any further submission is rejected by AbortPolicy and returned to the caller as null
 * instead of blocking.
 */
package valvonix;

import com.privirio.ground.GroundPlane;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Single-thread, single-slot background worker for ground path searches. */
final class GroundRouteWorker {
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
        TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "ground-click-route");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());

    private GroundRouteWorker() {}

    /** Queues a path search; returns null when the worker is busy. */
    static Future<List<GroundPlane.Point>> submit(GroundPlane plane, double x, double y, int tx, int ty) {
        // purge drops cancelled tasks still in the queue, so a request its owner has cancelled no
        // longer holds the single slot.
        worker.purge();
        try {
            return worker.submit(new Callable<List<GroundPlane.Point>>() {
                @Override public List<GroundPlane.Point> call() {
                    return plane.path(new GroundPlane.Point(x, y), new GroundPlane.Point(tx, ty));
                }
            });
        } catch (RejectedExecutionException busy) {
            return null;
        }
    }
}
