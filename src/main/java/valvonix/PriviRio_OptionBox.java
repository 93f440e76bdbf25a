/*
 * A labelled number from 0 to max with "-" and "+" at its ends: option carries the label (caption)
 * and the number (value). A tap on either end steps it and sends option's id to the listener with
 * the option.
 */
package valvonix;

public class PriviRio_OptionBox extends PriviRio_OptionControl {
    public final PriviRio_MenuItem option;
    public final int max;

    public PriviRio_OptionBox(int x, int y, int w, int max, PriviRio_MenuItem option, PriviRio_Listener listener) {
        setXY(x, y);
        setSize(w, 20);
        this.max = max;
        this.option = option;
        this.id = option.id;
        this.listener = listener;
    }

    @Override
    public void onTap(PriviRio_Screen window, int x, int y) {
        int v = this.option.value;
        if (x < 20) v = Math.max(0, v - 1);
        else if (x >= this.width - 20) v = Math.min(this.max, v + 1);
        if (v == this.option.value) return;
        this.option.value = v;
        if (this.listener != null) this.listener.perform(this.option.id, this.option, this);
    }

    @Override
    public void paint(Graphics g) {
        PriviRio_Sprites.drawBox(g, 0, 0, this.width, this.height, -2);
        mFont.drawString(mFont.defaultFont, g, "-", 8, 3, 2, -1, -16777216);
        mFont.drawString(mFont.defaultFont, g, "+", this.width - 9, 3, 2, -1, -16777216);
        mFont.drawString(mFont.defaultFont, g, this.option.caption + " " + this.option.value, this.width / 2, 3, 2, -2560, -16777216);
    }
}
