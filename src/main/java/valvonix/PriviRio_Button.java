/*
 * A captioned button inside a window. Its position is relative to the window and it paints with
 * the origin at its own corner (paint calls draw, which subclasses may replace). A tap on it
 * reaches the window's onAction with actionId. Style 52 is the small round close button; a zero
 * width or height takes the style's default size.
 */
package valvonix;

public class PriviRio_Button extends PriviRio_Control {
    public String text;
    public int actionId;
    public int style;
    public PriviRio_Layer listener;
    public boolean hidden;
    public boolean disabled;
    public boolean visible = true;
    public boolean locked;
    /**
     * Set by the window while the pointer is down on this button.
     */
    public boolean pressed;

    public PriviRio_Button(int x, int y, int w, int h, String text, PriviRio_Layer listener, int actionId, int style) {
        setXY(x, y);
        this.text = text == null ? "" : text;
        this.listener = listener;
        this.actionId = actionId;
        this.id = actionId;
        this.style = style;
        if (w <= 0 || h <= 0) {
            if (style == 52) setSize(14, 14);
            else setSize(Math.max(40, textWidth(this.text) + 12), 20);
        } else {
            setSize(w, h);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.disabled = !enabled;
    }

    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        this.hidden = !shown;
        this.visible = shown;
    }

    public void setHidden(boolean hidden) {
        setShown(!hidden);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        setInteractive(!locked);
    }

    public boolean isPressed() {
        return this.pressed;
    }

    @Override
    public boolean accepts() {
        return !this.hidden && !this.disabled && !this.locked && super.accepts();
    }

    @Override
    public void paint(Graphics g) {
        if (this.hidden) return;
        draw(g);
    }

    public void draw(Graphics g) {
        int dy = this.pressed ? 1 : 0;
        if (this.style == 52) {
            g.setColor(this.pressed ? 0x7a2a1a : 0xa83a22);
            g.fillRect(0, dy, this.width, this.height);
            mFont.drawString(mFont.defaultFont, g, "x", this.width / 2, dy + this.height / 2 - 6, 2, -1, -16777216);
            return;
        }
        PriviRio_Sprites.drawBox(g, 0, dy, this.width, this.height, this.disabled ? -1 : this.style);
        mFont.drawString(mFont.defaultFont, g, this.text, this.width / 2, dy + this.height / 2 - 6, 2,
                this.disabled ? -7829368 : -1, -16777216);
    }

    // ---- switch buttons ----

    /** The captions a switch button steps through, and who hears its choice (PriviRio_TabPanel.addBottomBar). */
    public PriviRio_MenuData command;
    public PriviRio_Listener barListener;
}
