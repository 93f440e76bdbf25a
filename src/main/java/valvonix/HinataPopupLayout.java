/*
 * Parses a JSON layout asset giving positions for the close button, price box and three reward
 * cells in thousandths of the popup size. x and y then convert these to pixels for any popup size,
 * clamped inside it. WIDTHS and HEIGHTS give each element's pixel size, and parse bounds each
 * value against a 308x161 reference.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

final class HinataPopupLayout {
    static final String ASSET = "coin-skin/tan-thu/hinata-layout.json";

    private static final String[] IDS = { "close", "price", "reward1", "reward2", "reward3" };
    private static final int[] WIDTHS = { 22, 100, 30, 30, 30 };
    private static final int[] HEIGHTS = { 22, 22, 30, 30, 30 };

    private final int[][] positions;

    private HinataPopupLayout(int[][] positions) {
        this.positions = positions;
    }

    /**
     * Rejects text over 16384 characters, the wrong schema or version, and a positions object
     * without exactly five entries. An unknown key then leaves one of the five ids missing, which
     * also fails.
     */
    static HinataPopupLayout parse(String text) {
        if (text.length() > 16384)
            throw new IllegalArgumentException("Hinata layout too large");
        JsonValue root = new JsonReader().parse(text);
        JsonValue version = root.get("version");
        JsonValue values = root.get("positions");
        if (!"privirio.hinata-layout".equals(root.getString("schema", "")) || version == null
                || !version.isLong() || version.asLong() != 1 || values == null || !values.isObject()
                || values.size != IDS.length)
            throw new IllegalArgumentException("Invalid Hinata layout format");

        int[][] positions = new int[IDS.length][2];
        for (int i = 0; i < IDS.length; i++) {
            JsonValue item = values.get(IDS[i]);
            if (item == null || !item.isObject())
                throw new IllegalArgumentException("Missing " + IDS[i]);
            // The upper bound keeps the element inside the reference size; for the price box, x
            // must be at most 208000 / 308 = 675.
            positions[i][0] = coord(item.get("x"), (308 - WIDTHS[i]) * 1000 / 308);
            positions[i][1] = coord(item.get("y"), (161 - HEIGHTS[i]) * 1000 / 161);
        }
        return new HinataPopupLayout(positions);
    }

    private static int coord(JsonValue value, int max) {
        if (value == null || !value.isLong() || value.asLong() < 0 || value.asLong() > max)
            throw new IllegalArgumentException("Hinata position out of bounds");
        // asInt is called only after the range check, so the value fits in an int.
        return value.asInt();
    }

    int x(int index, int width) {
        return fit(positions[index][0], width, WIDTHS[index]);
    }

    int y(int index, int height) {
        return fit(positions[index][1], height, HEIGHTS[index]);
    }

    // position is given in thousandths of the available size, clamped so the element stays inside
    private static int fit(int position, int size, int actual) {
        // For position 675, size 300 and actual 100, rounding gives (202500 + 500) / 1000 = 203,
        // which the clamp reduces to 200.
        return Math.min((position * size + 500) / 1000, Math.max(0, size - actual));
    }
}
