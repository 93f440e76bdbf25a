/*
 * A box that shows the chosen caption of its options (a menu's captions, the chosen row in
 * options.selected); a tap opens the list as a popup menu of its window, and picking a row chooses
 * it and hands the window the options' id with the options as data (onCommand).
 */
package valvonix;

public class PriviRio_ComboBox extends PriviRio_Button implements PriviRio_Listener, PriviRio_ActionSource {
    public final PriviRio_MenuData options;
    /** Rows the open list shows before it scrolls. */
    public final int rows;

    public PriviRio_ComboBox(int x, int y, int w, int rows, PriviRio_MenuData options, PriviRio_Layer listener, int style) {
        super(x, y, w, 20, "", listener, options.id, style);
        this.options = options;
        this.rows = Math.max(1, rows);
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < this.options.captions.length) this.options.selected = index;
    }

    /** The list under the box, in the window's coordinates. */
    public PriviRio_PopupMenu openList(PriviRio_Screen window) {
        short[] ids = new short[this.options.captions.length];
        java.util.Arrays.fill(ids, (short) this.options.id);
        PriviRio_PopupMenu list = new PriviRio_PopupMenu(window, this, this.cx, this.cy + this.height, new PriviRio_MenuData(this.options.id, ids, this.options.captions), null);
        list.setMenuWidth(Math.max(this.width, list.width));
        list.fitInto(window.width, window.height);
        return list;
    }

    @Override
    public void perform(int command, Object data, PriviRio_ActionSource sender) {
        setSelectedIndex(((PriviRio_MenuData) data).selected);
        if (this.listener instanceof PriviRio_Listener) ((PriviRio_Listener) this.listener).perform(this.options.id, this.options, this);
    }

    @Override
    public void draw(Graphics g) {
        PriviRio_Sprites.drawBox(g, 0, 0, this.width, this.height, this.style);
        String caption = this.options.selected < this.options.captions.length ? this.options.captions[this.options.selected] : "";
        mFont.drawString(mFont.defaultFont, g, caption, 5, this.height / 2 - 6, 0, -1, -16777216);
        mFont.drawString(mFont.defaultFont, g, "v", this.width - 8, this.height / 2 - 6, 2, -2560, -16777216);
    }
}
