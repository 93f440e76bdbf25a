/*
 * One choice of a radio group: a round mark (filled while chosen) and its caption; a tap chooses
 * it.
 */
package valvonix;

public class PriviRio_RadioButton extends PriviRio_Button {
    public final PriviRio_RadioGroup group;
    public final int index;

    public PriviRio_RadioButton(int x, int y, String caption, PriviRio_Layer listener, PriviRio_RadioGroup group) {
        super(x, y, textWidth(caption) + 20, 16, caption, listener, group.actionId, 0);
        this.group = group;
        this.index = group.add();
    }

    public void choose() {
        this.group.selectedIndex = this.index;
    }

    @Override
    public void draw(Graphics g) {
        g.setColor(0x3a2a10);
        g.fillRect(1, 3, 10, 10);
        g.setColor(this.group.selectedIndex == this.index ? 0xe0b040 : 0x8a7a60);
        g.fillRect(3, 5, 6, 6);
        mFont.drawString(mFont.defaultFont, g, this.text, 16, 1, 0, -1, -16777216);
    }
}
