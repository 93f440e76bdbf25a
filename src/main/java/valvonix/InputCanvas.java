/*
 * Receives keyboard, pointer, update and paint callbacks and passes them to the current screen
 * from DataCenter. Keys go to the focused layer, or to its defaultInput if the layer does not take
 * them. update runs the overlays, then the screen, then every layer, and paint draws the layers, a
 * scrolling banner and then the overlays. Every event records lastInputMillis, and every exception
 * is logged and swallowed so one failure cannot stop the frame loop.
 */
package valvonix;

public class InputCanvas extends Canvas {
    /**
     * Static and shared; updated by every key and pointer event, but not by update or paint.
     */
    public static long lastInputMillis = System.currentTimeMillis();
	/**
	 * Position of the last press that was not yet released; pointerDown says whether such a press
	 * exists.
	 */
	private XYEntity pointer = new XYEntity();
	private boolean pointerDown;
	/**
	 * Horizontal scroll offset of the bottom banner text, in pixels.
	 */
	public int bannerOffset;

	@Override
	public void keyTyped(char c) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			if (DataCenter.gI().currentScreen != null) {
				MainScreen currentScreen = DataCenter.gI().currentScreen;
				// A false return means the focused layer did not handle the character, so it falls
				// through to defaultInput.
				if (!currentScreen.focusedLayer.keyTyped(c)) {
					currentScreen.focusedLayer.defaultInput.keyTyped(c);
				}
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void keyPressed(int key) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			if (DataCenter.gI().currentScreen != null) {
				MainScreen currentScreen = DataCenter.gI().currentScreen;
				// Same fallback order as keyTyped.
				if (!currentScreen.focusedLayer.keyPressed(key)) {
					currentScreen.focusedLayer.defaultInput.keyPressed(key);
				}
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void keyReleased(int key) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			if (DataCenter.gI().currentScreen != null) {
				MainScreen currentScreen = DataCenter.gI().currentScreen;
				// Same fallback order as keyTyped.
				if (!currentScreen.focusedLayer.keyReleased(key)) {
					currentScreen.focusedLayer.defaultInput.keyReleased(key);
				}
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void update() {
		try {
			if (DataCenter.gI().currentScreen == null)
				return;
			MainScreen currentScreen = DataCenter.gI().currentScreen;
			// Debug log every 200 frames when the privirio.startup.debug property is set.
			if (Boolean.getBoolean("privirio.startup.debug") && DataCenter.gI().gameTick % 200 == 0) System.out.println("[Startup] active=" + currentScreen.getClass().getSimpleName() + " layers=" + currentScreen.layers.size());
			try {
				// The sink is read once per frame, so each begin is matched by an end in a finally
				// block even if a stage throws.
				FrameProfiler.TraceSink trace = FrameProfiler.enabled ? FrameProfiler.traceSink : null;
				if (trace != null) trace.begin("updateServices");
				try {
					PriviRio_ScreenOverlay.getInstance().update();
					PriviRio_PopupOverlay.getInstance().update();
					PriviRio_MessageOverlay.getInstance().update();
					PriviRio_GameOverlay.getInstance().update();
				} finally { if (trace != null) trace.end(); }
				if (trace != null) trace.begin("updateScreen");
				try { currentScreen.update(); } finally { if (trace != null) trace.end(); }
				if (trace != null) trace.begin("updatePanels");
				try {
					// The size is read on every pass, so a layer added during this loop is also
					// updated in the same frame.
					for (int index = 0; index < currentScreen.layers.size(); index++) {
						PriviRio_Layer currentLayer;
						(currentLayer = (PriviRio_Layer) currentScreen.layers.elementAt(index)).preUpdate();
						currentLayer.update();
						currentLayer.postUpdate();
					}
					// UiArtPanels.current is updated only when the focused layer is not a dialog.
					if (!(currentScreen.focusedLayer instanceof PriviRio_Dialog) && UiArtPanels.current != null) {
						UiArtPanels.current.update();
					}
				} finally {
					if (trace != null) trace.end();
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void paint(Graphics g) {
		try {
			if (DataCenter.gI().currentScreen == null)
				return;
			MainScreen currentScreen = DataCenter.gI().currentScreen;
			try {
				for (int index = 0; index < currentScreen.layers.size(); index++) {
					PriviRio_Layer currentLayer;
					(currentLayer = (PriviRio_Layer) currentScreen.layers.elementAt(index)).draw(g);
					if (!PriviRio_Layer.hideElements) {
						// Only top-level elements not belonging to a dialog are drawn here, right
						// after their layer; hideElements skips them all.
						for (int elementIndex = 0; elementIndex < currentLayer.elements.size(); elementIndex++) {
							PriviRio_Element currentElement;
							if ((currentElement = (PriviRio_Element) currentLayer.elements
									.elementAt(elementIndex)).parent == null
									&& !(currentElement.layer instanceof PriviRio_Dialog)) {
								currentElement.draw(g);
							}
						}
					}
				}
				String bannerText = "Chúc các con vợ chơi game rực rỡ";
				// The offset grows by 2 per frame tick and the text is drawn at width minus bannerOffset,
				// so it moves left across the screen.
				bannerOffset += 2 * Canvas.frameTicks;
				mFont.drawString(g, bannerText, currentScreen.width - bannerOffset,
						currentScreen.height - 8, 0, -1);
				// The banner resets when bannerOffset is an exact multiple of 50 per character, and on
				// every frame during the first second of each minute.
				if (bannerOffset % (bannerText.length() * 50) == 0
						|| System.currentTimeMillis() / 1000L % 60L == 0L) {
					bannerOffset = 0;
				}
				// Called before the overlays render so the notice links are rebuilt for this
				// frame.
				NoticeLinks.beginFrame();
				// Non-game screens get three overlays unless they are PriviRio_BareScreen; GameSrc
				// gets them, plus the game overlay, only once it is ready.
				if (!(currentScreen instanceof GameSrc)) {
					if (!(currentScreen instanceof PriviRio_BareScreen)) {
						PriviRio_ScreenOverlay.getInstance().render(g);
						PriviRio_PopupOverlay.getInstance().render(g);
						PriviRio_MessageOverlay.getInstance().render(g);
					}
				} else if (GameSrc.gI().isReady()) {
					PriviRio_ScreenOverlay.getInstance().render(g);
					PriviRio_PopupOverlay.getInstance().render(g);
					PriviRio_MessageOverlay.getInstance().render(g);
					PriviRio_GameOverlay.getInstance().render(g);
				}
			} catch (Exception e) {
				Utils.println(e);
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			if (DataCenter.gI().currentScreen != null) {
				DataCenter.gI().currentScreen.focusedLayer.pointerDragged(x, y);
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			if (pointerDown) {
				// A press that arrives while one is still down first sends a release at the stored
				// position, so the screen always sees the presses paired.
				pointerReleased(pointer.cx, pointer.cy);
			}
			// A press consumed by NoticeLinks leaves pointerDown false and never reaches the
			// focused layer.
			if (NoticeLinks.press(x, y)) return;
			pointerDown = true;
			pointer.setXY(x, y);
			if (DataCenter.gI().currentScreen != null) {
				DataCenter.gI().currentScreen.focusedLayer.pointerPressed(x, y);
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		try {
		    lastInputMillis = System.currentTimeMillis();
			// Cleared before the NoticeLinks check, so a consumed release still ends the press.
			pointerDown = false;
			if (NoticeLinks.release(x, y)) {
				return;
			}
			if (DataCenter.gI().currentScreen != null) {
				// Releases go to the screen rather than straight to the focused layer, unlike
				// presses and drags.
				DataCenter.gI().currentScreen.pointerReleased(x, y);
			}
		} catch (Exception e) {
			Utils.println(e);
		}
	}
}
