/*
 * Asks how many candies to make and hands a valid quantity to the panel. The constructor adds a
 * text box preset to "1". paint draws only skin regions and labels. Invisible buttons placed over
 * the drawn close mark and "Làm kẹo" tab act as close and submit. Submit parses and range-checks
 * the text, then calls panel.submit, and closes only if that call returns true.
 */
package valvonix;

import java.util.Vector;

public final class HalloweenCraftPrompt extends PriviRio_Dialog {

    private final mTextBox quantity;

    private final HalloweenPanel panel;

    private final HalloweenStudio skin;

    public HalloweenCraftPrompt(MainScreen parent, HalloweenPanel panel) {
        parentScreen = parent;
        this.panel = panel;
        dialogType = 2;
        setSize(210, 133);
        center();
        skin = new HalloweenStudio(panel);
        // The box is centred: width/2-34 = 71, and with width 68 it spans 71..139 of the 210-pixel
        // dialog.
        quantity = createTextBox(width / 2 - 34, 60, 68, "", this, 0);
        quantity.inputType = 1;
        quantity.setText("1");
        addTextBox(quantity);
    }

    @Override
    public void paint(Graphics g) {
        skin.promptRegion(g, "panel", 0, 0, width, height);
        skin.promptRegion(g, "title_banner", 24.5F, 0, 161F, 22.4F);
        skin.promptRegion(g, "close", 189.7F, 3.5F, 16.8F, 16.8F);
        skin.promptText(g, "LÀM KẸO", 105, 6, 10.5F);
        skin.promptText(g, "Nhập số lượng từ 1 đến 1000", 105, 36, 8.4F);
        skin.promptRegion(g, "tab_active", 58.8F, 93.1F, 92.4F, 21F);
        skin.promptText(g, "Làm kẹo", 105, 99, 9.1F);
    }

    @Override
    public Vector touchZones() {
        Vector buttons = new Vector();
        // The corner coordinates follow the drawn regions: the close region at 189.7,3.5 sized
        // 16.8 ends near 206.5,20.3, and the tab at 58.8,93.1 ends near 151.2,114.1.
        buttons.addElement(new PriviRio_Action(2499, 190, 4, 207, 20, null, this));
        buttons.addElement(new PriviRio_Action(2000, 59, 93, 151, 114, null, this));
        return buttons;
    }

    @Override
    public void onTouch(PriviRio_Action button, int x, int y) {
        if (button.id == 2499) {
            close();
            return;
        }
        if (button.id != 2000) {
            return;
        }
        int amount;
        try {
            // Text that is empty or not a number becomes 0, which fails the range check below, so
            // it gets the same message as an out-of-range value.
            amount = Integer.parseInt(quantity.getText().trim());
        } catch (Exception error) {
            amount = 0;
        }
        if (amount < 1 || amount > 1000) {
            GameSrc.gI().showMessage("Số lượng phải từ 1 đến 1000.", -39322);
            return;
        }
        // A false result keeps the dialog open so the quantity can be changed and sent again.
        if (panel.submit(amount)) {
            close();
        }
    }

    @Override
    public void onCommand(int code, Object e) {
    }

    @Override
    public void onCommandFrom(int id, Object data, PriviRio_ActionSource source) {
    }

    @Override
    public void update() {
    }
}
