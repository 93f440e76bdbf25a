/*
 * The map window, opened from the HUD's map button: the current map's thumbnail (MapPanelImage:
 * the remote map's or the preview folder's minimap, else the bundled mapsmall image) stretched
 * into the window with the player's place marked, under the map's name. Without any image a
 * plain box stands in.
 */
package valvonix;

public class MapThumbnailWindow extends PriviRio_TabPanel {
    public final int mapId;
    public final mImage image;

    public MapThumbnailWindow(MainScreen screen) {
        super(screen);
        GameSrc game = GameSrc.gI();
        mapId = game.mapID;
        image = MapPanelImage.load(mapId);
        initSize(300, 220);
        setTabs(new PriviRio_MenuData(-1000, new String[] { game.getMapTemplate().name.isEmpty() ? "Bản đồ " + mapId : game.getMapTemplate().name }), 0, 0, 0);
        PriviRio_Button close = addButton(width - 70, height - 26, "Đóng", this, 0, -8);
        close.setSize(58, 20);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        GameSrc game = GameSrc.gI();
        int x = cx + 10, y = cy + getContentY() + 4, w = width - 20, h = height - getContentY() - 38;
        if (image != null) {
            int zoom = DataCenter.gI().zoomLevel;
            g.drawRegion(image, 0, 0, image.width, image.height, 0, x, y, w * zoom, h * zoom, 0);
        } else {
            PriviRio_Sprites.drawBox(g, x, y, w, h, -2);
        }
        if (game.mapID == mapId && game.maxX > 0 && game.maxY > 0) {
            Char me = Char.gI();
            g.setColor(0xffe040);
            g.fillRect(x + me.cx * w / game.maxX - 2, y + me.cy * h / game.maxY - 2, 5, 5);
        }
    }
}
