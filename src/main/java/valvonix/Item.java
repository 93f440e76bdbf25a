/*
 * One item: its template id, where it sits (TYPE_TEMP says which of the character's arrays, 0 for
 * the bag, and index the slot in it), its amount, upgrade level, lock, expiry and options. The
 * options travel as "id,value;id,value" in strOptions and are parsed fresh on every getOptions.
 * read takes one item off a message: short id (-1 = empty slot, nothing follows), int amount,
 * byte level, boolean lock, long expiry (-1 = permanent), UTF options. readBag reads the bag.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Item {
    public int id = -1;
    public byte TYPE_TEMP;
    public int index = -1;
    public byte level;
    public long expiry = -1;
    public boolean isLock;
    public String strOptions = "";
    public int effectLevel;
    private int amount = 1;

    public Item() {
    }

    public Item(int id) {
        this.id = id;
    }

    public Item(int id, boolean isLock) {
        this.id = id;
        this.isLock = isLock;
    }

    public Item(int id, boolean isLock, int amount) {
        this(id, isLock);
        this.amount = amount;
    }

    public void read(Message m) throws IOException {
        DataInputStream dis = m.reader.dis;
        this.id = dis.readShort();
        if (this.id < 0) {
            this.id = -1;
            return;
        }
        this.amount = dis.readInt();
        this.level = dis.readByte();
        this.isLock = dis.readBoolean();
        this.expiry = dis.readLong();
        this.strOptions = dis.readUTF();
        // An accessory's level counts its merges
        this.accessoryRank = isAccessory() ? this.level : 0;
    }

    /**
     * The bag as the server sends it (-56): short bag size, short count, then count times a short
     * slot and the item. Each item gets its slot as index and array type 0 (the bag). A slot that
     * still holds the same item (id, level, expiry, options) keeps the player's Item object, with
     * the amount and lock sent, so what is remembered of it (the automatic inventory's sold items)
     * holds across the refresh.
     */
    public static Item[] readBag(Message m) throws IOException {
        DataInputStream dis = m.reader.dis;
        Item[] old = Char.gI().arrItemBag;
        Item[] bag = new Item[Math.max(0, dis.readShort())];
        int n = dis.readShort();
        for (int i = 0; i < n; i++) {
            int slot = dis.readShort();
            Item item = new Item();
            item.read(m);
            if (slot < 0 || slot >= bag.length || item.id < 0) continue;
            item.index = slot;
            item.TYPE_TEMP = 0;
            Item kept = old != null && slot < old.length ? old[slot] : null;
            if (kept != null && kept.id == item.id && kept.level == item.level && kept.expiry == item.expiry
                    && kept.strOptions.equals(item.strOptions)) {
                kept.amount = item.amount;
                kept.isLock = item.isLock;
                item = kept;
            }
            bag[slot] = item;
        }
        return bag;
    }

    /**
     * The template for id, or null when the id lies outside the loaded table.
     */
    public ItemTemplate getItemTemplate() {
        ItemTemplate[] table = DataCenter.gI().ItemTemplate;
        return table != null && this.id >= 0 && this.id < table.length ? table[this.id] : null;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Item copy() {
        Item c = new Item(this.id, this.isLock, this.amount);
        c.TYPE_TEMP = this.TYPE_TEMP;
        c.index = this.index;
        c.level = this.level;
        c.expiry = this.expiry;
        c.strOptions = this.strOptions;
        c.effectLevel = this.effectLevel;
        c.accessoryRank = this.accessoryRank;
        c.idBuy = this.idBuy;
        c.bacBuy = this.bacBuy;
        return c;
    }

    /**
     * New option objects every call, so a caller may change them without touching the item.
     */
    public ItemOption[] getOptions() {
        if (this.strOptions == null || this.strOptions.trim().length() == 0) return new ItemOption[0];
        String[] parts = this.strOptions.split(";");
        Vector out = new Vector();
        for (int i = 0; i < parts.length; i++)
            if (parts[i].trim().length() > 0) out.addElement(new ItemOption(parts[i].trim()));
        ItemOption[] result = new ItemOption[out.size()];
        out.copyInto(result);
        return result;
    }

    public ItemOption[] options() {
        return getOptions();
    }

    public static String optionsToString(Vector options) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            if (i > 0) sb.append(';');
            ItemOption o = (ItemOption) options.elementAt(i);
            for (int j = 0; j < o.values.length; j++) {
                if (j > 0) sb.append(',');
                sb.append(o.values[j]);
            }
        }
        return sb.toString();
    }

    // ---- kinds of item, for the smith's panels and the shop ----
    /**
     * Template types: 0..5 equipment (4 the weapon, 5 the hat, the rest armour), 14 costumes, 15
     * rings, 19 other accessories, 26 stones. accessoryRank counts the merges an accessory went
     * through; idBuy and bacBuy are the shop's key and silver price of a shop item.
     */
    public static final int WEAPON = 4, HAT = 5, COSTUME = 14, RING = 15, ACCESSORY = 19, STONE = 26;
    public int accessoryRank;
    public int idBuy = -1;
    public int bacBuy;

    private int type() {
        ItemTemplate t = getItemTemplate();
        return t == null ? -1 : t.type;
    }

    /** A costume (one, not a stack) may go into the costume merge. */
    public boolean canMerge() {
        return type() == COSTUME && this.amount <= 1;
    }

    /** A merged costume (level above 0) may be split again. */
    public boolean canSplit() {
        return type() == COSTUME && this.level > 0;
    }

    /** A stone of the stone merge: ids 0..11, and from 1005 on. */
    public boolean isMergeStone() {
        return type() == STONE && (this.id <= 11 || this.id >= 1005);
    }

    public boolean isEquipment() {
        int t = type();
        return t >= 0 && t <= HAT;
    }

    /** Equipment of level 70 and up. */
    public boolean isPremiumEquipment() {
        return isEquipment() && getItemTemplate().levelNeed >= 70;
    }

    public boolean isAccessory() {
        return type() == RING || type() == ACCESSORY;
    }

    public boolean isArmor() {
        return isEquipment() && type() != WEAPON;
    }

    /**
     * What the exchange gives for the item: ten times its level need per upgrade level (one for
     * level 0), for equipment and accessories; nothing for the rest.
     */
    public int getExchangeValue() {
        if (!isEquipment() && !isAccessory()) return 0;
        return getItemTemplate().levelNeed * 10 * (1 + Math.max(0, this.level));
    }

    /** The pieces an equipment yields in the exchange: weapons 353, body and legs 565, gloves and shoes 563, hats 567. */
    public boolean yieldsItem353() {
        return type() == WEAPON;
    }

    public boolean yieldsItem565() {
        return type() == 0 || type() == 1;
    }

    public boolean yieldsItem563() {
        return type() == 2 || type() == 3;
    }

    public boolean yieldsItem567() {
        return type() == HAT;
    }
}
