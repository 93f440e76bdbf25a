/*
 * Shows one of the character's four currencies (0 silver, 1 locked silver, 2 gold, 3 locked gold)
 * with its name, mark and the amount held, kept current while open.
 */
package valvonix;

import com.weltarex.model.Caption;

public class PriviRio_CurrencyDialog extends PriviRio_Dialog {
    private final byte type;

    public PriviRio_CurrencyDialog(MainScreen parent, byte type) {
        super(parent);
        this.type = type;
        setSize(170, 70);
    }

    private String name() {
        return this.type < 2 ? Caption.silverNames[this.type] : Caption.goldNames[this.type - 2];
    }

    private long amount() {
        Char c = Char.gI();
        switch (this.type) {
            case 0: return c.bac;
            case 1: return c.bacKhoa;
            case 2: return c.vang;
            default: return c.vangKhoa;
        }
    }

    @Override
    public void paint(Graphics g) {
        drawFrame(g, this.cx, this.cy, this.width, this.height, name(), (byte) 0, 1);
        PriviRio_Sprites.drawCurrency(g, this.type, 14, 36);
        mFont.drawString(mFont.defaultFont, g, Utils.numberFormat(amount()), 36, 34, 0, this.type >= 2 ? -2560 : -3089954, -16777216);
        paintDecorations(g);
    }
}
