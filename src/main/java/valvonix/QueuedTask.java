/*
 * One piece of background work for the WorkQueue worker: a name for the log and the work itself.
 */
package valvonix;

public class QueuedTask {
    public final String name;
    public final Runnable work;

    public QueuedTask(String name, Runnable work) {
        this.name = name;
        this.work = work;
    }
}
