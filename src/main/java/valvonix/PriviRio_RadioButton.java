/*
 * One choice of a radio group, with its caption after the mark; a tap checks it (unchecking the
 * others of the group) and sends the group's id to the listener with the group.
 */
package valvonix;

public class PriviRio_RadioButton extends PriviRio_OptionControl {
    public final String text;
    public final PriviRio_RadioGroup group;
    public final int index;

    public PriviRio_RadioButton(int x, int y, String text, PriviRio_Listener listener, PriviRio_RadioGroup group) {
        setXY(x, y);
        this.text = text;
        this.listener = listener;
        this.group = group;
        this.id = group.id;
        this.index = group.size++;
        setSize(18 + PriviRio_Widget.textWidth(text), 16);
    }

    public boolean isChecked() {
        return this.group.selectedIndex == this.index;
    }

    @Override
    public void onTap(PriviRio_Screen window, int x, int y) {
        if (isChecked()) return;
        this.group.selectedIndex = this.index;
        if (this.listener != null) this.listener.perform(this.group.id, this.group, this);
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(0xf4ecd8);
        g.fillRect(1, 2, 12, 12);
        g.setColor(0x5a3a14);
        g.drawRect(1, 2, 11, 11);
        if (isChecked()) {
            g.setColor(0x2a7a2a);
            g.fillRect(4, 5, 6, 6);
        }
        mFont.drawString(mFont.defaultFont, g, this.text, 17, 0, 0, this.enabled ? -1 : -7829368, -16777216);
    }
}
