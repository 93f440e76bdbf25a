/*
 * A one-line text field: typed characters go in while it has the focus (a tap gives it the
 * focus), backspace removes the last one, and at most maxLength characters are kept. The type
 * given at creation (PriviRio_Dialog.addTextBox) 1 shows the text as stars (passwords);
 * inputType 1 takes digits only (quantities).
 */
package valvonix;

public class mTextBox extends PriviRio_Control {
    public static final int TYPE_PASSWORD = 1;
    public static final int INPUT_NUMERIC = 1;
    public final boolean password;
    public int inputType;
    public int maxLength = 64;
    public boolean focused;
    private final StringBuilder text = new StringBuilder();

    public mTextBox(int x, int y, int w, String text, int type) {
        setXY(x, y);
        setSize(w, 20);
        this.password = type == TYPE_PASSWORD;
        setText(text);
    }

    public String getText() {
        return this.text.toString();
    }

    public void setText(String s) {
        this.text.setLength(0);
        if (s != null) this.text.append(s.length() > this.maxLength ? s.substring(0, this.maxLength) : s);
    }

    /**
     * Takes a typed character; returns false for one it does not use.
     */
    public boolean keyTyped(char c) {
        if (!this.focused || !this.enabled) return false;
        if (c == '\b') {
            if (this.text.length() > 0) this.text.setLength(this.text.length() - 1);
            return true;
        }
        if (c < ' ' || c == 127 || this.inputType == INPUT_NUMERIC && (c < '0' || c > '9')) return false;
        if (this.text.length() < this.maxLength) this.text.append(c);
        return true;
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(this.enabled ? 0xf4ecd8 : 0xb0a890);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(this.focused ? 0xe0a020 : 0x5a3a14);
        g.drawRect(0, 0, this.width - 1, this.height - 1);
        String shown = this.password ? "*".repeat(this.text.length()) : getText();
        // A long text shows its end, where typing happens.
        while (shown.length() > 0 && mFont.getWidth(mFont.defaultFont, shown) > this.width - 8) shown = shown.substring(1);
        mFont.drawString(mFont.defaultFont, g, shown, 4, 2, 0, -16777216);
        if (this.focused && DataCenter.gI().gameTick / 10 % 2 == 0) {
            g.setColor(0x000000);
            g.fillRect(5 + mFont.getWidth(mFont.defaultFont, shown), 3, 1, this.height - 6);
        }
    }
}
