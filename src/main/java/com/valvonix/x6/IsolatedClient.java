/*
 * Lifecycle that one slot's client exposes to the host: setup, per-frame work, resizing,
 * deactivation, account picking and disposal.
 */
package com.valvonix.x6;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public interface IsolatedClient {
  void configureSlot(int slot);

  void create();

  void frame(boolean active);

  void resize(int width, int height);

  void deactivate();

  void showAccountPicker();

  TextureRegion accountButtonArt();

  boolean stopped();

  void dispose();
}
