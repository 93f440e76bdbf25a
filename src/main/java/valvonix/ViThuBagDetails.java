/*
 * Decodes and checks the beast data the server sends for bag items, then turns it into display
 * lines. read parses the general form. readIndividual first takes off the slot, nonce and instance
 * id, then rebuilds the general layout and hands it to read. request sends the query with a nonce
 * from newNonce, and matches lets a caller check that a reply belongs to that query.
 */
package valvonix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Beast details of a bag item as sent by the server. */
final class ViThuBagDetails {
    /**
     * Item ids 476 up to 484 (FIRST_ITEM plus TYPES) are beast items.
     */
    static final int FIRST_ITEM = 476;
    static final int TYPES = 9, RESPONSE = 7, REQUEST = 103;
    static final int INDIVIDUAL_RESPONSE = 8;
    static final int MAX_STARS = 10;

    final int ownerId, type;
    /**
     * Objects from read keep slot -1 and nonce 0, so matches never accepts them.
     */
    private int slot = -1, nonce;
    private String instanceId = "";
    /**
     * Shared across threads, so it is only touched inside the synchronized newNonce.
     */
    private static int nextNonce;
    private final boolean awakened;
    private final int level, stars, exp, expNext, hpMp, chakra;
    private final int[] ids, values;

    private ViThuBagDetails(int ownerId, int type, boolean awakened, int level,
                            int stars, int exp, int expNext, int hpMp, int chakra,
                            int[] ids, int[] values) {
        this.ownerId = ownerId; this.type = type; this.awakened = awakened;
        this.level = level; this.stars = stars; this.exp = exp;
        this.expNext = expNext; this.hpMp = hpMp; this.chakra = chakra;
        this.ids = ids; this.values = values;
    }

    static ViThuBagDetails read(DataInputStream in) throws IOException {
        // Layout: int owner, unsigned-byte type and an awakened flag. An awakened beast adds level
        // and stars bytes, four ints and two pairs of unsigned-short option id and int value.
        // Beasts that are not awakened keep zeros.
        int owner = in.readInt(), kind = in.readUnsignedByte();
        boolean awakened = in.readBoolean();
        if (kind >= TYPES) throw new IOException("Invalid bag beast type");
        int level = 0, stars = 0, exp = 0, expNext = 0, hpMp = 0, chakra = 0;
        int[] ids = new int[2], values = new int[2];
        if (awakened) {
            level = in.readUnsignedByte(); stars = in.readUnsignedByte();
            exp = in.readInt(); expNext = in.readInt();
            hpMp = in.readInt(); chakra = in.readInt();
            // Level must be 1 to 100 and stars 1 to MAX_STARS, and no amount may be negative.
            if (level < 1 || level > 100 || stars < 1 || stars > MAX_STARS
                    || exp < 0 || expNext < 0 || hpMp < 0 || chakra < 0)
                throw new IOException("Invalid bag beast stats");
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readUnsignedShort(); values[i] = in.readInt();
                if (values[i] < 0) throw new IOException("Invalid bag beast option");
            }
        }
        // Leftover bytes mean the layout did not match, so the whole record is rejected.
        if (in.available() != 0) throw new IOException("Trailing bag beast data");
        return new ViThuBagDetails(owner, kind, awakened, level, stars, exp, expNext,
                hpMp, chakra, ids, values);
    }

    /**
     * Reads a per-slot beast response: bag slot, request nonce and an optional
     * instance UUID, followed by the same beast data that read() decodes.
     */
    static ViThuBagDetails readIndividual(DataInputStream in) throws IOException {
        int ownerId = in.readInt(), type = in.readUnsignedByte();
        int slot = in.readUnsignedShort(), nonce = in.readInt();
        int idLength = in.readUnsignedByte();
        // The UUID is either absent or 36 characters long; awakened beasts must carry one.
        if (idLength != 0 && idLength != 36)
            throw new IOException("Invalid beast UUID length");
        StringBuilder sb = new StringBuilder(idLength);
        // Each byte becomes one char, so only single-byte characters can pass validId.
        for (int i = 0; i < idLength; i++) sb.append((char) in.readUnsignedByte());
        String instanceId = sb.toString();
        // Slot must be below 500 and the nonce positive, which also rules out an object that never
        // matches.
        if (slot >= 500 || nonce <= 0 || !(instanceId.isEmpty() || validId(instanceId)))
            throw new IOException("Invalid individual beast identity");

        // Put owner and type back in front of the remaining bytes and decode them with read().
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writing the type as one byte gives the same value back through readUnsignedByte, so read
        // sees its usual layout.
        out.writeInt(ownerId); out.writeByte(type);
        byte[] rest = new byte[in.available()];
        in.readFully(rest); out.write(rest);
        ViThuBagDetails d = read(new DataInputStream(
                new ByteArrayInputStream(bytes.toByteArray())));
        // This check comes after read because only read knows whether the beast is awakened.
        if (d.awakened && instanceId.isEmpty())
            throw new IOException("Missing awakened beast identity");
        d.slot = slot;
        d.nonce = nonce;
        d.instanceId = instanceId;
        return d;
    }

    private static boolean validId(String id) {
        // Hyphens are required at 8, 13, 18 and 23 and lowercase hex everywhere else, so uppercase
        // ids are rejected.
        if (id.length() != 36) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false;
            } else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    boolean matches(int owner, int kind, int bagSlot, int request) {
        // A nonce of zero never matches, even when the object's nonce is also zero.
        return ownerId == owner && type == kind && slot == bagSlot
                && nonce == request && request > 0;
    }

    static synchronized int newNonce() {
        // Wraps from MAX_VALUE back to 1, skipping 0 and negatives; the first call returns 1.
        nextNonce = nextNonce == Integer.MAX_VALUE ? 1 : nextNonce + 1;
        return nextNonce;
    }

    static boolean isBeastItem(int id) { return id >= FIRST_ITEM && id < FIRST_ITEM + TYPES; }
    /**
     * Beasts that are not awakened show no stars, whatever was parsed.
     */
    int displayStars() { return awakened ? stars : 0; }

    String[] lines() {
        if (!awakened) return new String[]{"Vĩ thú chưa thức tỉnh"};
        // One hpMp value feeds both the HP and MP lines.
        return new String[]{"Vĩ thú cấp " + level, "Chakra: " + exp + " / " + expNext,
                "HP +" + hpMp, "MP +" + hpMp, "Chakra +" + chakra,
                ViThuPanel.optionName(ids[0]) + " +" + values[0],
                ViThuPanel.optionName(ids[1]) + " +" + values[1]};
    }

    static void request(int type, int slot, int nonce) {
        try {
            Message m = Message.create(MessageDispatcher.BEAST);
            m.writeByte(REQUEST); m.writeByte(type);
            m.writeShort(slot); m.writeInt(nonce); m.send();
        } catch (IOException e) { Utils.println(e); }
    }
}
