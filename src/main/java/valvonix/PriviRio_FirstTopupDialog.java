/*
 * Shows a first-topup reward dialog built from a server message. The constructor reads the reward
 * items, and optionally an extended list with a preview level per item and a claim state. It then
 * lays out one slot per reward in centred rows of up to four. paint draws copies that carry the
 * preview level, while tapping a slot opens a tooltip on a plain copy of the reward. refresh
 * watches the shared GameSrc first-topup state and relabels the single button, and onAction uses
 * that same state to decide whether the button sends a claim message or opens the top-up screen.
 */
package valvonix;

import java.io.IOException;
import java.util.Vector;

public class PriviRio_FirstTopupDialog extends PriviRio_Dialog {

    private PriviRio_ScrollList[] slots;
    private Item[] rewards;
    /**
     * Parallel to rewards: entry i is the effect level given to displayItems[i], and it stays all
     * zero when no extended block is sent.
     */
    private int[] previewLevels;
    /**
     * Copies of rewards with the preview level set; an entry is null where the reward is null or
     * has a negative id, and paint skips those slots.
     */
    private Item[] displayItems;
    private int selectedIndex = -1;
    private PriviRio_Button claimButton;
    /**
     * Starts at -2 so the first refresh sees it differ from any state read here as an unsigned
     * byte and sets the button label.
     */
    private int shownState = -2;

    public PriviRio_FirstTopupDialog(MainScreen parent, Message msg) {
        this.parent = parent;
        this.dialogType = 2;
        Item[] rewardList = new Item[4];
        int[] levels = new int[4];
        // Any read or validation failure is caught here and simply ends parsing; the fields below
        // are then filled from whatever rewardList and levels hold at that point.
        try {
            for (int i = 0; i < rewardList.length; i++) {
                rewardList[i] = new Item();
                rewardList[i].read(msg);
            }
            // The extended block is only tried when at least six bytes remain: four for the header
            // int, one for the version and one for the count.
            if (msg.reader.dis.available() >= 6) {
                // optional extended block: magic header followed by format version 1
                if (msg.readInt() != 1179930673 || msg.readByte() != 1) {
                    throw new IOException("Unknown first-topup preview version");
                }
                // The count is unsigned and must be 1 to 20; each item is followed by one unsigned
                // level byte, capped at 25.
                int n = msg.reader.dis.readUnsignedByte();
                if (n < 1 || n > 20) {
                    throw new IOException("Invalid reward count");
                }
                Item[] list = new Item[n];
                int[] listLevels = new int[n];
                for (int i = 0; i < n; i++) {
                    list[i] = new Item();
                    list[i].read(msg);
                    listLevels[i] = msg.reader.dis.readUnsignedByte();
                    if (listLevels[i] > 25) {
                        throw new IOException("Invalid preview effect");
                    }
                }
                // The four base rewards are replaced only after the whole list has been read and
                // checked, so a failure partway through the block keeps them.
                rewardList = list;
                levels = listLevels;
                // The trailing claim-state byte is optional and goes straight into the shared
                // GameSrc state that refresh and onAction read.
                if (msg.reader.dis.available() > 0) {
                    GameSrc.gI().firstTopupState = msg.reader.dis.readUnsignedByte();
                }
            }
        } catch (Exception ex) {
        }
        this.rewards = rewardList;
        this.previewLevels = levels;
        this.displayItems = new Item[rewardList.length];
        for (int i = 0; i < rewardList.length; i++) {
            if (rewardList[i] != null && rewardList[i].id >= 0) {
                this.displayItems[i] = rewardList[i].copy();
                this.displayItems[i].effectLevel = levels[i];
            }
        }
        this.slots = new PriviRio_ScrollList[rewardList.length];
        // Up to four columns, with rows rounded up: six rewards give 4 columns, 2 rows and a
        // height of 170 + 36 = 206.
        int columns = Math.min(4, rewardList.length);
        int rows = (rewardList.length + columns - 1) / columns;
        this.setSize(269, 170 + (rows - 1) * 36);
        this.addCloseButton();
        this.getCloseButton().setXY(this.width - 22, 20);
        this.claimButton = this.createButton(this.width / 2 - 33, this.height - 33, "", this, 1000, 15);
        this.touchArea = new PriviRio_ScrollList((byte) 0, 0, 0, this.width, this.height, 1, 1);
        this.touchArea.parent = this;
        for (int i = 0; i < this.slots.length; i++) {
            // A short last row is centred on its own width: with six rewards and width 269, row
            // two has 2 slots, width 2*34-4 = 64, and startX = (269-64)/2-42 = 60.
            int rowColumns = Math.min(columns, this.slots.length - (i / columns) * columns);
            int rowWidth = rowColumns * 34 - 4;
            int startX = (this.width - rowWidth) / 2 - 42;
            this.slots[i] = new PriviRio_ScrollList((byte) 1, startX + i % columns * 34, 100 + i / columns * 36, 30, 30, 1, 1);
        }
    }

