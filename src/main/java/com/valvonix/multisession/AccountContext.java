/*
 * Holds per-account state for one of six slots and tracks, per thread, which account is current.
 * enter() pushes a Scope onto a thread-local chain and close() pops back to the scope it replaced,
 * so scopes must close innermost first on the thread that opened them. state() builds one object
 * per class per account on first use.
 */
package com.valvonix.multisession;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public final class AccountContext {
  /**
   * Innermost open scope on this thread; each Scope links to the one it replaced.
   */
  private static final ThreadLocal<Scope> TOP = new ThreadLocal<>();
  private final int slot;
  private final ConcurrentMap<Class<?>, Object> values = new ConcurrentHashMap<>();
  private final Set<Class<?>> constructing = new HashSet<>();

  public AccountContext(int slot) {
    if (slot < 1 || slot > AccountRegistry.MAX_SLOTS)
      throw new IllegalArgumentException("slot 1..6");
    this.slot = slot;
  }

  public int slot() {
    return slot;
  }

  public static AccountContext currentOrNull() {
    Scope scope = TOP.get();
    return scope == null ? null : scope.owner;
  }

  public static AccountContext current() {
    AccountContext context = currentOrNull();
    if (context == null)
      throw new IllegalStateException("Missing account scope");
    return context;
  }

  /**
   * Returns the cached instance or builds it once. The monitor is reentrant, so a supplier that
   * asks for its own type on the same thread hits the constructing check instead of recursing. A
   * throwing supplier stores nothing, and a null result fails requireNonNull.
   */
  public synchronized <T> T state(Class<T> type, Supplier<? extends T> supplier) {
    Object existing = values.get(type);
    if (existing != null)
      return type.cast(existing);
    if (!constructing.add(type))
      throw new IllegalStateException("Circular state: " + type.getName());
    try {
      T created = Objects.requireNonNull(supplier.get());
      values.put(type, type.cast(created));
      return created;
    } finally {
      constructing.remove(type);
    }
  }

  /**
   * Lock-free read that never builds; null when nothing is stored.
   */
  public <T> T peekState(Class<T> type) {
    return type.cast(values.get(type));
  }

  /**
   * A null value removes the entry; replacing a type while its supplier runs is refused.
   */
  public synchronized <T> void putState(Class<T> type, T value) {
    if (constructing.contains(type))
      throw new IllegalStateException("Constructing");
    if (value == null)
      values.remove(type);
    else
      values.put(type, type.cast(value));
  }

  public void removeState(Class<?> type) {
    putState(type, null);
  }

  public Scope enter() {
    return new Scope(this);
  }

  public Runnable bind(Runnable runnable) {
    return () -> {
      try (Scope ignored = enter()) {
        runnable.run();
      }
    };
  }

  public static final class Scope implements AutoCloseable {
    private final AccountContext owner;
    private final Scope previous;
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    private Scope(AccountContext owner) {
      this.owner = owner;
      previous = TOP.get();
      TOP.set(this);
    }

    @Override
    public void close() {
      if (Thread.currentThread() != thread)
        throw new IllegalStateException("Wrong thread");
      if (closed)
        return;
      // Closing an outer scope while an inner one is open throws, e.g. enter A, enter B, then
      // close A.
      if (TOP.get() != this)
        throw new IllegalStateException("Scope order");
      closed = true;
      if (previous == null)
        TOP.remove();
      else
        TOP.set(previous);
    }
  }
}
