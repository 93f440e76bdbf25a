/*
 * Two single-thread daemon executors run decoding and parsing tasks one at a time, in submission
 * order per lane. Each thread uses this class's loader as its context loader, and the daemon
 * threads don't keep the JVM alive.
 */
package com.valvonix.x6;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharedAssetWorkers {
  private SharedAssetWorkers() {
  }

  private static ExecutorService lane(String name) {
    return Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, name);
      thread.setDaemon(true);
      thread.setContextClassLoader(SharedAssetWorkers.class.getClassLoader());
      return thread;
    });
  }

  public static final ExecutorService ATLAS = lane("x6-atlas-decode");
  public static final ExecutorService RIG = lane("x6-rig-parse");
}
