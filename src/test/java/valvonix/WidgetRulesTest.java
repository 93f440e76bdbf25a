/*
 * Builds small panels and screens and checks them: tab rows swapping their widgets, the tab
 * strip's hit row and content offset, the close cross on a tab panel, which layer gets key input,
 * password and numeric text boxes, and one screen update per canvas step. Tests that swap
 * DataCenter.gI().currentScreen for a throwaway MainScreen restore the old value in a finally
 * block, because that singleton is shared with other tests.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the panels rest on: tab rows, text boxes, the canvas's step and focus. */
public class WidgetRulesTest {
    /**
     * A bare tab panel with no owning screen, sized 200 by 150 so taps and content offsets have
     * fixed bounds.
     */
    static class Window extends PriviRio_TabPanel {
        Window() {
            super(null);
            setSize(200, 150);
        }
    }

    @Test
    public void tabRowsSwapTheirWidgetsAndDisabledRowsStay() {
        Window w = new Window();
        // Captions of three or more words are split in two lines without the font.
        PriviRio_TabList tabs = new PriviRio_TabList(new PriviRio_MenuData(9, new String[] { "Ghép đá quý", "Khảm ngọc quý", "Tách ngọc khảm" }), 200, 0, 0, 80, 150, 3, w);
        PriviRio_Button b0 = new PriviRio_Button(0, 0, 10, 10, "", w, 1, 7), b1 = new PriviRio_Button(0, 0, 10, 10, "", w, 2, 7);
        // Each widget is tied to a row; selecting a row puts that row's widgets into the window's
        // components and takes the other rows' widgets out.
        tabs.addWidget(b0, 0);
        tabs.addWidget(b1, 1);
        tabs.selectRow(1);
        assertTrue(w.components.contains(b1));
        assertFalse(w.components.contains(b0));
        // With row 0 disabled, selectRow(0) does nothing: the selection stays at 1 and b1 stays in
        // the window.
        tabs.rowDisabled[0] = true;
        tabs.selectRow(0);
        assertEquals(1, tabs.menuData.selected);
        assertTrue(w.components.contains(b1));
    }

    @Test
    public void tabsAreTappedInTheirDrawnRowAndContentStartsUnderIt() {
        Window w = new Window();
        w.setTabs(new PriviRio_MenuData(-1000, new String[] { "Ghép đá quý", "Túi đồ của tôi" }), 0, 0, 4);
        // The tabs are drawn in the strip's 40-unit row from y 10, whatever their width.
        w.pointerPressed(w.cx + 150, w.cy + 30);
        w.pointerReleased(w.cx + 150, w.cy + 30);
        // x 150 falls on the second of the two tabs in the 200-wide window, so a full press and
        // release selects index 1.
        assertEquals(1, w.getTabIndex());
        // The content begins at 50, which is the strip's row top at 10 plus its 40-unit height.
        assertEquals(50, w.getContentY());
    }

    @Test
    public void aCloseXOnTheTabRowTakesItsTapAndASizeAfterTheTabsIsTheBoxUnderThem() {
        MainScreen screen = new RegisterScreenTest.Screen();
        PriviRio_TabPanel w = new PriviRio_TabPanel(screen);
        w.setTabs(new PriviRio_MenuData(5000, new String[] { "Lịch hoạt động ngày", "Thông báo mới nhất", "Hướng dẫn chơi game" }), 170, 74, 3);
        // A setSize after setTabs sizes the box under the tabs, so the full height is that 216
        // plus the strip.
        w.setSize(348, 216);
        assertEquals(216, w.height - w.getContentY());
        screen.showDialog(w);
        // The tap lands 14 to the left of the right edge and 12 down, on the tab row; it closes
        // the shown dialog, so focus returns to the screen.
        w.pointerPressed(w.cx + w.width - 14, w.cy + 12);
        w.pointerReleased(w.cx + w.width - 14, w.cy + 12);
        assertSame(screen, screen.focusedLayer);
    }

    @Test
    public void aWindowWhoseTextBoxHasTheFocusKeepsItsKeys() {
        int[] skillKeys = { 0 };
        // The screen counts every key it receives, so the counter shows whether a key got past the
        // form.
        MainScreen screen = new MainScreen() {
            @Override
            public boolean keyPressed(int keyCode) {
                return ++skillKeys[0] > 0;
            }

            @Override
            public void paint(Graphics g) {
            }
        };
        RegisterScreen form = new RegisterScreen(screen);
        screen.showDialog(form);
        MainScreen before = DataCenter.gI().currentScreen;
        DataCenter.gI().currentScreen = screen;
        try {
            // While the form's text box has the focus, the key stays with the form and the counter
            // stays at 0.
            new InputCanvas().keyPressed(com.badlogic.gdx.Input.Keys.NUM_2);
            assertEquals(0, skillKeys[0]);
            // Passing null drops the text box focus, so the next key falls through to the screen
            // and the counter reaches 1.
            form.focusTextBox(null);
            new InputCanvas().keyPressed(com.badlogic.gdx.Input.Keys.NUM_2);
            assertEquals(1, skillKeys[0]);
        } finally {
            DataCenter.gI().currentScreen = before;
        }
    }

    @Test
    public void addTextBoxTypeOneHidesThePasswordAndInputTypeOneTakesDigits() {
        // RegisterScreen adds its password boxes with type 1; the Halloween prompts set inputType 1.
        RegisterScreen form = new RegisterScreen(new RegisterScreenTest.Screen());
        java.util.List<mTextBox> boxes = new java.util.ArrayList<>();
        // Boxes are taken in their order in form.components: the first is plain and the next two
        // hide their text.
        for (Object c : form.components) if (c instanceof mTextBox) boxes.add((mTextBox) c);
        assertFalse(boxes.get(0).password);
        assertTrue(boxes.get(1).password && boxes.get(2).password);
        // A box made with type 0 is not a password box; only setting inputType to numeric limits
        // it to digits.
        mTextBox quantity = form.createTextBox(0, 0, 68, "", form, 0);
        quantity.inputType = mTextBox.INPUT_NUMERIC;
        quantity.focused = true;
        // keyTyped returns whether the character was taken: 'x' is refused and '7' becomes the
        // whole text.
        assertFalse(quantity.keyTyped('x'));
        assertTrue(quantity.keyTyped('7'));
        assertEquals("7", quantity.getText());
        assertFalse(quantity.password);
    }

    @Test
    public void theCanvasUpdatesTheScreenOncePerStepAndItsLastWindowGivesItTheFocus() {
        int[] steps = { 0 };
        // The screen only counts update calls, so one InputCanvas.update() must reach it exactly
        // once.
        MainScreen screen = new MainScreen() {
            @Override
            public void update() {
                steps[0]++;
            }

            @Override
            public void paint(Graphics g) {
            }
        };
        MainScreen before = DataCenter.gI().currentScreen;
        DataCenter.gI().currentScreen = screen;
        try {
            new InputCanvas().update();
        } finally {
            DataCenter.gI().currentScreen = before;
        }
        assertEquals(1, steps[0]);
        Window w = new Window();
        // Showing and then closing the only dialog leaves no window on top, so the focus goes back
        // to the screen itself.
        screen.showDialog(w);
        screen.closePopup(w);
        assertSame(screen, screen.focusedLayer);
    }
}
