/*
 * The companion beast's window, opened from the HUD's beast button: it hosts ViThuPanel (the info
 * tab with stars, stats, the star upgrade and the three modes; the skills tab), draws it over the
 * player's current beast, hands every tap on the panel's controls to ViThuPanel.handle and builds
 * the controls again on every hit test, so they follow the tab shown. A close button ends it.
 */
package valvonix;

import java.util.Vector;

public class ViThuWindow extends PriviRio_TabPanel {
    public final ViThuPanel panel = new ViThuPanel();

    public ViThuWindow(MainScreen screen) {
        super(screen);
        initSize(280, 260);
        setTabs(new PriviRio_MenuData(-1000, new String[] { "Vĩ thú" }), 0, 0, 0);
        PriviRio_Button close = addButton(width - 70, height - 26, "Đóng", this, 0, -8);
        close.setSize(58, 20);
    }

    private int top() {
        return getContentY() + 12;
    }

    @Override
    public Vector getActions() {
        Vector v = super.getActions();
        panel.controls(v, this, true, 10, top(), width - 20, height - top() - 30);
        return v;
    }

    @Override
    public void onAction(PriviRio_Action e, int x, int y) {
        if (!panel.handle(e.id, true, this)) {
            super.onAction(e, x, y);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        panel.paint(this, g, Char.gI().viThuState, cx + 10, cy + top(), width - 20, height - top() - 30);
    }
}
