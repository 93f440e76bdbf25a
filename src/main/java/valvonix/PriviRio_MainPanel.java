/*
 * The game screen's HUD: a full-screen window whose components are the HUD buttons (the chat icon
 * and the twelve emoji buttons 9200..9211) and whose popup is the menu opened over the world,
 * such as a player's menu from a notice link (6007 view info, 6006 message). contains says
 * whether a point lies on a shown button, the chat panel or the open popup; refreshBounds takes
 * the buttons' places after a layout. While a popup is open every touch goes to the HUD (a touch
 * outside the popup closes it).
 */
package valvonix;

import java.io.IOException;
import java.util.Vector;

public class PriviRio_MainPanel extends PriviRio_Screen {
    public static final int VIEW_INFO = 6007, SEND_MESSAGE = 6006;
    public static final int CHAT_ICON = 9100, EMOJI = 9200, TREO = 9330, TREO_FILTER = 9331;
    /** The Treo filter menu's rows (TreoQuai's action ids). */
    public static final int TREO_MENU_FIRST = TreoQuai.FIRST_ACTION, TREO_MENU_LAST = TreoQuai.LAST_ACTION;
    public static final byte CHAT = 10, PLAYER_INFO = 11;
    static final String[] EMOJIS = {":)", ":D", ";)", ":P", ":(", ":O", "<3", "^^", "XD", "-_-", ":*", "8)"};

    private final GameSrc game;
    private final Vector bounds = new Vector();

    public PriviRio_MainPanel(GameSrc game) {
        super(game);
        this.game = game;
        this.width = DataCenter.gI().widthScreen;
        this.height = DataCenter.gI().heightScreen;
    }

    /** Lays the HUD out for the screen size: the chat icon at the right, above the emoji row. */
    public void build() {
        components.removeAllElements();
        width = DataCenter.gI().widthScreen;
        height = DataCenter.gI().heightScreen;
        HudIconButton chat = new HudIconButton(width - 40, height - 80, "Chat", this, CHAT_ICON, "hud/chat.png");
        chat.id = CHAT_ICON;
        addComponent(chat);
        game.chatIcon = chat;
        for (int i = 0; i < EMOJIS.length; i++) {
            PriviRio_Button emoji = new PriviRio_Button(40 + i % 6 * 24, height - 25 - i / 6 * 24, 22, 22, EMOJIS[i], this, EMOJI + i, 7);
            emoji.id = EMOJI + i;
            addComponent(emoji);
        }
        addBagButton();
        addLogoutButton();
        addSettingsButton();
        addBeastButton();

        addSkillBarButtons();
        addEventButtons();
        // Auto-training: Treo switches it on (all mobs) or off, Lọc picks the mobs to train on.
        HudIconButton treo = new HudIconButton(width - 40, height - 188, "Treo", this, TREO, "hud/treo.png");
        treo.id = TREO;
        addComponent(treo);
        HudIconButton filter = new HudIconButton(width - 40, height - 224, "Lọc", this, TREO_FILTER, "hud/treo_filter.png");
        filter.id = TREO_FILTER;
        addComponent(filter);
        if (game.chatPanel == null) {
            game.chatPanel = new PriviRio_Panel(game, "Chat", 220, 120);
            game.chatPanel.setHidden(true);
        }
        refreshBounds();
    }

    public void refreshBounds() {
        bounds.removeAllElements();
        for (int i = 0; i < components.size(); i++) {
            PriviRio_Widget w = (PriviRio_Widget) components.elementAt(i);
            if (w.shown && !(w instanceof PriviRio_Button && ((PriviRio_Button) w).hidden)) {
                bounds.addElement(new int[] {cx + w.cx, cy + w.cy, w.width, w.height});
            }
        }
    }

