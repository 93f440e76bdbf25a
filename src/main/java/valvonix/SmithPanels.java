/*
 * The smith's panels in the game. A tap on the smith NPC (template 3) while it has the focus opens
 * its menu over the world; a row asks the server for a panel through the function channel
 * (GameSrc.openFunc: 122 [byte function]), and the server's panel message opens it. The replies to
 * the panels' requests come back here from the dispatcher and reach the open panel. The same tap
 * on the shop NPC (template 4) asks for the shop (function 155), which PriviRio_ShopPanel reads.
 *
 * Server messages:
 *   126 [byte kind]: opens a panel: 0 costume merge, 1 accessory merge [AMU1 texts], 2 stone merge,
 *       3 costume split, 4 accessory split [AMU1 texts], 5 exchange [byte mode][byte n] n x [UTF tab].
 *   -50 [bool ok][UTF text], then on success the merged item (Item.read) and [int accessory rank].
 *   108 [bool ok][UTF text], then on success the stone made (Item.read).
 *   -51, -52 [bool ok][UTF text], then on success [byte n] n x item received.
 *   -34, -39, -20 [bool ok][UTF text]; 53 [short 30011][bool ok][UTF text].
 * After a merge, split or exchange the server also sends the bag (-56).
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;

public final class SmithPanels implements PriviRio_Listener {
    public static final byte PANEL = 126;
    public static final int SMITH_TEMPLATE = 3, SHOP_TEMPLATE = 4, SHOP = 155;
    /** Functions the menu asks for; an exchange asks for its mode (60..79). */
    public static final int COSTUME_MERGE = 150, ACCESSORY_MERGE = 151, STONE_MERGE = 152, COSTUME_SPLIT = 153, ACCESSORY_SPLIT = 154;
    static final int MENU = 6100, EXCHANGE_MENU = 6105, AUTO_STONES = 6106, EXCHANGE = 6200;
    static final int[] EXCHANGE_MODES = { 60, 61, 62, 63, 68, 69, 70, 71, 78, 79 };
    static final String[] EXCHANGE_NAMES = { "Phân giải trang bị", "Phân giải vũ khí", "Phân giải trang sức",
            "Phân giải cải trang", "Ghép trang bị cao cấp", "Ghép trang bị", "Ghép trang sức", "Ghép vũ khí",
            "Đổi vật phẩm", "Đổi mảnh Lục Đạo" };

    private static final SmithPanels MENU_LISTENER = new SmithPanels();

    private SmithPanels() {
    }

    /** A tap on an NPC that already has the focus: the smith opens its menu; true when it did. */
    public static boolean tapped(GameSrc game, Npc npc) {
        if (npc.idd == SHOP_TEMPLATE) game.openFunc(SHOP);
        if (npc.idd != SMITH_TEMPLATE) return npc.idd == SHOP_TEMPLATE;
        String auto = AutoInventory.enabled() ? "Tự động hành trang: bật" : "Tự động hành trang: tắt";
        showMenu(game, new short[] { MENU, MENU + 1, MENU + 2, MENU + 3, MENU + 4, EXCHANGE_MENU, AUTO_STONES },
                new String[] { "Ghép cải trang", "Ghép trang sức", "Ghép đá", "Tách cải trang", "Tách trang sức", "Đổi đồ", auto });
        return true;
    }

    private static void showMenu(GameSrc game, short[] ids, String[] rows) {
        PriviRio_MainPanel hud = game.hud;
        PriviRio_PopupMenu menu = new PriviRio_PopupMenu(hud, MENU_LISTENER, 0, 0, new PriviRio_MenuData(0, ids, rows), new String[] { "Thợ rèn" });
        menu.setXY((hud.width - menu.width) / 2, Math.max(0, (hud.height - menu.height) / 2));
        hud.popup = menu;
    }

    /** A row of the smith's menu. */
    @Override
    public void perform(int command, Object data, PriviRio_ActionSource sender) {
        GameSrc game = GameSrc.gI();
        if (command == EXCHANGE_MENU) {
            short[] ids = new short[EXCHANGE_MODES.length];
            for (int i = 0; i < ids.length; i++) ids[i] = (short) (EXCHANGE + EXCHANGE_MODES[i]);
            showMenu(game, ids, EXCHANGE_NAMES);
        } else if (command == AUTO_STONES) {
            AutoInventory.setEnabled(!AutoInventory.enabled());
            game.showMessage(AutoInventory.enabled() ? "Đã bật tự động hành trang" : "Đã tắt tự động hành trang", -1);
        } else if (command >= EXCHANGE) {
            game.openFunc(command - EXCHANGE);
        } else if (command >= MENU && command < MENU + 5) {
            game.openFunc(COSTUME_MERGE + command - MENU);
        }
    }

    /** The smith's panel open over the game, or null. */
    static PriviRio_ItemPickerPanel openPanel() {
        MainScreen screen = DataCenter.gI().currentScreen;
        if (screen == null) return null;
        for (int i = screen.layers.size() - 1; i >= 0; i--)
            if (screen.layers.elementAt(i) instanceof PriviRio_ItemPickerPanel) return (PriviRio_ItemPickerPanel) screen.layers.elementAt(i);
        return null;
    }

    /** Reads a message for the smith's panels; true when it was one. */
    public static boolean read(Message m) throws IOException {
        DataInputStream dis = m.reader.dis;
        PriviRio_ItemPickerPanel panel = openPanel();
        switch (m.cmd) {
            case PANEL:
                open(m);
                return true;
            case -50: {
                boolean ok = m.readBoolean();
                String text = m.readUTF();
                if (ok && panel instanceof PriviRio_ItemMergeTab) {
                    Item merged = new Item();
                    merged.read(m);
                    merged.accessoryRank = dis.readInt();
                    ((PriviRio_ItemMergeTab) panel).acceptMerged(merged);
                }
                GameSrc.gI().showMessage(text, ok ? MessageDispatcher.GREEN : MessageDispatcher.RED);
                return true;
            }
            case 108: {
                boolean ok = m.readBoolean();
                String text = m.readUTF();
                if (AutoInventory.stoneReply(ok)) return true;
                if (ok && panel instanceof PriviRio_StoneMergeTab) {
                    Item stone = new Item();
                    stone.read(m);
                    ((PriviRio_StoneMergeTab) panel).selectedItem = stone;
                    ((PriviRio_StoneMergeTab) panel).discardStoneInputs();
                }
                GameSrc.gI().showMessage(text, ok ? MessageDispatcher.GREEN : MessageDispatcher.RED);
                return true;
            }
            case -51:
            case -52: {
                boolean ok = m.readBoolean();
                String text = m.readUTF();
                if (ok && panel instanceof PriviRio_SplitItemPanel) {
                    PriviRio_SplitItemPanel split = (PriviRio_SplitItemPanel) panel;
                    Item[] received = new Item[Math.min(dis.readUnsignedByte(), split.arrItemCanReceive.length)];
                    for (int i = 0; i < received.length; i++) {
                        received[i] = new Item();
                        received[i].read(m);
                    }
                    // The split item is gone from the server's bag: it stays shown but is not handed back.
                    if (split.arrItemSplit[0] != null) split.arrItemSplit[0].index = -1;
                    split.savedReceive = received;
                }
                GameSrc.gI().showMessage(text, ok ? MessageDispatcher.GREEN : MessageDispatcher.RED);
                return true;
            }
            case MessageDispatcher.EVENT: {
                dis.mark(2);
                if (dis.readShort() != 30011) {
                    dis.reset();
                    return false;
                }
                exchanged(panel, m);
                return true;
            }
            case -34:
            case -39:
            case -20:
                exchanged(panel, m);
                return true;
            default:
                return PriviRio_ShopPanel.read(m);
        }
    }

    /** An exchange's answer: on success the items were taken, and the bag follows. */
    private static void exchanged(PriviRio_ItemPickerPanel panel, Message m) throws IOException {
        boolean ok = m.readBoolean();
        String text = m.readUTF();
        if (ok && panel instanceof PriviRio_ItemExchangePanel) java.util.Arrays.fill(((PriviRio_ItemExchangePanel) panel).items, null);
        GameSrc.gI().showMessage(text, ok ? MessageDispatcher.GREEN : MessageDispatcher.RED);
    }

    /** 126: builds the panel the server names and opens it over the game. */
    static void open(Message m) throws IOException {
        DataInputStream dis = m.reader.dis;
        GameSrc game = GameSrc.gI();
        PriviRio_ItemPickerPanel panel;
        switch (dis.readUnsignedByte()) {
            case 0:
                panel = new PriviRio_ItemMergeTab(game);
                break;
            case 1:
                panel = new PriviRio_ItemMergeTab(game, true, MergeUiContent.read(dis));
                break;
            case 2:
                SettingsTab.autoFillStones = AutoInventory.enabled();
                panel = new PriviRio_StoneMergeTab(game);
                break;
            case 3:
                panel = new PriviRio_SplitItemPanel(game);
                break;
            case 4:
                panel = new PriviRio_SplitItemPanel(game, true, MergeUiContent.read(dis));
                break;
            case 5: {
                byte mode = dis.readByte();
                String[] tabs = new String[dis.readUnsignedByte()];
                for (int i = 0; i < tabs.length; i++) tabs[i] = dis.readUTF();
                panel = new PriviRio_ItemExchangePanel(game, tabs, mode);
                break;
            }
            default:
                return;
        }
        PriviRio_ItemPickerPanel old = openPanel();
        if (old != null) {
            old.returnItems();
            old.close();
        }
        game.openDialog(panel);
    }
}
