/*
 * Keeps up to six account contexts indexed by slot number 1..6 and tracks which one is active.
 * Opening the first slot makes it active, and closing the active one moves activity to the
 * lowest-numbered slot still open, or to none.
 */
package com.valvonix.multisession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class AccountRegistry {
  public static final int MAX_SLOTS = 6;
  private final AccountContext[] slots = new AccountContext[MAX_SLOTS];
  /**
   * Zero-based array index of the active slot, or -1 when none is open.
   */
  private int active = -1;

  public AccountContext open(int slot) {
    int index = index(slot);
    if (slots[index] == null)
      slots[index] = new AccountContext(slot);
    if (active < 0)
      active = index;
    return slots[index];
  }

  public boolean isOpen(int slot) {
    return slots[index(slot)] != null;
  }

  public AccountContext select(int slot) {
    int index = index(slot);
    if (slots[index] == null)
      throw new IllegalStateException("Slot " + slot + " is not opened");
    active = index;
    return slots[index];
  }

  public AccountContext active() {
    return active < 0 ? null : slots[active];
  }

  public void close(int slot) {
    int index = index(slot);
    slots[index] = null;
    if (active == index) {
      active = -1;
      for (int i = 0; i < MAX_SLOTS; i++)
        if (slots[i] != null) {
          active = i;
          break;
        }
    }
  }

  public List<AccountContext> opened() {
    List<AccountContext> result = new ArrayList<>(MAX_SLOTS);
    for (AccountContext slot : slots)
      if (slot != null)
        result.add(slot);
    return Collections.unmodifiableList(result);
  }

  /**
   * Iterates a snapshot, so the action may open or close slots. Each call runs inside that
   * account's scope, and an exception stops the remaining slots.
   */
  public void forEachOpened(Consumer<AccountContext> action) {
    for (AccountContext slot : opened())
      try (AccountContext.Scope ignored = slot.enter()) {
        action.accept(slot);
      }
  }

  private static int index(int slot) {
    if (slot < 1 || slot > MAX_SLOTS)
      throw new IllegalArgumentException("slot 1..6");
    return slot - 1;
  }
}
