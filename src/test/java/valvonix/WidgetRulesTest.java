package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the panels rest on: grid hit tests and scroll bounds, tab rows, command routing. */
public class WidgetRulesTest {
    @Test
    public void gridHitTestFollowsScrollAndStopsAtItsColumns() {
        PriviRio_GridList grid = new PriviRio_GridList((byte) 1, 0, 0, 288, 128, 32, 5, 9);
        assertEquals(9 + 3, grid.indexAt(3 * 32 + 5, 32 + 5));
        assertEquals(-1, grid.indexAt(9 * 32 + 1, 5));
        grid.scrollY = 32;
        assertEquals(9, grid.indexAt(5, 5));
        assertEquals(-1, grid.indexAt(5, 4 * 32 + 1));
        assertFalse(grid.isRowVisible(0));
        assertTrue(grid.isRowVisible(4));
    }

    @Test
    public void dragScrollsOnlyWithinTheContentAndIsNoTap() {
        PriviRio_ScrollList list = new PriviRio_ScrollList((byte) 1, 0, 0, 80, 66, 33, 5);
        list.press(10, 60);
        list.drag(10, 0);
        assertEquals(60, list.scrollY);
        list.drag(10, -500);
        assertEquals(99, list.scrollY);
        assertFalse(list.release(10, -500));
        assertEquals(-1, list.selectedIndex);
        list.press(10, 10);
        assertTrue(list.release(10, 10));
        assertEquals(3, list.selectedIndex);
    }

    static class Window extends PriviRio_TabPanel {
        int command = -1;
        Object data;
        int callback = -1;

        Window() {
            super(null);
            setSize(200, 150);
        }

        @Override
        public void onCommand(int cmd, Object arg, PriviRio_ActionSource source) {
            this.command = cmd;
            this.data = arg;
        }

        @Override
        public void onCallback(int cmd, Object arg) {
            this.callback = cmd;
        }
    }

    @Test
    public void menuRowsReachTheWindowAsCommandsAndCloseTheMenu() {
        Window w = new Window();
        PriviRio_MenuData data = new PriviRio_MenuData(7, new String[] { "a", "b" });
        PriviRio_PopupMenu menu = w.createPopupMenu(w, 10, 10, data);
        w.popup = menu;
        int y = w.cy + menu.cy + 4 + PriviRio_PopupMenu.ROW + 5;
        w.pointerPressed(w.cx + menu.cx + 20, y);
        w.pointerReleased(w.cx + menu.cx + 20, y);
        assertEquals(30001, w.command);
        assertSame(data, w.data);
        assertEquals(null, w.popup);
        // A command without a sender is a callback.
        w.perform(5, null, null);
        assertEquals(5, w.callback);
    }

    @Test
    public void confirmOkReachesTheAskingWindowAsAnAction() {
        MainScreen screen = new MainScreen() {
            @Override
            public void paint(Graphics g) {
            }
        };
        int[] got = { -1 };
        Window w = new Window() {
            @Override
            public void onAction(PriviRio_Action e, int x, int y) {
                got[0] = e.id;
            }
        };
        screen.showDialog(w);
        screen.showConfirm("?", 2001, w);
        PriviRio_ModalDialog box = (PriviRio_ModalDialog) screen.focusedLayer;
        // OK is the left button of the bottom row.
        int x = box.cx + 40 + 30, y = box.cy + box.height - 30 + 10;
        box.pointerPressed(x, y);
        box.pointerReleased(x, y);
        assertEquals(2001, got[0]);
        assertSame(w, screen.focusedLayer);
    }

