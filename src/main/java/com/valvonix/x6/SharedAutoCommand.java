/*
 * Broadcasts one on/off value across slots only while sync is on. Each publish bumps version, so
 * readers can detect a new publish even when the value is unchanged.
 */
package com.valvonix.x6;

public final class SharedAutoCommand {
  private static long version;
  private static boolean sync;
  private static boolean enabled;

  public static synchronized boolean syncEnabled() {
    return sync;
  }

  public static synchronized void setSync(boolean value) {
    sync = value;
  }

  public static synchronized void publish(boolean value) {
    if (sync) {
      enabled = value;
      version++;
    }
  }

  public static synchronized long version() {
    return version;
  }

  public static synchronized boolean enabled() {
    return enabled;
  }
}
