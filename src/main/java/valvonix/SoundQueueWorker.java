/*
 * Background loop that waits on WorkQueue.signal, waking at least once a second. It then drains
 * WorkQueue.pending one task at a time, removing each under that list's lock and handling it
 * outside the lock, until AppState reports closing.
 */
package valvonix;

class SoundQueueWorker implements Runnable {

	@Override
	public void run() {
		while (!AppState.isClosing()) {
			try {
				synchronized (WorkQueue.signal) {
					try {
						while (WorkQueue.pending.isEmpty() && !AppState.isClosing()) {
							WorkQueue.signal.wait(1000);
						}
					} catch (Exception e) {
						Utils.println(e);
					}
				}
				while (true) {
					QueuedTask task;
					synchronized (WorkQueue.pending) {
						if (WorkQueue.pending.isEmpty()) {
							break;
						}
						task = WorkQueue.pending.remove(0);
					}

					WorkQueue.handle(task);
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		}
		WorkQueue.workerRunning = false;
	}
}
