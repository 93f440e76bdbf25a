/*
 * Hands one requested zero-based slot, 0..5, to the next take(), which returns -1 when none is
 * pending.
 */
package com.valvonix.x6;

public final class AccountSwitchRequest {
  private static int requested = -1;

  public static void select(int slot) {
    if (slot >= 0 && slot < 6)
      requested = slot;
  }

  public static int take() {
    int slot = requested;
    requested = -1;
    return slot;
  }
}
