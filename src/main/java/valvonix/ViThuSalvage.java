/*
 * Salvages a beast item in two steps tied to its numeric bag slot. `begin` sends the slot with a
 * fresh nonce and remembers the request in the static `pending`. `read` parses the server's quote
 * and checks it against that pending request before showing a confirm dialog with this object as
 * handler. `perform` then sends back the server's token for the slot. Every step rechecks that the
 * slot still holds the same Item object. A reply or confirmation more than 60 s after the request
 * is ignored.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Requests a salvage quote for a beast item in one inventory slot and
 * confirms it only while that slot still holds the same item.
 */
final class ViThuSalvage extends PriviRio_Screen {
    static final int RESPONSE = 11;
    /**
     * Sub-command bytes written first inside message -118, followed by the slot and either the
     * nonce or the token.
     */
    static final int REQUEST = 107;
    static final int CONFIRM = 108;

    /**
     * Feathers paid per star count, indexed by stars - 1; a quote whose feather value differs, for
     * example anything other than 1500 for 3 stars, is rejected.
     */
    private static final int[] FEATHERS = {
        0, 500, 1500, 3500, 7500, 12500, 18500,
        26000, 35000, 47000
    };
    /**
     * At most one request waits at a time; it is cleared on send failure, on cancel and on
     * confirm.
     */
    private static ViThuSalvage pending;
    private final Char owner;
    private final Item item;
    private final int slot;
    private final int nonce;
    /**
     * Uses the monotonic nanoTime so the 250 ms throttle and the 60 s expiry are unaffected by
     * wall-clock changes.
     */
    private final long requestedAt;
    private Quote quote;

    private ViThuSalvage(Char owner, Item item) {
        this.owner = owner;
        this.item = item;
        this.slot = item.index;
        this.nonce = ViThuBagDetails.newNonce();
        this.requestedAt = System.nanoTime();
    }

    static boolean isBeast(Item item) {
        return item != null && ViThuBagDetails.isBeastItem(item.id);
    }

    /**
     * True only if the owner is still the current character and its bag slot still holds this same
     * Item object with an unchanged index, so a moved or replaced item invalidates the request.
     */
    private boolean current() {
        Item[] items = owner.arrItemBag;
        return owner == Char.gI() && items != null && slot >= 0
                && slot < items.length && items[slot] == item
                && item.index == slot;
    }

    /** Requests a quote for the exact current numeric inventory slot. */
    static void begin(Item item) {
        if (!isBeast(item)) return;
        Char owner = Char.gI();
        ViThuSalvage candidate = new ViThuSalvage(owner, item);
        if (!candidate.current()) return;
        // A new request within 250 ms of the pending one is dropped and the earlier request stays
        // pending.
        if (pending != null && System.nanoTime()
                - pending.requestedAt < 250_000_000L) return;
        pending = candidate;
        try {
            Message message = Message.create(MessageDispatcher.BEAST);
            message.writeByte(REQUEST);
            message.writeShort(candidate.slot);
            message.writeInt(candidate.nonce);
            message.send();
        } catch (IOException error) {
            // Clearing pending lets the next attempt bypass the throttle and makes any late reply
            // be ignored.
            pending = null;
            Utils.println(error);
        }
    }

    /**
     * Reads a fixed 65-byte layout: owner int, unsigned-short slot, nonce int, token long, 36
     * one-byte identity chars, three bytes for type, stars and level, then chakra and feathers
     * ints.
     */
    static Quote parse(DataInputStream in) throws IOException {
        int ownerId = in.readInt();
        int slot = in.readUnsignedShort();
        int nonce = in.readInt();
        long token = in.readLong();
        StringBuilder builder = new StringBuilder(36);
        for (int index = 0; index < 36; index++) {
            builder.append((char) in.readUnsignedByte());
        }
        int type = in.readUnsignedByte();
        int stars = in.readUnsignedByte();
        int level = in.readUnsignedByte();
        int chakra = in.readInt();
        int feathers = in.readInt();
        // Chakra must be (stars - 1) * 10000 plus level * 100, with nothing added at level 1. For
        // example, 3 stars at level 20 must give 22000. One-star beasts below level 50 and any
        // trailing bytes are rejected.
        if (slot >= 500 || nonce <= 0 || token == 0L || type >= ViThuBagDetails.TYPES
                || stars < 1 || stars > 10 || level < 1 || level > 100
                || !ViThuState.validIdentity(builder.toString())
                || stars == 1 && level < 50
                || chakra != (stars - 1) * 10_000
                    + (level == 1 ? 0 : level * 100)
                || feathers != FEATHERS[stars - 1]
                || in.available() != 0) {
            throw new IOException("Invalid salvage quote");
        }
        return new Quote(ownerId, slot, nonce, token, builder.toString(),
                type, stars, level, chakra, feathers);
    }

