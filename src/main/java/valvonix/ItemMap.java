/*
 * An item lying on the ground of the map: the item, where it lies, and whose it is (the player
 * it dropped for, or -1 for anyone). It is drawn as its icon with its name under it.
 */
package valvonix;

public class ItemMap extends Entity {
    public Item item;
    public int ownerId = -1;

    public ItemMap(int idEntity, Item item, int x, int y) {
        this.idEntity = idEntity;
        this.item = item;
        setXY(x, y);
        setSize(22, 22);
    }

    @Override
    public int getLeft() {
        return cx - width / 2;
    }

    @Override
    public int getRight() {
        return cx + width / 2;
    }

    @Override
    public int getTop() {
        return cy - height;
    }

    @Override
    public int getBottom() {
        return cy;
    }

    /** The icon, bobbing a little, on its shadow. */
    @Override
    public void paintBack(Graphics g) {
        int bob = DataCenter.gI().gameTick / 6 % 2;
        g.setColor(0x202020);
        g.setOpacity(40);
        g.fillRect(cx - 8, cy - 2, 16, 3);
        g.resetOpacity();
        ItemTemplate template = item.getItemTemplate();
        PriviRio_Sprites.drawItemIcon(g, template == null ? 0 : template.idIcon, getName(), cx, cy - 12 - bob);
    }

    @Override
    public void paintFront(Graphics g) {
        if (!GameSrc.gI().hideNames) {
            mFont.drawString(mFont.smallFont, g, getName(), cx, cy + 2, 2, 0xffff80, 0x000000);
        }
    }

    @Override
    public int getKind() {
        return 5;
    }

    @Override
    public String getName() {
        ItemTemplate template = item.getItemTemplate();
        return template == null ? "#" + item.id : template.name;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }
}
