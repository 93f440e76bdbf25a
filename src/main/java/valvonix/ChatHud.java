/*
 * Manages a draggable chat icon that toggles a chat panel, plus a twelve-slot emoji grid on the
 * HUD. input starts a gesture when state 0 lands on the icon, follows the same pointer through
 * later states, and ends it on state 2. A drag moves the icon and saves its position in
 * preferences, while a tap toggles the panel. layout restores the saved position and places the
 * panel and emoji grid. All state is static, so it is shared across screens.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.Vector;

public final class ChatHud {
    /**
     * -1 means no gesture is tracked; otherwise it holds the pointer that pressed the icon.
     */
    private static int pointer = -1;
    private static int startX;
    private static int startY;
    private static int iconX;
    private static int iconY;
    private static boolean open;
    private static boolean moved;
    private static PriviRio_Widget restoredIcon;

    public static void layout(GameSrc source) {
        if (source.chatPanel == null || source.chatIcon == null || source.hud == null
                || source.hud.components == null) {
            return;
        }
        // The saved position is applied once per icon object, so later layouts keep a drag in
        // progress; it is clamped to keep the icon on screen.
        if (restoredIcon != source.chatIcon) {
            restoredIcon = source.chatIcon;
            Preferences preferences = Gdx.app.getPreferences("privirio-chat-hud");
            if (preferences.contains("x")) {
                source.chatIcon.setXY(
                        Math.max(0, Math.min(source.width - source.chatIcon.width, preferences.getInteger("x"))),
                        Math.max(0, Math.min(source.height - source.chatIcon.height, preferences.getInteger("y"))));
            }
        }
        source.chatPanel.setHidden(!open);
        source.chatPanel.setDisabled(!open);
        if (open) {
            // The panel's right edge sits at the icon's left and its bottom one unit above the
            // icon's top, kept at least 4 units inside the screen.
            int x = Math.max(4, Math.min(source.width - source.chatPanel.width - 4,
                    source.chatIcon.cx - source.chatPanel.width));
            int y = Math.max(4, Math.min(source.height - source.chatPanel.height - 4,
                    source.chatIcon.cy - source.chatPanel.height - 1));
            if (x != source.chatPanel.cx || y != source.chatPanel.cy) {
                source.chatPanel.setXY(x, y);
            }
        }

        // The widget with id 9200 anchors the grid; without it nothing is laid out.
        short x = -1;
        for (PriviRio_Widget element : (Vector<PriviRio_Widget>) source.hud.components) {
            if (element.id == PriviRio_MainPanel.EMOJI) {
                x = element.cx;
            }
        }
        if (x < 0) {
            return;
        }
        int y = source.height - 25;
        // Lift the emoji grid above the open chat panel when they overlap.
        if (open && source.chatPanel.cx < x + 138
                && source.chatPanel.cx + source.chatPanel.width > x
                && source.chatPanel.cy - 3 < y + 18
                && source.chatPanel.cy + source.chatPanel.height + 3 > y - 24) {
            y = Math.max(33, source.chatPanel.cy - 35);
        }
        for (PriviRio_Widget element : (Vector<PriviRio_Widget>) source.hud.components) {
            if (element.id >= PriviRio_MainPanel.EMOJI && element.id < PriviRio_MainPanel.EMOJI + PriviRio_MainPanel.EMOJIS.length) {
                int emoji = element.id - PriviRio_MainPanel.EMOJI;
                // Six columns 24 apart, with rows stacking upward: id 9207 is emoji 7, column 1,
                // row 1, so it goes to x+24, y-24.
                element.setXY(x + emoji % 6 * 24, y - (emoji / 6) * 24);
            }
        }
        source.hud.refreshBounds();
    }

    public static boolean isOpen() {
        return open;
    }

    public static boolean input(int state, int screenX, int screenY, int pointer) {
        if (!(DataCenter.gI().currentScreen instanceof GameSrc)) {
            return false;
        }
        GameSrc source = (GameSrc) DataCenter.gI().currentScreen;
        if (source.chatIcon == null) {
            return false;
        }
        if (state == 0) {
            // A press only starts a gesture when this screen is the top layer and input isn't
            // locked.
            if (source.focusedLayer != source || source.inputLocked) {
                return false;
            }
            if (screenX >= source.chatIcon.cx
                    && screenX < source.chatIcon.cx + source.chatIcon.width
                    && screenY >= source.chatIcon.cy
                    && screenY < source.chatIcon.cy + source.chatIcon.height) {
                ChatHud.pointer = pointer;
                startX = screenX;
                startY = screenY;
                iconX = source.chatIcon.cx;
                iconY = source.chatIcon.cy;
                moved = false;
                return true;
            }
            return false;
        }
        if (ChatHud.pointer != pointer) {
            return false;
        }
        // Past a Manhattan distance of 5 the gesture becomes a drag, and it stays one until the
        // next press.
        if (Math.abs(screenX - startX) + Math.abs(screenY - startY) > 5) {
            moved = true;
        }
        if (moved) {
            source.chatIcon.setXY(
                    Math.max(0, Math.min(source.width - source.chatIcon.width, iconX + screenX - startX)),
                    Math.max(0, Math.min(source.height - source.chatIcon.height, iconY + screenY - startY)));
        }
        if (state == 2) {
            if (!moved) {
                // A release without dragging counts as a tap.
                open = !open;
            }
            if (moved) {
                Gdx.app.getPreferences("privirio-chat-hud").putInteger("x", source.chatIcon.cx)
                        .putInteger("y", source.chatIcon.cy).flush();
            }
            ChatHud.pointer = -1;
        }
        // Relayout so the panel and emoji grid follow the icon's position and the open state.
        layout(source);
        return true;
    }
}
