/*
 * Shows a chooser for the rewards of one chest and sends the player's pick to the server. The
 * constructor parses the JSON payload: a "choices" array and a "token". It turns the first item of
 * each choice into a preview Item with amount, expiry and options. paint lays the previews out in
 * a grid six cells wide and 32 pixels per cell. A tap on the grid sets selected and opens an info
 * popup; the confirm button then sends selected with the token once, guarded by sent.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.Vector;

public final class HalloweenChestChoice extends PriviRio_Dialog {

    private final JsonValue choices;

    private final String token;

    private final PriviRio_GridList grid;

    private final Item[] previews;

    /**
     * Stays -1 until a grid tap lands on a non-null preview, and confirm does nothing while it is
     * negative.
     */
    private int selected = -1;

    private boolean sent;

    public HalloweenChestChoice(String json) {
        JsonValue root = new JsonReader().parse(json);
        this.choices = root.get("choices");
        this.token = root.getString("token");
        parentScreen = DataCenter.gI().currentScreen;
        dialogType = 2;
        setSize(216, 158);
        center();
        addButton(22, 130, "Xác nhận", this, 2602, -8);
        addButton(120, 130, "Đóng", this, 2499, -8);
        // The row count is a ceiling division by the six columns: for example 7 choices give
        // (7+5)/6 = 2 rows and 6 choices give 1.
        grid = new PriviRio_GridList((byte) 1, 12, 28, 192, 96, 32, (choices.size + 5) / 6, 6);
        previews = new Item[choices.size];
        for (int i = 0; i < choices.size; i++) {
            JsonValue items = choices.get(i).get("items");
            // A choice with no items leaves a null slot in previews, and onAction refuses to
            // select that index.
            if (items == null || items.size == 0) {
                continue;
            }
            JsonValue it = items.get(0);
            // The amount defaults to 1 when the entry has none.
            Item item = new Item(it.getInt("id"), true, it.getInt("amount", 1));
            long duration = it.getLong("duration_seconds", 0L);
            if (duration > 0L) {
                // Turns a relative lifetime into an absolute time: 3600 seconds gives now plus
                // 3,600,000 ms.
                item.expiry = System.currentTimeMillis() + duration * 1000L;
            }
            // Flattens the options into "id,value" pairs joined by ';'. For example {3,10} and
            // {5,2} give "3,10;5,2", and no options give an empty string.
            StringBuilder opts = new StringBuilder();
            JsonValue options = it.get("options");
            if (options != null) {
                for (JsonValue option = options.child; option != null; option = option.next) {
                    if (opts.length() > 0) {
                        opts.append(';');
                    }
                    opts.append(option.getInt("id")).append(',').append(option.getInt("value"));
                }
            }
            item.strOptions = opts.toString();
            previews[i] = item;
        }
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, 0, 0, width, height, -11, 55, 56, 1, 1);
        mFont.drawString(mFont.bold, g, "Chọn phần quà", width / 2, 8, 2, -1, -10275328);
        beginGridClip(g, grid);
        for (int i = 0; i < previews.length; i++) {
            // Index to cell: index 7 gives x = 1*32 = 32 and y = 1*32 = 32, the second cell of the
            // second row.
            int x = i % 6 * 32;
            int y = i / 6 * 32;
            if (grid.isRowVisible(i / 6)) {
                PriviRio_ItemSlot.paintItem(g, x, y, previews[i], i == selected);
            }
        }
        endGridClip(g);
        grid.paintScrollBar(g, -12, -10);
    }

    @Override
    public Vector touchZones() {
        Vector buttons = new Vector();
        buttons.addElement(grid.createAction(2700, this));
        return buttons;
    }

    @Override
    public void onTouch(PriviRio_Action button, int x, int y) {
        if (button.id == 2499) {
            close();
            return;
        }
        if (button.id == 2700) {
            int index = grid.selectedIndex;
            if (index >= 0 && index < previews.length && previews[index] != null) {
                selected = index;
                // Anchors the popup at the right edge of the tapped cell, corrected for scrolling:
                // index 7 gives grid.cx+64 and grid.cy+32-scrollY.
                int px = grid.cx + (index % 6 + 1) * 32;
                int py = grid.cy + index / 6 * 32 - grid.scrollY;
                popup = PriviRio_ItemSlot.createItemInfo(this, px, py, 32, previews[index]);
            }
            return;
        }
        if (button.id == 2602 && selected >= 0 && !sent) {
            try {
                // Sends the chosen reward index together with the chest token.
                Message message = new Message(MessageDispatcher.EVENT);
                message.writeShort(MessageDispatcher.CHEST_CHOICE);
                message.writeByte(selected);
                message.writeByte(0);
                message.writeUTF(token);
                message.send();
                // sent is set only after send returns, so a failed send leaves the dialog open and
                // allows another try.
                sent = true;
                close();
            } catch (IOException ex) {
                Utils.println(ex);
            }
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
        // Advances the grid's scrolling every frame, and paint reads that scrolling through
        // isRowVisible.
        grid.updateScroll();
    }
}
