/*
 * A box showing the chosen one of its options; a tap opens the options as a menu under it (at most
 * rows at a time, scrolling for more), and picking one makes it the choice and sends the options'
 * id to the listener with the options (their selected is the choice).
 */
package valvonix;

public class PriviRio_ComboBox extends PriviRio_OptionControl implements PriviRio_Listener {
    public final PriviRio_MenuData options;
    private final int rows;

    public PriviRio_ComboBox(int x, int y, int w, int rows, PriviRio_MenuData options, PriviRio_Listener listener) {
        setXY(x, y);
        setSize(w, 20);
        this.rows = Math.max(1, rows);
        this.options = options;
        this.id = options.id;
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < this.options.captions.length) this.options.selected = index;
    }

    @Override
    public void onTap(PriviRio_Screen window, int x, int y) {
        short[] ids = new short[this.options.captions.length];
        for (int i = 0; i < ids.length; i++) ids[i] = (short) i;
        PriviRio_PopupMenu menu = new PriviRio_PopupMenu(window, this, this.cx, this.cy + this.height,
                new PriviRio_MenuData(this.options.id, ids, this.options.captions), null);
        menu.setMenuWidth(Math.max(this.width, menu.width));
        menu.showRows(this.rows);
        menu.fitInto(window.width, window.height);
        window.popup = menu;
    }

    /**
     * A row picked in the open menu: command is the row.
     */
    @Override
    public void perform(int command, Object data, PriviRio_ActionSource sender) {
        setSelectedIndex(command);
        if (this.listener != null) this.listener.perform(this.options.id, this.options, this);
    }

    @Override
    public void paint(Graphics g) {
        PriviRio_Sprites.drawBox(g, 0, 0, this.width, this.height, this.enabled ? -2 : -1);
        String text = this.options.captions.length > 0 ? this.options.captions[this.options.selected] : "";
        mFont.drawString(mFont.defaultFont, g, text, 5, 3, 0, -1, -16777216);
        g.setColor(0xe0b060);
        g.fillRect(this.width - 12, 8, 7, 2);
        g.fillRect(this.width - 11, 10, 5, 2);
        g.fillRect(this.width - 10, 12, 3, 2);
    }
}
