/*
 * Lifecycle that one slot's client exposes to the host: setup, per-frame work, resizing,
 * deactivation, pause and resume, account picking and disposal.
 */
package com.valvonix.x6;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public interface IsolatedClient {
  void configureSlot(int slot);

  void create();

  void frame(boolean active);

  void resize(int width, int height);

  void deactivate();

  /** The application paused (its window minimized or the program ending), and resumed. */
  void pause();

  void resume();

  void showAccountPicker();

  TextureRegion accountButtonArt();

  boolean stopped();

  /** The frame rate the slot's settings ask for (60 or 120); the window runs at it while the slot is shown. */
  int fps();

  void dispose();
}