    @Test
    public void tabRowsSwapTheirWidgetsAndDisabledRowsStay() {
        Window w = new Window();
        // Captions of three or more words are split in two lines without the font.
        PriviRio_TabList tabs = new PriviRio_TabList(new PriviRio_MenuData(9, new String[] { "Ghép đá quý", "Khảm ngọc quý", "Tách ngọc khảm" }), 200, 0, 0, 80, 150, 3, w);
        PriviRio_Button b0 = new PriviRio_Button(0, 0, 10, 10, "", w, 1, 7), b1 = new PriviRio_Button(0, 0, 10, 10, "", w, 2, 7);
        tabs.addWidget(b0, 0);
        tabs.addWidget(b1, 1);
        tabs.selectRow(1);
        assertTrue(w.components.contains(b1));
        assertFalse(w.components.contains(b0));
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
        assertEquals(1, w.getTabIndex());
        assertEquals(50, w.getContentY());
    }

    @Test
    public void aCloseXOnTheTabRowTakesItsTapAndASizeAfterTheTabsIsTheBoxUnderThem() {
        MainScreen screen = new RegisterScreenTest.Screen();
        PriviRio_TabPanel w = new PriviRio_TabPanel(screen);
        w.setTabs(new PriviRio_MenuData(5000, new String[] { "Lịch hoạt động ngày", "Thông báo mới nhất", "Hướng dẫn chơi game" }), 170, 74, 3);
        w.setSize(348, 216);
        assertEquals(216, w.height - w.getContentY());
        screen.showDialog(w);
        w.pointerPressed(w.cx + w.width - 14, w.cy + 12);
        w.pointerReleased(w.cx + w.width - 14, w.cy + 12);
        assertSame(screen, screen.focusedLayer);
    }

    @Test
    public void aWindowWhoseTextBoxHasTheFocusKeepsItsKeys() {
        int[] skillKeys = { 0 };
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
            new InputCanvas().keyPressed(com.badlogic.gdx.Input.Keys.NUM_2);
            assertEquals(0, skillKeys[0]);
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
        for (Object c : form.components) if (c instanceof mTextBox) boxes.add((mTextBox) c);
        assertFalse(boxes.get(0).password);
        assertTrue(boxes.get(1).password && boxes.get(2).password);
        mTextBox quantity = form.createTextBox(0, 0, 68, "", form, 0);
        quantity.inputType = 1;
        quantity.focused = true;
        assertFalse(quantity.keyTyped('x'));
        assertTrue(quantity.keyTyped('7'));
        assertEquals("7", quantity.getText());
        assertFalse(quantity.password);
    }

    @Test
    public void theCanvasUpdatesTheScreenOncePerStepAndItsLastWindowGivesItTheFocus() {
        int[] steps = { 0 };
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
        screen.showDialog(w);
        screen.closePopup(w);
        assertSame(screen, screen.focusedLayer);
    }

    @Test
    public void choiceControlsSendTheirChoice() {
        Window w = new Window();
        PriviRio_ComboBox combo = w.createComboBox(10, 40, 90, 3, new PriviRio_MenuData(2000, new String[] { "1", "2", "3", "4" }), w, 1);
        PriviRio_RadioGroup group = new PriviRio_RadioGroup(0, 7);
        w.createRadioButton(10, 80, "a", w, group);
        PriviRio_RadioButton second = w.createRadioButton(10, 100, "b", w, group);
        w.addComponent(combo, 0);
        w.addComponent(second, 0);
        w.pointerPressed(w.cx + 20, w.cy + 110);
        w.pointerReleased(w.cx + 20, w.cy + 110);
        assertEquals(1, group.selectedIndex);
        assertEquals(7, w.command);
        // The combo opens its options under it; the third row becomes the choice.
        w.pointerPressed(w.cx + 20, w.cy + 50);
        w.pointerReleased(w.cx + 20, w.cy + 50);
        PriviRio_Popup menu = w.popup;
        int y = w.cy + menu.cy + 4 + 2 * PriviRio_PopupMenu.ROW + 5;
        w.pointerPressed(w.cx + menu.cx + 20, y);
        w.pointerReleased(w.cx + menu.cx + 20, y);
        assertEquals(2000, w.command);
        assertEquals(2, combo.options.selected);
    }
}