    @Override
    public void onAction(PriviRio_Action event, int x, int y) {
        // Clearing the selection first means any action other than a valid slot tap removes the
        // highlight drawn by paint.
        this.selectedIndex = -1;
        super.onAction(event, x, y);
        switch (event.id) {
            case 1000:
                // State 1 sends the claim request; any other state opens the top-up screen
                // instead.
                if (GameSrc.gI().firstTopupState == 1) {
                    try {
                        Message claim = new Message(MessageDispatcher.FUNCTION);
                        claim.writeByte(89);
                        claim.writeByte(1);
                        claim.send();
                    } catch (Exception ex) {
                        Utils.println(ex);
                    }
                } else {
                    GameSrc.openTopup();
                }
                break;
            case 300: {
                int index = ((Integer) event.tag).intValue();
                // An empty or out-of-range slot returns here, leaving the selection cleared and no
                // tooltip opened.
                if (index >= 0 && index < this.rewards.length && this.rewards[index] != null && this.rewards[index].id >= 0) {
                    this.selectedIndex = index;
                    // The tooltip uses a copy of the plain reward, without the preview level that
                    // displayItems carries.
                    Item tip = this.rewards[this.selectedIndex].copy();
                    this.popup = this.createItemTooltip(this, this.slots[this.selectedIndex].cx + 32, this.slots[this.selectedIndex].cy, 30, tip);
                } else {
                    return;
                }
                break;
            }
        }
    }

    @Override
    public Vector touchZones() {
        Vector controls = new Vector();
        for (int i = 0; i < this.slots.length; i++) {
            // Each slot carries its own index as the tag, so case 300 in onAction knows which
            // reward was tapped.
            controls.addElement(this.slots[i].createTaggedAction(300, this, Integer.valueOf(i)));
        }
        controls.addElement(this.touchArea.createAction(-9999, this));
        return controls;
    }

    @Override
    public void onCommandFrom(int answer, Object action, PriviRio_ActionSource menu) {
    }

    @Override
    public void onCommand(int answer, Object action) {
    }

    @Override
    public void paint(Graphics g) {
        // The dialog's art (671) is missing here; a window stands in for it.
        PriviRio_Sprites.drawWindow(g, 0, 0, this.width, this.height, true);
        PriviRio_Sprites.draw(g, 671, 0, 0, 0, 20);
        for (int i = 0; i < this.slots.length; i++) {
            Item reward = this.rewards[i];
            if (reward != null && reward.id >= 0) {
                drawRewardWithoutLevel(g, this.slots[i].cx, this.slots[i].cy, this.displayItems[i], this.selectedIndex == i);
            }
        }
    }

    @Override
    public void refresh() {
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i].update();
        }
        // The label is rebuilt only when the shared state changes, not on every refresh.
        if (this.shownState != GameSrc.gI().firstTopupState) {
            this.shownState = GameSrc.gI().firstTopupState;
            this.claimButton.text = this.shownState == 1 ? "Nh\u1eadn ngay" : "N\u1ea1p ngay";
        }
    }
}
