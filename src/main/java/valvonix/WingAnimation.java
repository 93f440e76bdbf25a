/*
 * Draws an animated wing sprite for the item in equipment slot 18, picking a frame range, frame
 * speed and pixel offset from a table indexed by item id, and cycling frames with the shared game
 * tick.
 */
package valvonix;

public final class WingAnimation {
    // { startFrame, endFrame, inverse step, dx, dy } for item ids 1040..1050.
    private static final int[][] CONFIG = {
        {8620, 8625, 5, 5, -10},
        {8680, 8685, 3, -5, -10},
        {8610, 8615, 5, -3, -10},
        {8670, 8675, 5, 4, -10},
        {8660, 8664, 5, 1, -10},
        {8650, 8655, 5, -13, -10},
        {8600, 8605, 5, 5, -10},
        {8640, 8645, 5, 5, -10},
        {8630, 8635, 5, 5, -10},
        {8610, 8616, 5, 0, 0},
        {8610, 8616, 5, 1, -14}
    };

    private WingAnimation() {
    }

    public static void draw(Graphics g, Item[] equipment, int x, int y) {
        if (equipment == null || equipment.length <= 18 || equipment[18] == null) return;
        // Ids outside 1040..1050 give an index out of table range and draw nothing.
        int index = equipment[18].id - 1040;
        if (index < 0 || index >= CONFIG.length) return;
        int[] c = CONFIG[index];
        // For the first row at tick 37: 37/5 = 7, floorMod(7, 6) = 1, so frame 8621; floorMod
        // keeps negative ticks inside the range.
        int frame = c[0] + Math.floorMod(DataCenter.gI().gameTick / c[2], c[1] - c[0] + 1);
        mImage image = PriviRio_Icons.requestIconChar(frame);
        if (image == null || image == PriviRio_Icons.emptyImage || image.texture() == null) return;
        int zoom = Math.max(1, DataCenter.gI().zoomLevel);
        int deltaX = (image.texture.getWidth() / zoom) - (22 * zoom);
        int deltaY = (image.texture.getHeight() / zoom) - (10 * zoom);
        // Only id 1050 skips the extra 9-pixel horizontal shift.
        int facing = equipment[18].id == 1050 ? 0 : 9;
        g.drawImage(image, x - deltaX + c[3] + facing, y - deltaY + c[4]);
    }
}