    public boolean contains(int x, int y) {
        if (popup != null && popup.contains(x - cx, y - cy)) {
            return true;
        }
        PriviRio_Panel chat = game.chatPanel;
        if (chat != null && !chat.hidden && x >= chat.cx && x < chat.cx + chat.width && y >= chat.cy && y < chat.cy + chat.height) {
            return true;
        }
        for (int i = 0; i < bounds.size(); i++) {
            int[] b = (int[]) bounds.elementAt(i);
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void paint(Graphics g) {
        if (game.chatPanel != null && !game.chatPanel.hidden) {
            game.chatPanel.paint(g);
        }
    }

    /** An emoji button says its emoji in the chat: the server passes it on to the map. */
    @Override
    public void onAction(PriviRio_Action action, int x, int y) {
        int id = action.tag instanceof PriviRio_Widget ? ((PriviRio_Widget) action.tag).id : action.id;
        if (id == BAG) {
            game.openBag();
            return;
        }
        if (id == BEAST) {
            game.openDialog(new ViThuWindow(game));
            return;
        }
        if (id == AUTO_MOUNT) {
            toggleAutoMount();
            return;
        }
        if (id == MAP) {
            game.openDialog(new MapThumbnailWindow(game));
            return;
        }
        if (id == SKILLS) {
            game.openDialog(new PriviRio_SkillScreen(game));
            return;
        }
        if (id == LOGOUT) {
            game.showConfirm("Đăng xuất khỏi trò chơi?", LOGOUT_CONFIRMED, this);
            return;
        }
        if (eventButton(id)) {
            return;
        }
        if (id == PARTY_ACCEPT) {
            GameSrc.requestJoinParty(partyInviter);
            return;
        }
        if (id == LOGOUT_CONFIRMED) {
            MessageDispatcher.logout();
            return;
        }
        if (id == SETTINGS) {
            openSettings();
            return;
        }
        if (id == TREO) {
            game.treoQuai.press();
            IsolatedGameBridge.userAuto(SettingsTab.gI().autoTrain);
            return;
        }
        if (skillBarAction(id)) {
            return;
        }
        if (id == TREO_FILTER) {
            PriviRio_MenuData menu = game.treoQuai.prepareMenu();
            if (menu == null) {
                game.showMessage("Chưa thấy quái nào để chọn.", -2560);
            } else {
                PriviRio_PopupMenu list = new PriviRio_PopupMenu(this, this, width - 200, height - 260, menu, null);
                list.fitInto(width, height);
                popup = list;
                // Treo closes its menu when the run, the zone or the menu itself changes.
                game.treoQuai.popup = list;
            }
            return;
        }
        if (id >= EMOJI && id < EMOJI + EMOJIS.length) {
            SoundManager.getInstance().playTapSound();
            say(null, EMOJIS[id - EMOJI]);
        }
    }

    /** Sends a chat line, to one player (private) or, with a null name, to the map. */
    public void say(String to, String text) {
        try {
            Message m = new Message(CHAT);
            m.writeUTF(to == null ? "" : to);
            m.writeUTF(text);
            m.send();
        } catch (IOException e) {
            Utils.println(e);
        }
        if (game.chatPanel != null) {
            game.chatPanel.addLine((to == null ? Char.gI().name : Char.gI().name + " > " + to) + ": " + text);
        }
    }

    /** A chat line from the server for the chat panel. */
    public void heard(String from, String text) {
        if (game.chatPanel != null) {
            game.chatPanel.addLine(from + ": " + text);
        }
    }

    /** The player menu's rows: view the picked player's info, or write to them. */
    @Override
    public void onCommand(int command, Object data, PriviRio_ActionSource sender) {
        if (command >= TREO_MENU_FIRST && command <= TREO_MENU_LAST) {
            game.treoQuai.choose(command, data);
            IsolatedGameBridge.userAuto(SettingsTab.gI().autoTrain);
            return;
        }
        if (command >= BIND_MENU_FIRST && command < BIND_MENU_FIRST + 100) {
            SkillBindings.assign(command);
            return;
        }
        if (command == FPS_60 || command == FPS_120) {
            PerformanceSettings.selectFps(command == FPS_60 ? 60 : 120);
            return;
        }
        PriviRio_PlayerInfo player = PriviRio_Selection.player;
        if (player == null) {
            return;
        }
        if (command == VIEW_INFO) {
            try {
                Message m = new Message(PLAYER_INFO);
                m.writeUTF(player.name);
                m.send();
            } catch (IOException e) {
                Utils.println(e);
            }
        } else if (command == SEND_MESSAGE) {
            game.showDialog(new MessageDialog(game, this, player.name));
        }
    }

    /**
     * The server's answer to view info: the player's details in a popup, with the talismans the
     * player wears (their display level) and, when the player is on the map, a preview of the
     * character in its looks.
     */
    public void showPlayerInfo(String name, int level, int idClass, int hp, int hpFull, int mapId) {
        String text = name + "\nCấp " + level + " - Hệ " + idClass + "\nHP " + hp + "/" + hpFull + "\nBản đồ " + mapId;
        Char shown = Char.gI().name.equals(name) ? Char.gI() : null;
        for (Object o : game.vChar.toArray()) {
            if (shown == null && o instanceof Char && ((Char) o).name.equals(name)) shown = (Char) o;
        }
        for (int i = 0; shown != null && shown.arrItemBody != null && i < shown.arrItemBody.length; i++) {
            Item worn = shown.arrItemBody[i];
            if (worn != null && TalismanVisualProgression.tier(worn.id) >= 0) {
                text += "\nBùa " + worn.id + ": cấp " + TalismanVisualProgression.level(worn.id, worn.strOptions);
            }
        }
        final Char preview = shown;
        PriviRio_Popup info = new PriviRio_Popup(this, text, 0, 0, 160) {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (preview != null) CostumeSpine.drawPreview(g, preview, width - 24, height - 6, null, height, 0, false);
            }
        };
        info.setXY((width - info.width) / 2, (height - info.height) / 2);
        popup = info;
    }

    // ---- bag button ----

    public static final int BAG = 9300;

    /** The bag button, above the chat icon. */
    private void addBagButton() {
        HudIconButton bag = new HudIconButton(width - 40, height - 116, "Túi", this, BAG, "hud/bag.png");
        bag.id = BAG;
        addComponent(bag);
    }

    // ---- logout button ----

    public static final int LOGOUT = 9310, LOGOUT_CONFIRMED = 9311;

    /** The logout button, above the bag button; it asks first. */
    private void addLogoutButton() {
        HudIconButton logout = new HudIconButton(width - 40, height - 152, "Thoát", this, LOGOUT, "hud/logout.png");
        logout.id = LOGOUT;
        addComponent(logout);
    }

    // ---- beast, skill, map and auto-mount buttons ----

    public static final int BEAST = 9360, SKILLS = 9361, MAP = 9362, AUTO_MOUNT = 9363;

    /**
     * A column left of the chat icon: the companion beast's window, the skill window, the map
     * window and the auto-mount switch (setting 200).
     */
    private void addBeastButton() {
        String[][] buttons = {{"Vĩ thú", "hud/beast.png"}, {"Kỹ năng", "hud/skills.png"}, {"Bản đồ", "hud/map.png"},
                {"Cưỡi", "hud/mount.png"}};
        for (int i = 0; i < buttons.length; i++) {
            HudIconButton b = new HudIconButton(width - 90, height - 80 - 36 * i, buttons[i][0], this, BEAST + i, buttons[i][1]);
            b.id = BEAST + i;
            addComponent(b);
        }
    }

    /** Setting 200 on or off (kept with the other settings): on, AutoMount mounts a fixed mount by itself. */
    private void toggleAutoMount() {
        SettingsTab settings = SettingsTab.gI();
        settings.options[200] = settings.options[200] == 1 ? 0 : 1;
        settings.saveOptions();
        game.showMessage(settings.options[200] == 1 ? "Tự động cưỡi thú: bật" : "Tự động cưỡi thú: tắt", -1);
    }

    /** The box for writing to one player: a line of text and Send. */
    static final class MessageDialog extends PriviRio_Dialog {
        private final PriviRio_MainPanel hud;
        private final String to;
        private final mTextBox text;

        MessageDialog(MainScreen screen, PriviRio_MainPanel hud, String to) {
            super(screen);
            this.hud = hud;
            this.to = to;
            setSize(260, 110);
            text = addTextBox(15, 40, 230, "", this, 0);
            text.maxLength = 100;
            addButton("Gửi", 1);
        }

        @Override
        public void paint(Graphics g) {
            paintFrame(g, cx, cy, width, height, "Nhắn tin: " + to, (byte) 2);
            paintDecorations(g);
        }

        @Override
        public void onButtonPressed(PriviRio_Button button, int x, int y) {
            String line = text.getText().trim();
            if (line.length() > 0) {
                hud.say(to, line);
            }
            close();
        }
    }

    // ---- settings: frame rate ----

    public static final int SETTINGS = 9350, FPS_60 = 9351, FPS_120 = 9352;

    /** The settings button, at the top left beside the target panel. */
    private void addSettingsButton() {
        HudIconButton settings = new HudIconButton(8, 8, "Cài đặt", this, SETTINGS, "hud/settings.png");
        settings.id = SETTINGS;
        addComponent(settings);
    }

    /** The settings menu: the frame rate, 60 or 120 (the chosen one marked); the window follows it. */
    private void openSettings() {
        int fps = PerformanceSettings.fps();
        PriviRio_MenuData menu = new PriviRio_MenuData(SETTINGS, new short[] {FPS_60, FPS_120},
                new String[] {(fps == 60 ? "> " : "") + "60 khung hình/giây", (fps == 120 ? "> " : "") + "120 khung hình/giây"});
        PriviRio_PopupMenu list = new PriviRio_PopupMenu(this, this, 8, 42, menu, new String[] {"Cài đặt"});
        list.fitInto(width, height);
        popup = list;
    }

    // ---- skill bar binding and slot sync buttons ----

    public static final int BIND = 9340, SYNC = 9341, LOOT = 9342;
    /** The slot menu of SkillBindings.choose: 9400 unbinds, 9401 + i binds skill list entry i. */
    public static final int BIND_MENU_FIRST = 9400;

    /**
     * "Gán" (left of the skill bar) switches the bar's binding mode; "Nhặt" (above the beast column) Treo's
     * looting; "Đ.bộ" shares party and Treo with the other slots.
     */
    private void addSkillBarButtons() {
        int[] box = game.skillSlotBox(6);
        HudIconButton bind = new HudIconButton(box[0] - 36, box[1], "Gán", this, BIND, "hud/bind.png");
        bind.id = BIND;
        addComponent(bind);
        HudIconButton loot = new HudIconButton(width - 90, height - 224, "Nhặt", this, LOOT, "hud/loot.png");
        loot.id = LOOT;
        addComponent(loot);
        if (IsolatedGameBridge.diagnosticSlot() > 0) {
            // Only a slot of the X6 window has other slots to share with.
            HudIconButton sync = new HudIconButton(width - 40, height - 260, "Đ.bộ", this, SYNC, "hud/sync.png");
            sync.id = SYNC;
            addComponent(sync);
        }
    }

    public static final int PARTY_ACCEPT = 9343;
    /** Who sent the party invite asked last. */
    private String partyInviter;

    /**
     * A party invite from the server: a synced slot's peer in this window is accepted at once (by
     * joining the inviter's party), anyone else's is asked.
     */
    void partyInvite(String inviter) {
        partyInviter = inviter;
        if (IsolatedGameBridge.localPartyPeer(inviter)) {
            System.out.println("[X6 party] slot=" + IsolatedGameBridge.diagnosticSlot() + " accepts the invite of " + inviter);
            GameSrc.requestJoinParty(inviter);
        } else {
            game.showConfirm(inviter + " mời bạn vào tổ đội.", PARTY_ACCEPT, this);
        }
    }

    private boolean skillBarAction(int id) {
        if (id == BIND) {
            SkillBindings.editing = !SkillBindings.editing;
            game.showMessage(SkillBindings.editing ? "Chạm một ô kỹ năng để gán chiêu." : "Đã xong gán chiêu.", -2560);
            return true;
        }
        if (id == LOOT) {
            // Treo's looting follows the loot setting (SettingsTab option LOOT), kept with the settings.
            SettingsTab tab = SettingsTab.gI();
            tab.options[SettingsTab.LOOT] = tab.lootEnabled() ? 0 : 1;
            tab.saveOptions();
            game.showMessage(tab.lootEnabled() ? "Treo nhặt vật phẩm: bật." : "Treo nhặt vật phẩm: tắt.", -2560);
            return true;
        }
        if (id == SYNC) {
            IsolatedGameBridge.setSync(!IsolatedGameBridge.syncEnabled());
            // The first synced slot of a server where no slot leads a party starts one; the others
            // join it through the slot bridge's party sync.
            if (IsolatedGameBridge.syncEnabled() && game.party.isEmpty()
                    && com.valvonix.x6.LocalPartyRoster.leader(Session.gI().x6ServerIdentity) == null) {
                GameSrc.requestJoinParty(Char.gI().name);
            }
            game.showMessage(IsolatedGameBridge.syncEnabled() ? "Đồng bộ tổ đội và Treo giữa các ô: bật."
                    : "Đồng bộ tổ đội và Treo giữa các ô: tắt.", -2560);
            return true;
        }
        return false;
    }

    // ---- event buttons ----

    public static final int HINATA = 6010, HALLOWEEN = 9320, ACTIVITY = 9321, RANKING = 9322, UPDATES = 9323;
    public HinataHudButton hinata;

    /** The first id of the offer icons under the gift (CoinOfferDock's HUD grid). */
    public static final int OFFER_ICON = 9370;
    /** The offers the icons show, in their order (kept, so an icon keeps its offer). */
    private final String[] offerKeys = new String[CoinOfferDock.HUD_LIMIT];
    private final PriviRio_Button[] offerIcons = new PriviRio_Button[CoinOfferDock.HUD_LIMIT];

    /**
     * A row at the top right: the coin offers' gift (shown while offers are on) with an icon per
     * offer below it, the Halloween event, the activity schedule, the rankings and the update notes.
     */
    private void addEventButtons() {
        hinata = new HinataHudButton(width - 160, 8, game);
        hinata.id = HINATA;
        addComponent(hinata);
        for (int i = 0; i < offerIcons.length; i++) {
            offerIcons[i] = new PriviRio_Button(0, 0, CoinOfferDock.HUD_SIZE, CoinOfferDock.HUD_SIZE, "", this, OFFER_ICON + i, 7) {
                @Override
                public void draw(Graphics g) {
                    if (!HinataHudButton.drawGift(g, width / 2, height / 2 - 4, 22)) {
                        PriviRio_Sprites.drawIcon(g, 716, 0, width / 2 - 10, height / 2 - 14, 20);
                    }
                    mFont.drawString(mFont.smallFont, g, text, width / 2, height - 6, 2, -2560, -16777216);
                }
            };
            offerIcons[i].setHidden(true);
            addComponent(offerIcons[i]);
        }
        String[] captions = {"Sự kiện", "Hoạt động", "Xếp hạng", "Cập nhật"};
        for (int i = 0; i < captions.length; i++) {
            PriviRio_Button b = new PriviRio_Button(width - 76, 8 + i * 26, 70, 22, captions[i], this, HALLOWEEN + i, 7);
            b.id = HALLOWEEN + i;
            addComponent(b);
        }
    }

    /**
     * Each game step: one icon per offer on hand, in columns from under the gift down to the
     * bottom 100 pixels (CoinOfferDock.hudRows), labelled by its key.
     */
    void updateOfferIcons() {
        int count = game.coinOffers.hudKeys(offerKeys);
        int top = 8 + 42, rows = CoinOfferDock.hudRows(top, height);
        boolean changed = false;
        for (int i = 0; i < offerIcons.length; i++) {
            PriviRio_Button icon = offerIcons[i];
            changed |= icon.hidden == i < count;
            icon.setHidden(i >= count);
            if (i < count) {
                icon.text = CoinOfferDock.label(offerKeys[i]);
                icon.setXY(CoinOfferDock.hudX(width - 160, i, rows), CoinOfferDock.hudY(top, i, rows));
            }
        }
        if (changed) {
            refreshBounds();
        }
    }

    /** The event buttons' taps; false for other ids. */
    private boolean eventButton(int id) {
        if (id >= OFFER_ICON && id < OFFER_ICON + offerIcons.length) {
            game.coinOffers.openShortcut(game, offerKeys[id - OFFER_ICON]);
            return true;
        }
        switch (id) {
            case HINATA:
                game.coinOffers.reopen(game);
                return true;
            case HALLOWEEN:
                MessageDispatcher.requestHalloween();
                return true;
            case ACTIVITY:
            case UPDATES:
                MessageDispatcher.requestActivity(id == ACTIVITY ? 0 : 1);
                return true;
            case RANKING:
                game.openDialog(new PriviRio_RankingScreen(game));
                return true;
            default:
                return false;
        }
    }
}
