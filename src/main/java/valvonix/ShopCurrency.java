/*
 * Holds a shop's alternate currency and per-item price offers decoded from a server stream, and
 * answers name, price and balance queries for shop items. read clears all state, then sets the
 * default currency (itemId, iconId, name) and, for version 2, an offer table keyed by Item.idBuy.
 * activate copies an item's offer into those static defaults, so a later balance() with no
 * argument counts that offer's currency. name, price and balance(Item) fall back to the defaults
 * or the item's bacBuy when an item has no offer. All state is static and shared.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ShopCurrency {
    /** Required item template ID. Negative disables it. */
    public static int itemId = -1;
    /** Displayed item icon ID. */
    public static int iconId = -1;
    public static String name = "";

    private ShopCurrency() {
    }

    /**
     * Keyed by Item.idBuy; a later duplicate key in the stream replaces the earlier offer.
     */
    private static final Map<Integer, Offer> offers = new HashMap<Integer, Offer>();

    private static final class Offer {
        final String kind;
        final String title;
        final int currency;
        final int price;

        Offer(String kind, int currency, String title, int price) {
            this.kind = kind;
            this.currency = currency;
            this.title = title;
            this.price = price;
        }
    }

    /**
     * A leading length of 0 means a readUTF string follows; otherwise each of the next length
     * bytes is used as an index into mFont.charTable.
     */
    private static String readText(DataInputStream stream) throws IOException {
        int length = stream.readUnsignedByte();
        if (length == 0)
            return stream.readUTF();
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; ++i)
            text.append(mFont.charTable.charAt(stream.readUnsignedByte()));
        return text.toString();
    }

    public static void activate(Item item) {
        Offer offer = offers.get(item.idBuy);
        if (offer == null)
            return;
        name = offer.title;
        itemId = offer.currency;
        // An icon is looked up only for offers of kind item with a non-negative currency; any
        // other offer sets iconId to -1.
        iconId = "item".equals(offer.kind) && offer.currency >= 0 ? DataCenter.gI().ItemTemplate[offer.currency].idIcon : -1;
    }

    public static String name(Item item) {
        Offer offer = offers.get(item.idBuy);
        return offer == null ? name : offer.title;
    }

    public static int price(Item item) {
        Offer offer = offers.get(item.idBuy);
        return offer == null ? item.bacBuy : offer.price;
    }

    public static long balance(Item item) {
        Offer offer = offers.get(item.idBuy);
        if (offer == null)
            return balance();
        // The four named kinds read fields of Char.gI() directly; any other kind treats currency
        // as an item id and sums matching bag items.
        if ("bac".equals(offer.kind))
            return Char.gI().bac;
        if ("bac_khoa".equals(offer.kind))
            return Char.gI().bacKhoa;
        if ("vang".equals(offer.kind))
            return Char.gI().vang;
        if ("vang_khoa".equals(offer.kind))
            return Char.gI().vangKhoa;
        long amount = 0;
        Item[] items = Char.gI().arrItemBag;
        if (items != null) {
            for (Item candidate : items) {
                if (candidate != null && candidate.id == offer.currency)
                    amount += candidate.getAmount();
            }
        }
        return amount;
    }

    public static void read(DataInputStream stream) throws IOException {
        // Everything is cleared first, so an empty stream leaves the currency disabled and no
        // offers.
        itemId = -1;
        iconId = -1;
        name = "";
        offers.clear();
        if (stream.available() == 0)
            return;
        int version = stream.readUnsignedByte();
        if (version != 1 && version != 2)
            throw new IOException("Unknown shop currency version");
        offers.clear();
        int id = stream.readShort();
        int icon = stream.readShort();
        int length = stream.readUnsignedByte();
        String title;
        if (length == 0) {
            title = stream.readUTF();
        } else {
            StringBuilder text = new StringBuilder(length);
            for (int index = 0; index < length; ++index)
                text.append(mFont.charTable.charAt(stream.readUnsignedByte()));
            title = text.toString();
        }
        // Checked before anything is assigned, so an invalid header leaves the cleared defaults in
        // place.
        if (id < 0 || icon < 0 || title.length() == 0)
            throw new IOException("Invalid shop currency");
        itemId = id;
        iconId = icon;
        name = title;
        // The icon is also written into the matching item template, but only when the table
        // exists, the id is in range and the entry is non-null.
        if (DataCenter.gI().ItemTemplate != null && id < DataCenter.gI().ItemTemplate.length
                && DataCenter.gI().ItemTemplate[id] != null)
            DataCenter.gI().ItemTemplate[id].idIcon = (short) icon;
        // Version 1 carries only the default currency and no offer table.
        if (version == 2) {
            int count = stream.readUnsignedShort();
            for (int index = 0; index < count; ++index) {
                int idBuy = stream.readShort();
                String kind = readText(stream);
                int currency = stream.readShort();
                offers.put(idBuy,
                        new Offer(kind, currency, readText(stream), stream.readInt()));
            }
        }
    }

    /**
     * Sums getAmount over bag items whose id equals itemId; it returns 0 when the currency is
     * disabled or the bag is null.
     */
    public static long balance() {
        long amount = 0;
        Item[] items = Char.gI().arrItemBag;
        if (items != null && itemId >= 0) {
            for (Item candidate : items) {
                if (candidate != null && candidate.id == itemId)
                    amount += candidate.getAmount();
            }
        }
        return amount;
    }
}
