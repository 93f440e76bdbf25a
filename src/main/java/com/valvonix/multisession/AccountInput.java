/*
 * Forwards every input event to a delegate while this account's scope is entered, so handlers see
 * the right AccountContext. It also remembers which keys are down, so releaseKeys() can send the
 * matching keyUp calls and no key stays held once the account stops getting input.
 */
package com.valvonix.multisession;

import com.badlogic.gdx.InputProcessor;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class AccountInput implements InputProcessor {
  private final AccountContext owner;
  private final InputProcessor delegate;
  /**
   * Insertion-ordered, so keys are released in the order they were pressed; a repeated keyDown of
   * one key is stored once.
   */
  private final Set<Integer> heldKeys = new LinkedHashSet<>();

  public AccountInput(AccountContext owner, InputProcessor delegate) {
    this.owner = owner;
    this.delegate = delegate;
  }

  private boolean call(BooleanSupplier action) {
    try (AccountContext.Scope ignored = owner.enter()) {
      return action.getAsBoolean();
    }
  }

  public void releaseKeys() {
    try (AccountContext.Scope ignored = owner.enter()) {
      // Snapshot and clear first, so the set is empty afterwards even if a delegate keyUp throws.
      Integer[] keys = heldKeys.toArray(new Integer[0]);
      heldKeys.clear();
      RuntimeException first = null;
      // Every key is released even after a failure; the first exception is rethrown with later
      // ones suppressed.
      for (int key : keys) {
        try {
          delegate.keyUp(key);
        } catch (RuntimeException error) {
          if (first == null)
            first = error;
          else
            first.addSuppressed(error);
        }
      }
      if (first != null)
        throw first;
    }
  }

  @Override
  public boolean keyDown(int keycode) {
    return call(() -> {
      heldKeys.add(keycode);
      return delegate.keyDown(keycode);
    });
  }

  @Override
  public boolean keyUp(int keycode) {
    return call(() -> {
      heldKeys.remove(keycode);
      return delegate.keyUp(keycode);
    });
  }

  @Override
  public boolean keyTyped(char character) {
    return call(() -> delegate.keyTyped(character));
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    return call(() -> delegate.touchDown(screenX, screenY, pointer, button));
  }

  @Override
  public boolean touchUp(int screenX, int screenY, int pointer, int button) {
    return call(() -> delegate.touchUp(screenX, screenY, pointer, button));
  }

  @Override
  public boolean touchDragged(int screenX, int screenY, int pointer) {
    return call(() -> delegate.touchDragged(screenX, screenY, pointer));
  }

  @Override
  public boolean mouseMoved(int screenX, int screenY) {
    return call(() -> delegate.mouseMoved(screenX, screenY));
  }

  @Override
  public boolean scrolled(int amount) {
    return call(() -> delegate.scrolled(amount));
  }
}
