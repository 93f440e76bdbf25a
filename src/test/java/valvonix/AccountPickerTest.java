package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonix.x6.AccountSwitchRequest;

import org.junit.Test;

/** The in-game account picker shows over the game and a tap on "3" asks the host for slot 3. */
public class AccountPickerTest {
    @Test
    public void tapOnThreeClosesAndRequestsSlotThree() {
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        MainScreen screen = new MainScreen() {
            @Override
            public void paint(Graphics g) {
            }
        };
        DataCenter.gI().currentScreen = screen;
        IsolatedGameBridge bridge = new IsolatedGameBridge();
        bridge.configureSlot(1);
        bridge.showAccountPicker();
        assertTrue(screen.focusedLayer instanceof AccountPickerPopup);
        AccountPickerPopup picker = (AccountPickerPopup) screen.focusedLayer;
        AccountSwitchRequest.take();

        // Disc 3 (index 2) is the third in the top row: x 17 + 2 * 38, y 39, 22 units across.
        int x = picker.cx + 17 + 2 * 38 + 11, y = picker.cy + 39 + 11;
        picker.pointerPressed(x, y);
        picker.pointerReleased(x, y);
        assertEquals(2, AccountSwitchRequest.take());
        assertFalse(screen.layers.contains(picker));
        assertEquals(screen, screen.focusedLayer);
    }
}
