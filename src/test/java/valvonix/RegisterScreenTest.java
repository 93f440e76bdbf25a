/*
 * The registration form refuses a bad name, a short password and a confirmation that differs,
 * sending nothing; a valid form connects and sends -120 after the handshake. Its close button,
 * built by the dialog base, closes it. A form sent before the server list is read leaves no
 * half-open session behind, so the login that follows connects.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegisterScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records the last message text instead of drawing it and paints nothing, so the form runs
     * without graphics.
     */
    static final class Screen extends MainScreen {
        String message;

        @Override
        public void showMessage(String text, int color) {
            message = text;
        }

        @Override
        public void paint(Graphics g) {
        }
    }

    /**
     * Fills the text boxes in component order as user, password and confirmation, and presses the
     * last button found; message is cleared first, so a null result means the form showed nothing.
     */
    private static String submit(Screen screen, String user, String pass, String confirm) {
        RegisterScreen form = new RegisterScreen(screen);
        PriviRio_Button button = null;
        String[] values = {user, pass, confirm};
        int box = 0;
        for (Object c : form.components) {
            if (c instanceof mTextBox) ((mTextBox) c).setText(values[box++]);
            if (c instanceof PriviRio_Button) button = (PriviRio_Button) c;
        }
        screen.message = null;
        form.onButtonPressed(button, 0, 0);
        return screen.message;
    }

    @Test
    public void theCloseButtonTheDialogBaseBuildsClosesTheForm() {
        Screen screen = new Screen();
        RegisterScreen form = new RegisterScreen(screen);
        screen.showDialog(form);
        PriviRio_Button close = form.getCloseButton();
        // Component positions are relative to the form, so the tap point adds the form's and the
        // button's offsets plus 5 pixels.
        form.pointerPressed(form.cx + close.cx + 5, form.cy + close.cy + 5);
        form.pointerReleased(form.cx + close.cx + 5, form.cy + close.cy + 5);
        assertFalse(screen.layers.contains(form));
    }

    @Test
    public void aFormSentBeforeTheServerListLeavesTheLoginItsConnection() throws Exception {
        try (Loopback server = new Loopback(folder.getRoot().getPath())) {
            String host = DataCenter.gI().ipServer;
            // With ipServer null the form is sent as if the server list were not yet read.
            DataCenter.gI().ipServer = null;
            submit(new Screen(), "early_user", "secret1", "secret1");
            // Waits for the registration's connect thread to end, so its attempt has settled
            // before the login starts.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("RegistrationConnect")) t.join();
            DataCenter.gI().ipServer = host;
            MessageDispatcher.login("early_user", "secret1");
            server.accept();
            // The login's first frames are a fresh handshake and then LOGIN, so no half-open
            // session stood in its way.
            assertEquals(Session.HANDSHAKE, server.in.readMessage().cmd);
            assertEquals(MessageDispatcher.LOGIN, server.in.readMessage().cmd);
        }
    }

    @Test
    public void badFieldsAreRefusedAndAGoodFormSendsRegister() throws Exception {
        try (Loopback server = new Loopback(folder.getRoot().getPath())) {
            Screen screen = new Screen();
            // Each refusal returns a message: a two-letter name, a five-character password, and a
            // confirmation that differs.
            assertNotNull(submit(screen, "ab", "secret1", "secret1"));
            assertNotNull(submit(screen, "tester", "12345", "12345"));
            assertNotNull(submit(screen, "tester", "secret1", "secret2"));
            // None of the refusals opened a connection.
            assertFalse(Session.gI().isConnected);

            // Surrounding spaces are trimmed, as the server reads "new_user1".
            assertEquals(null, submit(screen, " new_user1 ", "secret1", "secret1"));
            server.accept();
            assertEquals(Session.HANDSHAKE, server.in.readMessage().cmd);
            Message register = server.in.readMessage();
            assertEquals(MessageDispatcher.REGISTER, register.cmd);
            assertEquals("new_user1", register.readUTF());
            assertEquals("secret1", register.readUTF());
            // The reply is shown, and the new account goes into the login form.
            DataCenter.gI().currentScreen = screen;
            Message reply = new Message(MessageDispatcher.REGISTER);
            reply.writeBoolean(true);
            reply.writeUTF("Đăng ký thành công");
            server.out.writeMessage(reply);
            // pump keeps the client running until the condition holds and reports whether it did.
            assertTrue(Loopback.pump(() -> "Đăng ký thành công".equals(screen.message)));
            assertTrue(screen.focusedLayer instanceof LoginDialog);
        }
    }
}