    /**
     * Invalid quotes throw from parse. Valid quotes that don't match the pending request by owner,
     * slot, nonce and type (compared with item.id - 476) are silently ignored.
     */
    static void read(Message message) throws IOException {
        Quote next = parse(message.reader.dis);
        ViThuSalvage candidate = pending;
        if (candidate == null || !candidate.current()
                || System.nanoTime() - candidate.requestedAt
                    >= 60_000_000_000L
                || !next.matches(candidate.owner.idEntity, candidate.slot,
                    candidate.nonce, candidate.item.id - ViThuBagDetails.FIRST_ITEM)) {
            return;
        }
        candidate.quote = next;
        // This object handles the confirm, where 2090 is the accept id checked in perform and 2091
        // is the other choice.
        DataCenter.gI().currentScreen.showConfirm(next.confirmation(), 2090, 2091,
                candidate);
    }

    /**
     * Refuses a slot outside 0..499 or a zero token before any bytes are written.
     */
    static Message confirmationMessage(int slot, long token)
            throws IOException {
        if (slot < 0 || slot >= 500 || token == 0L) {
            throw new IOException("Invalid salvage confirmation");
        }
        Message message = Message.create(MessageDispatcher.BEAST);
        message.writeByte(CONFIRM);
        message.writeShort(slot);
        message.writeLong(token);
        return message;
    }

    /**
     * Any control other than 2090 cancels the pending request. On accept, pending is cleared
     * before sending, so a second press cannot send twice.
     */
    @Override
    public void onAction(PriviRio_Action control, int x, int y) {
        if (control.id != 2090) {
            if (pending == this) pending = null;
            return;
        }
        if (pending != this || quote == null || !current()
                || System.nanoTime() - requestedAt >= 60_000_000_000L) {
            return;
        }
        pending = null;
        try {
            confirmationMessage(slot, quote.token).send();
        } catch (IOException error) {
            Utils.println(error);
        }
    }

    @Override
    public void paint(Graphics graphics) {
    }

    @Override
    public void update() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public Vector getActions() {
        return new Vector();
    }

    static final class Quote {
        final int ownerId;
        final int slot;
        final int nonce;
        final int type;
        final int stars;
        final int level;
        final int chakra;
        final int feathers;
        final long token;
        final String id;

        Quote(int ownerId, int slot, int nonce, long token, String id,
                int type, int stars, int level, int chakra, int feathers) {
            this.ownerId = ownerId;
            this.slot = slot;
            this.nonce = nonce;
            this.token = token;
            this.id = id;
            this.type = type;
            this.stars = stars;
            this.level = level;
            this.chakra = chakra;
            this.feathers = feathers;
        }

        /**
         * `type` is below 9 because parse guarantees it, which keeps the names index in range.
         */
        String confirmation() {
            String[] names = {"Nhất Vĩ", "Nhị Vĩ", "Tam Vĩ",
                "Tứ Vĩ", "Ngũ Vĩ", "Lục Vĩ", "Thất Vĩ",
                "Bát Vĩ", "Cửu Vĩ"};
            return "Phân giải " + names[type] + " " + stars
                    + " sao, cấp " + level
                    + "?\nNhận " + chakra
                    + " Chakra Vĩ thú (khóa), " + feathers
                    + " Lông Vĩ thú (khóa).\n"
                    + "Giữ nguyên Vĩ thú, về 1 sao cấp 1, EXP 0. Kỹ năng cấp 1; giữ 2 dòng gốc.";
        }

        boolean matches(int owner, int slot, int nonce, int type) {
            return ownerId == owner && this.slot == slot
                    && this.nonce == nonce && this.type == type;
        }
    }
}
