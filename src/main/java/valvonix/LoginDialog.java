/*
 * The login form over the login screen: account and password, the chosen server, and the login
 * button (1000). The account saved for this slot (IsolatedGameBridge.savedLoginKey) is filled in.
 */
package valvonix;

public class LoginDialog extends PriviRio_Dialog {
    private final mTextBox account;
    private final mTextBox password;

    public LoginDialog(MainScreen screen, String user, String pass) {
        super(screen);
        setSize(280, 150);
        // A name passed in wins; otherwise the account stored for this slot is shown.
        account = addTextBox(105, 40, 160, user != null ? user : Binary.readUTF(IsolatedGameBridge.savedLoginKey()), this, 0);
        password = addTextBox(105, 72, 160, pass, this, mTextBox.TYPE_PASSWORD);
        account.maxLength = 30;
        password.maxLength = 30;
        // With an account already filled in, typing starts in the password box.
        if (!account.getText().isEmpty()) focusTextBox(password);
        addButton("Đăng nhập", 1000);
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, cx, cy, width, height, "Đăng nhập", (byte) 2);
        // Read on every paint, so the line follows the server chosen in the server dialog.
        Server server = ServerChoiceDialog.chosen();
        mFont.drawString(mFont.defaultFont, g, "Tài khoản", 15, 44, 0, -1);
        mFont.drawString(mFont.defaultFont, g, "Mật khẩu", 15, 76, 0, -1);
        mFont.drawString(mFont.defaultFont, g, "Máy chủ: " + (server != null ? server.name : "chưa có"), 15, 100, 0, -1);
    }

    @Override
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        // Other buttons are ignored, and so is a press while a login is in progress, so a second
        // login is not sent.
        if (button.id != 1000 || DataCenter.gI().loggingIn) {
            return;
        }
        String user = account.getText().trim();
        // The account is trimmed before the check and sent trimmed; the password is checked and
        // sent exactly as typed.
        if (user.isEmpty() || password.getText().isEmpty()) {
            mainScreen.showMessage("Nhập tài khoản và mật khẩu.", MessageDispatcher.RED);
        } else if (ServerChoiceDialog.chosen() == null) {
            mainScreen.showMessage("Chưa tải được danh sách máy chủ.", MessageDispatcher.RED);
        } else {
            mainScreen.showMessage("Đang đăng nhập...", -1);
            MessageDispatcher.login(user, password.getText());
        }
    }
}
