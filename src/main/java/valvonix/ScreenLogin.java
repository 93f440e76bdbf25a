/*
 * Shows the login splash: a solid background, a centered logo and five buttons that update and
 * paint each frame. The constructor also lowers stored config byte 18 to 1 if it is higher. paint
 * first consumes the shared pending-frame counter and hands control to DataCenter on the frame it
 * reaches zero. Commands 2000, 2001 and 2003 open the login form, registration and the server
 * choice; 2002 exits the app; all other hooks do nothing.
 */
package valvonix;

import java.util.Vector;

public class ScreenLogin extends MainScreen {
    private PriviRio_LoginButton[] buttons = new PriviRio_LoginButton[5];

    public ScreenLogin() {
        for (int i = 0; i < this.buttons.length; i++) {
            // Each button gets its index and the total count with the screen size, so it can place
            // itself among the others.
            this.buttons[i] = new PriviRio_LoginButton(2, 1, 0, 1, i, this.buttons.length, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        }
        if (mConfig.gI().readByte(18) > 1) {
            mConfig.gI().writeByte(18, 1);
        }
    }

    public void onEnter() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void update() {
        // An exception logs and skips the remaining buttons for that frame only.
        try {
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i].update();
            }
        } catch (Exception ex) {
            Utils.println(ex);
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void paint(Graphics g) {
        try {
            // Countdown example: a value of 3 paints normally twice; on the third frame,
            // DataCenter is notified and nothing is drawn.
            if (AppListener.gI().pendingFrames > 0) {
                AppListener.gI().pendingFrames--;
                if (AppListener.gI().pendingFrames == 0) {
                    DataCenter.gI().onPendingFramesElapsed();
                    return;
                }
            }
            g.setColor(-15195342);
            g.fillRect(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
            mImage logoIntro = AutoPro.getIconTool3();
            if (logoIntro != null) {
                // Logo is drawn at the screen center using the global scale factors.
                g.drawRegion(logoIntro, 0, 0, logoIntro.width, logoIntro.height, 0, DataCenter.gI().widthScreen / 2, DataCenter.gI().heightScreen / 2, Graphics.scaleX(), Graphics.scaleY(), 3);
            }

            // The version-check subclass reuses the background and logo but shows no buttons.
            if (!(this instanceof CheckVersionScreen)) {
                for (int i = 0; i < this.buttons.length; i++) {
                    this.buttons[i].paint(g);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Vector getCommands() {
        // A new empty list is returned on each call, so the screen contributes no commands.
        return new Vector();
    }

    @Override
    public void perform(int type, Object data) {
    }

    @Override
    public void onCommand(PriviRio_Command command, int id, int flag) {
        // 2000 log in, 2001 register, 2002 exit, 2003 server choice; other action ids are ignored.
        switch (command.actionId) {
            case 2000:
                showDialog(new LoginDialog(this, null, ""));
                break;
            case 2001:
                showDialog(new RegisterScreen(this));
                break;
            case 2002:
                AppListener.gI().exit();
                break;
            case 2003:
                showDialog(new ServerChoiceDialog(this));
                break;
        }
    }

    @Override
    public void performWith(int type, Object data, PriviRio_ActionSource source) {
    }

    @Override
    public void onClose() {
    }
}
