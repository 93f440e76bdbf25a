/*
 * A shop over the bag: the first tab lists the goods in a 9-column grid, the bag is the last tab.
 * A tap on a good shows its details with its price in the shop's currency (ShopCurrency: an offer
 * for its idBuy, else the shop's own currency) and what the player holds of that currency; "Mua"
 * buys one, refused here when that is short, otherwise sent as 127 [short idBuy][short quantity].
 * The server's shop message (127) opens it, or refreshes the one open: [UTF notice][short n]
 * n x ([short idBuy][int bacBuy] item as Item.read), then the currency as ShopCurrency.read takes it.
 */
package valvonix;

import java.io.IOException;
import java.util.Vector;

public class PriviRio_ShopPanel extends PriviRio_BagPanel {
    public static final byte SHOP = 127;
    static final int GOODS = 7001, BUY = 7002;
    public Item[] goods;
    private final PriviRio_GridList grid;
    /** The shop's own currency as its message set it: a tapped good's offer replaces it only for that good. */
    private static int shopItemId = -1, shopIconId = -1;
    private static String shopCurrencyName = "";

    public PriviRio_ShopPanel(MainScreen screen, Item[] goods) {
        super(screen, new String[] { "Cửa hàng" });
        this.goods = goods;
        this.grid = new PriviRio_GridList((byte) 1, (this.width - 288) / 2, getContentY() + 3, 288, 128, 32, Math.max(1, Utils.ceilDiv(goods.length, 9)), 9);
    }

    /** 127 from the server: opens the shop, or refreshes the one open, and shows its notice. */
    public static boolean read(Message m) throws IOException {
        if (m.cmd != SHOP) return false;
        String notice = m.readUTF();
        Item[] goods = new Item[m.readShort()];
        for (int i = 0; i < goods.length; i++) {
            int idBuy = m.readShort();
            int bacBuy = m.readInt();
            goods[i] = new Item();
            goods[i].read(m);
            goods[i].idBuy = idBuy;
            goods[i].bacBuy = bacBuy;
        }
        ShopCurrency.read(m.reader.dis);
        shopItemId = ShopCurrency.itemId;
        shopIconId = ShopCurrency.iconId;
        shopCurrencyName = ShopCurrency.name;
        GameSrc game = GameSrc.gI();
        PriviRio_ShopPanel open = null;
        for (int i = 0; i < game.layers.size(); i++)
            if (game.layers.elementAt(i) instanceof PriviRio_ShopPanel) open = (PriviRio_ShopPanel) game.layers.elementAt(i);
        if (open != null && open.goods.length == goods.length) open.goods = goods;
        else {
            if (open != null) open.close();
            game.openDialog(new PriviRio_ShopPanel(game, goods));
        }
        if (notice.length() > 0) game.showMessage(notice, -1);
        return true;
    }

    @Override
    public Vector getActions() {
        Vector v = super.getActions();
        if (getTabIndex() == 0) v.addElement(this.grid.createAction(GOODS, this));
        return v;
    }

    @Override
    public void onAction(PriviRio_Action e, int x, int y) {
        super.onAction(e, x, y);
        if (getTabIndex() != 0 || e.id != GOODS) return;
        int i = this.grid.selectedIndex;
        if (i < 0 || i >= this.goods.length) return;
        Item item = this.goods[i];
        ShopCurrency.itemId = shopItemId;
        ShopCurrency.iconId = shopIconId;
        ShopCurrency.name = shopCurrencyName;
        ShopCurrency.activate(item);
        String[] about = PriviRio_ItemSlot.describe(item);
        String[] header = java.util.Arrays.copyOf(about, about.length + 2);
        header[about.length] = "Giá: " + Utils.numberFormat(ShopCurrency.price(item)) + " " + ShopCurrency.name(item);
        header[about.length + 1] = "Đang có: " + Utils.numberFormat(ShopCurrency.balance(item));
        PriviRio_PopupMenu menu = new PriviRio_PopupMenu(this, this, e.x + 12, e.y - 10, new PriviRio_MenuData(i, new short[] { BUY }, new String[] { "Mua" }), header);
        menu.headerColors = new int[] { -2560 };
        menu.fitInto(this.width, this.height);
        this.popup = menu;
    }

    @Override
    public void onCommand(int cmd, Object arg, PriviRio_ActionSource e) {
        if (cmd == BUY) {
            int i = ((PriviRio_MenuData) arg).id;
            if (i >= 0 && i < this.goods.length) buy(this.goods[i], 1);
            return;
        }
        super.onCommand(cmd, arg, e);
    }

    /** Buys quantity of the good; false when the player holds too little of its currency. */
    public boolean buy(Item item, int quantity) {
        if (ShopCurrency.balance(item) < (long) ShopCurrency.price(item) * quantity) {
            owner().showMessage("Không đủ " + ShopCurrency.name(item), MessageDispatcher.RED);
            return false;
        }
        try {
            Message m = new Message(SHOP);
            m.writeShort(item.idBuy);
            m.writeShort(quantity);
            m.send();
        } catch (IOException ex) {
            Utils.println(ex);
        }
        return true;
    }

    @Override
    public void update() {
        super.update();
        this.grid.updateScroll();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (getTabIndex() != 0) return;
        beginGrid(g, this.grid);
        for (int i = 0; i < this.grid.rowCount * this.grid.columnCount; i++) {
            if (this.grid.isRowVisible(i / 9))
                paintItemSlot(g, i % 9 * 32, i / 9 * 32, i < this.goods.length ? this.goods[i] : null, i == this.grid.selectedIndex);
        }
        endGrid(g);
        if (ShopCurrency.itemId >= 0)
            mFont.drawString(mFont.defaultFont, g, ShopCurrency.name + ": " + Utils.numberFormat(ShopCurrency.balance()),
                    this.cx + this.grid.cx, this.cy + this.grid.cy + Math.min(this.grid.height, this.grid.rowCount * 32) + 8, 0, -2560, -16777216);
    }
}
