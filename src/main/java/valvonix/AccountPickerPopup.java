/*
 * Popup that shows six numbered account buttons in a grid of three columns and two rows,
 * highlighting the index it was created with. Touching a button runs a parent command and then
 * asks AccountSwitchRequest for that zero-based account index.
 */
package valvonix;

import com.badlogic.gdx.graphics.Pixmap;
import com.valvonix.x6.AccountSwitchRequest;
import com.valvonix.x6.SharedImageTextures;

import java.util.Vector;

public final class AccountPickerPopup extends PriviRio_Dialog {
    private final int selected;
    /**
     * Disc drawn behind every button; it is created on the first paint and shared by all
     * instances.
     */
    private static mImage disc;

    public AccountPickerPopup(MainScreen parent, int selected) {
        this.parent = parent;
        this.selected = selected;
        setSize(132, 118);
    }

    /**
     * Columns are 38 px apart and rows 34 px apart, so button 4 sits at (55, 73).
     */
    private int cellX(int index) {
        return 17 + (index % 3) * 38;
    }

    private int cellY(int index) {
        return 39 + (index / 3) * 34;
    }

    @Override
    public void paint(Graphics graphics) {
        drawFrame(graphics, cx, cy, width, height, "Chọn tài khoản", (byte) 0, frameStyle);
        if (disc == null) {
            disc = new mImage();
            disc.pixmap = new com.badlogic.gdx.graphics.Pixmap(22, 22, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
            disc.pixmap.setColor(0.2f, 0.4f, 0.34f, 1f);
            disc.pixmap.fillCircle(11, 11, 10);
            disc.width = disc.height = 22;
            disc.texture = SharedImageTextures.acquire(disc.pixmap);
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawImage(disc, cellX(i), cellY(i));
            // Labels are one-based, so button 0 reads "1". Each label is drawn at offset 11 from
            // the disc's corner, the centre of the 22 px disc, and the selected index gets a
            // different colour.
            mFont.drawString(mFont.defaultFont, graphics, String.valueOf(i + 1), cellX(i) + 11, cellY(i) + 11, 2, i == selected ? 0xffffff00 : 0xffffffff);
        }
        paintDecorations(graphics);
    }

    @Override
    public void update() {
    }

    @Override
    public void onCommand(int id, Object data) {
    }

    @Override
    public void onCommandFrom(int id, Object data, PriviRio_ActionSource screen) {
    }

    @Override
    public Vector touchZones() {
        Vector out = super.touchZones();
        for (int i = 0; i < 6; i++) {
            // Zone ids 6200 to 6205 map to button indexes 0 to 5; each zone covers the 22 px disc.
            out.addElement(new PriviRio_Action(6200 + i, cellX(i), cellY(i), cellX(i) + 22, cellY(i) + 22, null, this));
        }
        return out;
    }

    @Override
    public void onTouch(PriviRio_Action item, int x, int y) {
        if (item.id >= 6200 && item.id < 6206) {
            // The parent command runs before the switch request is made.
            parent.perform(-7, this, this);
            AccountSwitchRequest.select(item.id - 6200);
        } else {
            super.onTouch(item, x, y);
        }
    }
}
