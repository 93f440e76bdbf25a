/*
 * One of the splash's login buttons. The buttons stand in rows across the lower part of the screen;
 * each slides up into place after the one before it, then breathes gently. A tap that goes down and
 * up on a button hands the screen the button's command (its actionId: 2000 log in, 2001 register,
 * 2003 server, 2002 exit); the sound button (2004) switches sound and music on or off itself. The
 * plate is the login_background image.
 */
package valvonix;

import java.io.File;

public class PriviRio_LoginButton {
    private static final String[] CAPTIONS = {"Đăng nhập", "Đăng ký", "Máy chủ", "Âm thanh", "Thoát"};
    private static final int[] ACTIONS = {2000, 2001, 2003, 2004, 2002};
    private static final int WIDTH = 100, HEIGHT = 28, GAP = 10;
    private static mImage plate;
    private static boolean plateTried;
    private final int index;
    private final int x, y;
    /** Steps before this button starts to move, and steps it takes to arrive. */
    private final int delay, travel;
    private int age;

    /**
     * style 2 is the splash look; rows splits the buttons into that many rows; delay is the first
     * button's wait in steps and stagger the extra wait of each next one (in 4-step units).
     */
    public PriviRio_LoginButton(int style, int rows, int delay, int stagger, int index, int count, int screenWidth, int screenHeight) {
        this.index = index;
        int perRow = (count + rows - 1) / rows;
        int row = index / perRow, column = index % perRow;
        int inRow = Math.min(perRow, count - row * perRow);
        int rowWidth = inRow * WIDTH + (inRow - 1) * GAP;
        this.x = (screenWidth - rowWidth) / 2 + column * (WIDTH + GAP);
        this.y = screenHeight * 3 / 4 + row * (HEIGHT + GAP);
        this.delay = delay + index * stagger * 4;
        this.travel = style == 2 ? 16 : 1;
    }

    private int actionId() {
        return ACTIONS[index % ACTIONS.length];
    }

    private int drawY() {
        int moved = Math.max(0, Math.min(travel, age - delay));
        // Eases in: the remaining distance shrinks with the square of the remaining steps.
        int rest = travel - moved;
        int offset = rest * rest * 60 / (travel * travel);
        int breath = moved == travel ? (int) Math.round(Math.sin((age - delay - travel) / 12.0) * 1.5) : 0;
        return y + offset + breath;
    }

    private boolean inside(int px, int py) {
        return px >= x && px < x + WIDTH && py >= y && py < y + HEIGHT;
    }

    public void update() {
        age++;
        MainScreen screen = DataCenter.gI().currentScreen;
        // Taps belong to a window over the splash while one is open.
        if (Canvas.tapped && screen.focusedLayer == screen && age > delay + travel && inside(Canvas.tapX, Canvas.tapY) && inside(Canvas.pressX, Canvas.pressY)) {
            // The tap is used up here: a screen may update its buttons more than once a step.
            Canvas.tapped = false;
            if (actionId() == 2004) {
                boolean on = !mConfig.gI().readBoolean(0);
                SoundManager.getInstance().setSoundEnabled(on);
                SoundManager.getInstance().setMusicEnabled(on);
                screen.showMessage(mConfig.gI().readBoolean(0) ? "Âm thanh: bật" : "Âm thanh: tắt", -1);
                return;
            }
            PriviRio_Command command = new PriviRio_Command();
            command.id = index;
            command.actionId = actionId();
            screen.onCommand(command, index, 0);
        }
    }

    public void paint(Graphics g) {
        if (age < delay) return;
        if (!plateTried) {
            plateTried = true;
            plate = new File(Binary.basePath, "login_background.valvonix").isFile() ? Binary.createImage("login_background") : null;
        }
        int top = drawY();
        boolean held = Canvas.pointerDown && inside(Canvas.pressX, Canvas.pressY);
        g.setColor(held ? 0xffd08a : 0x2b1a0e);
        g.fillRect(x - 1, top - 1, WIDTH + 2, HEIGHT + 2);
        if (plate != null) {
            g.drawRegion(plate, 0, 0, plate.width, plate.height, 0, x, top, WIDTH * DataCenter.gI().zoomLevel, HEIGHT * DataCenter.gI().zoomLevel, 0);
        } else {
            g.setColor(0x7a4a22);
            g.fillRect(x, top, WIDTH, HEIGHT);
        }
        mFont.drawString(mFont.bold, g, CAPTIONS[index % CAPTIONS.length], x + WIDTH / 2, top + HEIGHT / 2, 2, 0xffffe6a8, 0xff3a2008);
    }
}
