/*
 * Runs keyed download jobs on one daemon worker thread per asset group, with one shared semaphore
 * capping how many jobs run at once across all groups. Each group has an urgent queue and a normal
 * queue, and urgent work pending in any group holds back normal work in every group. All queue and
 * active-key state is guarded by a single monitor, and workers are woken on every enqueue,
 * dequeue, completion and close. After close, new jobs are dropped and the workers exit.
 */
package valvonix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public final class AssetDownloadQueues implements AutoCloseable {
    public enum Group {VFX, MAP, CHARACTER, MOB}

    private final Object lock = new Object();
    /**
     * Both lists are indexed by Group ordinal. LinkedHashMap keeps insertion order, so the oldest
     * key runs first, and putting an existing key replaces its job without moving it in the queue.
     */
    private final List<LinkedHashMap<String, Runnable>> high = new ArrayList<LinkedHashMap<String, Runnable>>();
    private final List<LinkedHashMap<String, Runnable>> low = new ArrayList<LinkedHashMap<String, Runnable>>();
    /**
     * Keys whose job is running right now; enqueue drops these keys, so the same key never runs
     * twice at once.
     */
    private final Set<String> active = new HashSet<String>();
    private final Thread[] threads = new Thread[Group.values().length];
    private final Semaphore slots;
    private volatile boolean closed;

    public AssetDownloadQueues(int concurrency) {
        // A fair semaphore whose permits are the total for all groups, so with 2 permits and four
        // groups at most two jobs run at the same time.
        slots = new Semaphore(concurrency, true);
        for (int i = 0; i < threads.length; i++) {
            high.add(new LinkedHashMap<String, Runnable>());
            low.add(new LinkedHashMap<String, Runnable>());
        }
        for (int i = 0; i < threads.length; i++) {
            final int group = i;
            threads[i] = new Thread(() -> work(group), "prefetch-" + Group.values()[i]);
            threads[i].setDaemon(true);
            threads[i].start();
        }
    }

    public void enqueue(Group group, String key, boolean urgent, Runnable job) {
        synchronized (lock) {
            // A key that is already running is dropped rather than deferred, and calls after close
            // are ignored.
            if (closed || active.contains(key)) return;
            int i = group.ordinal();
            // An urgent enqueue promotes a pending normal job. A normal enqueue never demotes or
            // replaces a pending urgent one, but it does replace a pending normal job with the
            // same key.
            if (urgent) {
                low.get(i).remove(key);
                high.get(i).put(key, job);
            } else if (!high.get(i).containsKey(key)) {
                low.get(i).put(key, job);
            }
            lock.notifyAll();
        }
    }

    /**
     * Callers hold the lock; returns true if any group, not just the caller's, has urgent work.
     */
    private boolean urgent() {
        for (Map<String, Runnable> queue : high) if (!queue.isEmpty()) return true;
        return false;
    }

    private void work(int group) {
        while (!closed) {
            Runnable job;
            String key = null;
            boolean permit = false;
            try {
                synchronized (lock) {
                    // Waits until this group has urgent work, or has normal work while no group
                    // has urgent work.
                    while (!closed && high.get(group).isEmpty()
                            && (low.get(group).isEmpty() || urgent())) {
                        lock.wait();
                    }
                }
                if (closed) return;
                // The permit is taken outside the lock so that waiting for a slot never blocks
                // enqueue; queue state is checked again afterwards because it may have changed in
                // the meantime.
                slots.acquire();
                permit = true;
                synchronized (lock) {
                    if (closed) return;
                    Map<String, Runnable> queue = high.get(group);
                    if (queue.isEmpty()) {
                        // The continue still runs the finally block, which releases the permit so
                        // an urgent job in another group can take it.
                        if (urgent()) continue;
                        queue = low.get(group);
                    }
                    if (queue.isEmpty()) continue;
                    Map.Entry<String, Runnable> next = queue.entrySet().iterator().next();
                    key = next.getKey();
                    job = next.getValue();
                    queue.remove(key);
                    active.add(key);
                    lock.notifyAll();
                }
                // The job runs outside the lock while holding a permit.
                job.run();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException failure) {
                System.err.println("Prefetch failed: " + failure.getClass().getSimpleName());
            } finally {
                // Runs on every exit path, including the early returns on close: it clears the
                // active key, wakes waiters and returns the permit if one was taken.
                synchronized (lock) {
                    if (key != null) active.remove(key);
                    lock.notifyAll();
                }
                if (permit) slots.release();
            }
        }
    }

    @Override
    public void close() {
        // Pending jobs are discarded; the interrupt ends workers that are blocked in wait or
        // acquire, while a job that is already running is left to finish.
        synchronized (lock) {
            closed = true;
            for (Map<String, Runnable> queue : high) queue.clear();
            for (Map<String, Runnable> queue : low) queue.clear();
            lock.notifyAll();
        }
        for (Thread thread : threads) thread.interrupt();
    }
}
