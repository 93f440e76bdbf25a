/*
 * The slot's background work queue: post adds a task and wakes the worker (SoundQueueWorker), which
 * runs the tasks one by one off the render thread. The worker thread is started once per slot and
 * ends when the app closes.
 */
package valvonix;

import java.util.ArrayList;
import java.util.List;

public class WorkQueue {
    public static final Object signal = new Object();
    public static final List<QueuedTask> pending = new ArrayList<>();
    public static volatile boolean workerRunning;

    public static synchronized void startWorker() {
        if (workerRunning) return;
        workerRunning = true;
        Thread worker = new Thread(new SoundQueueWorker(), "work-queue");
        worker.setDaemon(true);
        worker.start();
    }

    public static void post(QueuedTask task) {
        synchronized (pending) {
            pending.add(task);
        }
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    public static void handle(QueuedTask task) {
        try {
            task.work.run();
        } catch (RuntimeException e) {
            Utils.println("work " + task.name + ": " + e);
        }
    }
}
