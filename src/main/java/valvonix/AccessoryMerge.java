/*
 * Decides which items can be merged into an accessory or split from one, checks a chosen set of
 * sources, builds a local preview of the merged result and sends the merge request. canSelect
 * checks each pick while a list is being built, and valid checks the finished list. preview and
 * send both depend on valid, and both put the main item first, followed by the other non-null
 * sources in list order. The selection array may contain null gaps, which every method skips.
 */
package valvonix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AccessoryMerge {
    /**
     * Upper bound on non-null sources, with the main item counted.
     */
    public static final int MAX_SOURCES = 26;

    private AccessoryMerge() {
        // Utility class.
    }

    public static boolean excludedId(int itemId) {
        return itemId == 237 || itemId == 570 || itemId == 703;
    }

    public static boolean supports(Item item) {
        if (item == null) {
            return false;
        }
        byte type = item.getItemTemplate().type;
        return type == Item.RING || type == Item.ACCESSORY || MountEquipment.contains(item.id);
    }

    /**
     * Only permanent items (expiry -1) with an amount of 0 or 1 that have never been merged (rank
     * 0) can be sources.
     */
    public static boolean mergeable(Item item) {
        return supports(item) && !excludedId(item.id) && item.expiry == -1
                && item.getAmount() >= 0 && item.getAmount() <= 1
                && item.accessoryRank == 0;
    }

    /**
     * Only items that are already merged and permanent qualify; the excluded ids are not checked
     * here.
     */
    public static boolean splittable(Item item) {
        return supports(item) && item.expiry == -1 && item.accessoryRank > 0;
    }

    public static String label(Item item) {
        return item == null ? "" : "Ghép +" + item.accessoryRank;
    }

    /**
     * Rejects an item that repeats an id or inventory slot already picked, or that mixes type 15
     * with items of other types. count < MAX_SOURCES leaves room for this pick, so with 25 items
     * already picked the 26th is still allowed.
     */
    public static boolean canSelect(Item item, Item[] selected) {
        if (!mergeable(item)) {
            return false;
        }
        int count = 0;
        for (Item part : selected) {
            if (part == null) {
                continue;
            }
            count++;
            if (part.id == item.id || part == item
                    || part.TYPE_TEMP == item.TYPE_TEMP && part.index == item.index
                    || (part.getItemTemplate().type == Item.RING) != (item.getItemTemplate().type == Item.RING)) {
                return false;
            }
        }
        return count < MAX_SOURCES;
    }

    /**
     * Unlike canSelect, this also requires every source to have TYPE_TEMP 0, the main item to be
     * among the sources, and at least two sources. All ids and slot indexes must be distinct.
     */
    public static boolean valid(Item main, Item[] selected) {
        if (!mergeable(main)) {
            return false;
        }
        int count = 0;
        boolean mainIncluded = false;
        Set<Integer> ids = new HashSet<>();
        Set<Integer> slots = new HashSet<>();
        boolean mainRing = main.getItemTemplate().type == Item.RING;
        for (Item item : selected) {
            if (item == null) {
                continue;
            }
            if (!mergeable(item)
                    || item.TYPE_TEMP != 0
                    || !ids.add(item.id)
                    || !slots.add(item.index)
                    || (item.getItemTemplate().type == Item.RING) != mainRing) {
                return false;
            }
            count++;
            mainIncluded |= item == main;
        }
        return mainIncluded && count >= 2 && count <= MAX_SOURCES;
    }

    /**
     * Folds the options of all sources into one string. Options with the same first value are
     * summed into the first one seen, in first-seen order; for example, two sources that each have
     * option [5, 10] give one option [5, 20]. Every source except the first non-null one also adds
     * "id,0,0" for the first option template whose trimmed name matches its item name, ignoring
     * case. These entries come after all summed options, and entries are separated by ';'.
     */
    public static String previewOptions(Item[] selected) {
        Map<Integer, ItemOption> mainOptions = new LinkedHashMap<>();
        ArrayList<String> inherited = new ArrayList<>();
        boolean first = true;
        for (Item source : selected) {
            if (source == null) {
                continue;
            }
            Item item = source.copy();
            ItemOption[] options = item.options();
            if (options != null) {
                for (ItemOption option : options) {
                    ItemOption existing = mainOptions.get(option.values[0]);
                    if (existing == null) {
                        mainOptions.put(option.values[0], option);
                    } else {
                        // Math.addExact throws ArithmeticException on int overflow instead of
                        // wrapping, which ends the preview with an exception.
                        existing.setValue(Math.addExact(existing.values[1], option.values[1]));
                    }
                }
            }
            if (!first) {
                for (ItemOptionTemplate template : DataCenter.gI().ItemOptionTemplate) {
                    if (template != null && template.name != null
                            && template.name.trim().equalsIgnoreCase(item.getItemTemplate().name.trim())) {
                        inherited.add(template.id + ",0,0");
                        break;
                    }
                }
            }
            first = false;
        }
        StringBuilder text = new StringBuilder();
        for (ItemOption option : mainOptions.values()) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(option.format());
        }
        for (String option : inherited) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(option);
        }
        return text.toString();
    }

    public static Item preview(Item main, Item[] selected) {
        if (main == null) {
            return null;
        }
        // For an invalid selection the unchanged copy is returned, so the caller still has an item
        // to show.
        Item result = main.copy();
        if (valid(main, selected)) {
            int rank = 0;
            for (Item item : selected) {
                if (item != null) {
                    rank++;
                }
            }
            // Rank is the number of sources minus the main item. For example, three sources give
            // accessoryRank, level and effectLevel of 2, which label shows as "Ghép +2".
            result.accessoryRank = rank - 1;
            result.level = (byte) (rank - 1);
            result.effectLevel = rank - 1;
            // Puts the main item first so previewOptions treats it as the first source, which gets
            // no inherited entry. Unused trailing slots stay null.
            Item[] ordered = new Item[selected.length];
            ordered[0] = main;
            int index = 1;
            for (Item item : selected) {
                if (item != null && item != main) {
                    ordered[index++] = item;
                }
            }
            result.strOptions = previewOptions(ordered);
        }
        return result;
    }

    /**
     * Throws before any message is built if valid fails, so nothing partial is sent.
     */
    public static void send(Item main, Item[] selected) throws IOException {
        if (!valid(main, selected)) {
            throw new IOException("Chọn các món chưa ghép, không trùng loại");
        }
        int count = 0;
        for (Item item : selected) {
            if (item != null) {
                count++;
            }
        }
        // Payload is the source count (main item included), then the main item's TYPE_TEMP byte
        // and index short, then the same pair for each other source.
        Message message = new Message((byte) -50);
        message.writeByte(count);
        message.writeByte(main.TYPE_TEMP);
        message.writeShort(main.index);
        for (Item item : selected) {
            if (item != null && item != main) {
                message.writeByte(item.TYPE_TEMP);
                message.writeShort(item.index);
            }
        }
        message.send();
    }
}
