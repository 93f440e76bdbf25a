/*
 * Records frame intervals in a 600-entry ring and per-slot update times. About every ten seconds
 * it prints percentiles, slot averages and shared cache stats.
 */
package com.valvonix.x6;

import java.util.Arrays;

public final class FrameTiming {
  private final long[] samples = new long[600];
  private int count;
  private int index;
  private long previous;
  private long report;

  public void frame() {
    long now = System.nanoTime();
    // The first frame only sets previous; intervals start from the second.
    if (previous != 0L) {
      samples[index++] = now - previous;
      index %= samples.length;
      count = Math.min(count + 1, samples.length);
    }
    previous = now;
    if (now - report > 10000000000L && count > 60) {
      report = now;
      reportSlots();
      // Until the ring fills, index equals count, so the first count entries are the valid ones.
      long[] copy = Arrays.copyOf(samples, count);
      Arrays.sort(copy);
      System.out.println("[X6 perf] frameMs p50=" + ms(copy[count / 2]) + " p95=" + ms(copy[Math.min(count - 1, (int) (count * 0.95))]) + " p99=" + ms(copy[Math.min(count - 1, (int) (count * 0.99))]) + " " + SharedImageTextures.stats() + " " + SharedPngDecode.stats() + " " + SharedSkeletonData.stats());
    }
  }

  private final long[] total = new long[12];
  private final long[] peak = new long[12];
  private final long[] calls = new long[12];

  public void slot(int slot, boolean active, long nanos) {
    // Slot is zero-based: slot 2 active gives index 5, printed as slot 3 active.
    int index = slot * 2 + (active ? 1 : 0);
    total[index] += nanos;
    peak[index] = Math.max(peak[index], nanos);
    calls[index]++;
  }

  private void reportSlots() {
    for (int i = 0; i < total.length; i++) {
      if (calls[i] > 0L)
        System.out.println("[X6 slot " + (i / 2 + 1) + (i % 2 == 1 ? " active" : " background") + "] avgMs=" + ms(total[i] / calls[i]) + " maxMs=" + ms(peak[i]) + " calls=" + calls[i]);
      // Counters reset after each report, so the figures cover one interval.
      total[i] = peak[i] = calls[i] = 0L;
    }
  }

  private static double ms(long nanos) {
    // Rounds to two decimals: 1234567 ns becomes 1.23.
    return Math.round(nanos / 10000.0) / 100.0;
  }
}
