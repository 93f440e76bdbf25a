/*
 * Shows chest information text as pages in a dialog. The constructor splits the text on newlines
 * and wraps each piece to 270 pixels into one flat line array. paint draws ROWS lines of the
 * current page with a "current/total" counter. Invisible buttons over the close mark and the
 * previous and next labels close the dialog or move page within its bounds.
 */
package valvonix;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class HalloweenChestInfo extends PriviRio_Dialog {

    /**
     * Lines per page, shared by paint's slice and the upper clamp in onTouch.
     */
    private static final int ROWS = 9;

    private final HalloweenStudio skin;

    private final String[] lines;

    private int page;

    public HalloweenChestInfo(HalloweenPanel panel, String text) {
        parentScreen = DataCenter.gI().currentScreen;
        dialogType = 2;
        setSize(310, 220);
        center();
        skin = new HalloweenStudio(panel);
        List lines = new ArrayList();
        String raw[] = text.split("\n");
        for (int i = 0; i < raw.length; i++) {
            String wrap[] = mFont.splitLines(mFont.defaultFont, raw[i], 270);
            for (int j = 0; j < wrap.length; j++) {
                lines.add(wrap[j]);
            }
        }
        this.lines = (String[]) lines.toArray(new String[0]);
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, 0, 0, width, height, -11, 55, 56, 1, 1);
        skin.promptText(g, "THÔNG TIN RƯƠNG", 155, 10, 11F);
        // Stops at the end of the array, so the last page may hold fewer than nine lines.
        for (int i = 0; i < ROWS && page * ROWS + i < lines.length; i++) {
            skin.promptText(g, lines[page * ROWS + i], 155, 35 + i * 16, 9F);
        }
        skin.promptText(g, "‹ Trước", 50, 193, 9F);
        // The total is a ceiling division with a floor of 1: 20 lines give 3 pages, and no lines
        // still show "1/1".
        skin.promptText(g, page + 1 + "/" + Math.max(1, (lines.length + ROWS - 1) / ROWS), 155, 193, 9F);
        skin.promptText(g, "Sau ›", 260, 193, 9F);
        skin.promptText(g, "×", 292, 9, 13F);
    }

    @Override
    public Vector touchZones() {
        Vector buttons = new Vector();
        // The last four numbers match the corners of the drawn labels, such as the "×" drawn near
        // (292, 9) inside 278..310 by 0..30.
        buttons.addElement(new PriviRio_Action(2499, 278, 0, 310, 30, null, this));
        buttons.addElement(new PriviRio_Action(2600, 10, 184, 100, 218, null, this));
        buttons.addElement(new PriviRio_Action(2601, 210, 184, 300, 218, null, this));
        return buttons;
    }

    @Override
    public void onTouch(PriviRio_Action button, int x, int y) {
        if (button.id == 2499) {
            close();
        }
        if (button.id == 2600) {
            page = Math.max(0, page - 1);
        }
        if (button.id == 2601) {
            // Clamps to the last page index (lines.length-1)/ROWS: 20 lines allow pages 0 to 2.
            // With no lines, -1/9 truncates to 0.
            page = Math.min(Math.max(0, (lines.length - 1) / ROWS), page + 1);
        }
    }

    @Override
    public void onCommand(int code, Object e) {
    }

    @Override
    public void onCommandFrom(int id, Object data, PriviRio_ActionSource source) {
    }

    @Override
    public void update() {
    }
}
