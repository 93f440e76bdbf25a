/*
 * Confirms one exchange row and sends it to the server. A row lists its cost either as a
 * "requirements" array or as a single costItem/cost pair. It lists its reward either as an "items"
 * array or as a single item/amount pair. The height grows with the longer list. paint scales every
 * shown amount and the silver cost by a clamped preview of the typed quantity. Confirm validates
 * the real quantity against silver and panel.count, sends message 121 with the row id and
 * quantity, then closes this prompt and the panel; sent blocks a second send.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.Vector;

public final class HalloweenExchangePrompt extends PriviRio_Dialog {

    private final HalloweenStudio skin;

    private final HalloweenPanel panel;

    private final JsonValue row;

    private boolean sent;

    private final mTextBox quantity;

    private final int footer;

    public HalloweenExchangePrompt(HalloweenPanel panel, JsonValue row) {
        parentScreen = DataCenter.gI().currentScreen;
        this.panel = panel;
        this.row = row;
        dialogType = 2;
        // Uses the longer of the two lists, with 1 for a missing list. For example 3 requirements
        // and 2 items give 3 lines, footer 54+72 = 126 and height 220.
        int lines = Math.max(row.has("requirements") ? row.get("requirements").size : 1, row.has("items") ? row.get("items").size : 1);
        footer = 54 + lines * 24;
        setSize(360, footer + 94);
        center();
        skin = new HalloweenStudio(panel);
        quantity = createTextBox(146, footer + 24, 68, "", this, 0);
        quantity.inputType = 1;
        quantity.setText("1");
        addTextBox(quantity);
    }

    /**
     * Returns 0 for empty or non-numeric text. The preview and the confirm checks both use this
     * value.
     */
    private int amount() {
        try {
            return Integer.parseInt(quantity.getText().trim());
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Clamps into 1..100 so paint never shows zero or oversized totals while typing: "250"
     * previews as 100 and "" as 1.
     */
    private int preview() {
        return Math.max(1, Math.min(100, amount()));
    }

    private String itemName(int id) {
        ItemTemplate template = new Item(id).getItemTemplate();
        // Falls back to "#" plus the id when no template exists for that id.
        return template == null ? "#" + id : template.name;
    }

    @Override
    public void paint(Graphics g) {
        skin.promptRegion(g, "panel", 0, 0, width, height);
        skin.promptText(g, "XÁC NHẬN ĐỔI QUÀ", 180, 10, 11F);
        skin.promptText(g, "YÊU CẦU", 90, 34, 9F);
        skin.promptText(g, "PHẦN THƯỞNG", 265, 34, 9F);
        JsonValue requirements = row.get("requirements");
        JsonValue items = row.get("items");
        if (requirements != null) {
            for (int i = 0; i < requirements.size; i++) {
                JsonValue requirement = requirements.get(i);
                drawItem(g, requirement.getInt("id"), requirement.getInt("amount"), 12, 54 + i * 24);
            }
        } else {
            // Single-cost shape: without a "requirements" array the row must carry costItem and
            // cost.
            drawItem(g, row.getInt("costItem"), row.getInt("cost"), 12, 54);
        }
        if (items != null) {
            for (int i = 0; i < items.size; i++) {
                JsonValue item = items.get(i);
                // Reward entries use the key "item", while requirement entries use "id".
                drawItem(g, item.getInt("item"), item.getInt("amount"), 187, 54 + i * 24);
            }
        } else {
            drawItem(g, row.getInt("item"), row.getInt("amount"), 187, 54);
        }
        // A missing silverCost counts as 0, so the line reads 0 for any quantity.
        skin.promptText(g, "Bạc yêu cầu: " + row.getLong("silverCost", 0L) * preview(), 180, footer, 9F);
        skin.promptText(g, "Số lượng (1–100)", 78, footer + 28, 9F);
        skin.promptRegion(g, "tab_idle", 30, footer + 60, 125, 26);
        skin.promptText(g, "Hủy", 92, footer + 68, 9F);
        skin.promptRegion(g, "tab_active", 205, footer + 60, 125, 26);
        skin.promptText(g, "Đổi", 267, footer + 68, 9F);
    }

    private void drawItem(Graphics g, int item, int amount, int x, int y) {
        ItemTemplate template = new Item(item).getItemTemplate();
        if (template != null) {
            PriviRio_Sprites.drawIcon(g, template.idIcon, 0, x + 12, y + 10, 3);
        }
        String name = itemName(item);
        // Names longer than 19 characters keep their first 18 and gain an ellipsis, so the result
        // is 19 characters.
        if (name.length() > 19) {
            name = name.substring(0, 18) + "…";
        }
        // The cast makes the multiplication run in long, so a large per-unit amount times 100 does
        // not wrap.
        skin.promptText(g, name + " ×" + HalloweenStudio.rewardAmount((long) amount * preview()), x + 97, y + 5, 7F);
    }

    @Override
    public Vector touchZones() {
        Vector buttons = new Vector();
        // The rectangles match the drawn "Hủy" and "Đổi" tabs, 30..155 and 205..330, from
        // footer+60 to footer+86.
        buttons.addElement(new PriviRio_Action(2499, 30, footer + 60, 155, footer + 86, null, this));
        buttons.addElement(new PriviRio_Action(2000, 205, footer + 60, 330, footer + 86, null, this));
        return buttons;
    }

    @Override
    public void onTouch(PriviRio_Action button, int x, int y) {
        if (button.id == 2499) {
            close();
            return;
        }
        if (button.id != 2000 || sent) {
            return;
        }
        int amount = amount();
        if (amount < 1 || amount > 100) {
            GameSrc.gI().showMessage("Số lượng phải từ 1 đến 100.", -39322);
            return;
        }
        // Checks use the typed quantity, not the clamped preview, and the range check above has
        // already run.
        if (Char.gI().bac < row.getLong("silverCost", 0L) * amount) {
            GameSrc.gI().showMessage("Không đủ bạc để đổi.", -39322);
            return;
        }
        if (row.has("requirements")) {
            for (JsonValue requirement : row.get("requirements")) {
                // Each requirement must be covered for the whole batch: amount 5 at quantity 3
                // needs a count of at least 15.
                if (panel.count(requirement.getInt("id")) < (long) requirement.getInt("amount") * amount) {
                    GameSrc.gI().showMessage("Thiếu vật phẩm yêu cầu.", -39322);
                    return;
                }
            }
        } else if (panel.count(row.getInt("costItem")) < (long) row.getInt("cost") * amount) {
            GameSrc.gI().showMessage("Không đủ nguyên liệu để đổi.", -39322);
            return;
        }
        try {
            Message message = new Message((byte) 121);
            message.writeShort(row.getInt("id"));
            message.writeShort(amount);
            message.send();
            // sent is set only after send returns. An IOException shows a message and leaves both
            // dialogs open for another try.
            sent = true;
            close();
            panel.close();
        } catch (IOException error) {
            GameSrc.gI().showMessage("Không gửi được yêu cầu đổi quà.", -39322);
            Utils.println(error);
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
