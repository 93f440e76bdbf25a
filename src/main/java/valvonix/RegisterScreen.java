/*
 * Registration dialog with username, password and confirm fields. Pressing button 1002 validates
 * the input and sends message -120 with the username and password. A static instance points at the
 * newest dialog for getInstance. Sending runs on a new thread, which sends over the current
 * Session when connected and otherwise calls createSession on the message.
 */
package valvonix;

public class RegisterScreen extends PriviRio_Dialog {

    private final mTextBox username;
    private final mTextBox password;
    private final mTextBox confirm;
    private static RegisterScreen instance;
    /**
     * Earliest time in milliseconds at which another submit is accepted; set only after input
     * passes validation.
     */
    private long nextSubmit;

    public RegisterScreen(MainScreen mainScreen) {
        this.mainScreen = mainScreen;
        instance = this;
        setSize(280, 180);
        username = addTextBox(105, 40, 160, "", this, 0);
        password = addTextBox(105, 72, 160, "", this, 1);
        confirm = addTextBox(105, 104, 160, "", this, 1);
        username.maxLength = 30;
        password.maxLength = 30;
        confirm.maxLength = 30;
        addButton("Đăng ký", 1002);
    }

    public static RegisterScreen getInstance() {
        return instance;
    }

    public String getUsername() {
        return username.getText().trim();
    }

    public String getPassword() {
        return password.getText();
    }

    @Override
    public void onCommand(int id, Object data) {
    }

    @Override
    public void onCommandFrom(int id, Object data, PriviRio_ActionSource screen) {
    }

    @Override
    public void update() {
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, cx, cy, width, height, "Đăng ký tài khoản", (byte) 2);
        mFont.drawString(mFont.defaultFont, g, "Tài khoản", 15, 50, 0, -1);
        mFont.drawString(mFont.defaultFont, g, "Mật khẩu", 15, 82, 0, -1);
        mFont.drawString(mFont.defaultFont, g, "Nhập lại", 15, 114, 0, -1);
        mFont.drawString(mFont.defaultFont, g, "Tên: 4–30 chữ/số; mật khẩu: 6–30 ký tự", 15, 138, 0, -1);
    }

    @Override
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        if (button.id != 1002 || System.currentTimeMillis() < nextSubmit) {
            return;
        }
        String user = username.getText().trim();
        String pass = password.getText();
        // Usernames need 4 to 30 letters, digits or underscores after trimming. Passwords are not
        // trimmed and need 6 to 30 characters matching confirm, so "abc" or a 31-character
        // password is rejected.
        if (!user.matches("[A-Za-z0-9_]{4,30}") || pass.length() < 6 || pass.length() > 30 || !pass.equals(confirm.getText())) {
            mainScreen.showMessage("Tên 4-30 chữ/số/gạch dưới; mật khẩu 6-30 ký tự và nhập lại phải khớp.", -65536);
            return;
        }
        // Blocks repeat presses for 5 seconds: a valid press at t ms ignores further presses until
        // t+5000.
        nextSubmit = System.currentTimeMillis() + 5000L;
        Message request = null;
        try {
            request = Message.create(MessageDispatcher.REGISTER);
            request.writeUTF(user);
            request.writeUTF(pass);
            final Message pending = request;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Session.gI().isConnected()) {
                        pending.send();
                    } else {
                        pending.createSession();
                    }
                }
            }, "RegistrationConnect").start();
            // Clearing the local reference hands the message to the thread, so the finally block
            // closes it only when something failed before the hand-off.
            request = null;
        } catch (Exception ignored) {
            mainScreen.showMessage("Không gửi được đăng ký. Vui lòng thử lại.", -65536);
        } finally {
            if (request != null) {
                request.close();
            }
        }
    }
}
