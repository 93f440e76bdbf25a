/*
 * The automatic inventory, switched by setting 210 (the smith's menu toggles it). Every game step
 * while it is on: the bag is fetched fresh before stones are used (the stone-bag sync, -56), then
 * AutoStoneSelection picks bag stones up to the stone level chosen in the stone merge (config byte
 * 7) whose points reach the success share of setting 212 (at least 40 %), and they are merged
 * (108 [bool any locked][byte n] n x [short slot]); outgrown equipment (not locked, level 0, not
 * premium, needing 10 levels or more below the character's) is sold (-25 [short slot][byte 3]
 * [byte 0]). AutoInventoryPacer paces both: one merge at a time with a cooldown after each, four
 * sells per 100 ms.
 */
package valvonix;

import java.io.IOException;

final class AutoInventory {
    static final int SETTING = 210, PERCENT_SETTING = 212;
    static final int SELL_ROW = 3;
    private static final AutoInventoryPacer pacer = new AutoInventoryPacer();
    /** A merge sent from here waits for its 108 answer. */
    private static boolean mergeSent;

    private AutoInventory() {
    }

    static boolean enabled() {
        return SettingsTab.gI().options[SETTING] != 0;
    }

    static void setEnabled(boolean on) {
        SettingsTab.gI().options[SETTING] = on ? 1 : 0;
        SettingsTab.gI().saveOptions();
    }

    /** One game step. */
    static void update(GameSrc game) {
        if (!enabled() || !Session.gI().isConnected()) return;
        int map = game.mapID;
        if (pacer.stoneBagNeedsSync(map)) {
            if (pacer.beginStoneBagSync(map)) game.sendBagRequest(0);
            return;
        }
        if (!pacer.canUseStoneBag(map)) return;
        Item[] bag = Char.gI().arrItemBag;
        sell(bag);
        if (!pacer.canMerge()) return;
        pacer.scanned();
        int max = Math.max(0, Math.min(10, mConfig.gI().readByte(7)));
        int[] picked = AutoStoneSelection.choose(bag, DataCenter.gI().pointGhepDa, max, SettingsTab.gI().options[PERCENT_SETTING]);
        if (picked.length < 2 || !pacer.beginMerge()) return;
        try {
            boolean locked = false;
            for (int slot : picked) locked |= bag[slot].isLock;
            Message m = new Message((byte) 108);
            m.writeBoolean(locked);
            m.writeByte(picked.length);
            for (int slot : picked) m.writeShort(slot);
            m.send();
            mergeSent = true;
        } catch (IOException e) {
            pacer.mergeRejected();
            Utils.println(e);
        }
    }

    private static void sell(Item[] bag) {
        for (int i = 0; i < bag.length; i++) {
            Item item = bag[i];
            if (item == null || item.isLock || item.level > 0 || !item.isEquipment() || item.isPremiumEquipment()
                    || item.getItemTemplate().levelNeed + 10 > Char.gI().clevel || !pacer.sell(item)) continue;
            try {
                Message m = new Message((byte) -25);
                m.writeShort(item.index);
                m.writeByte(SELL_ROW);
                m.writeByte(item.TYPE_TEMP);
                m.send();
            } catch (IOException e) {
                Utils.println(e);
            }
        }
    }

    /** The bag arrived from the server (-56): the stones may be used. */
    static void bagArrived() {
        pacer.stoneBagSnapshot();
    }

    /** A stone merge answer (108); true when it answered a merge sent from here. */
    static boolean stoneReply(boolean ok) {
        if (!mergeSent) return false;
        mergeSent = false;
        if (ok) {
            pacer.mergeDone();
            pacer.stoneBagChanged();
        } else {
            pacer.mergeRejected();
        }
        return true;
    }
}
