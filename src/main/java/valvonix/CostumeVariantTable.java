/*
 * For one costume source (an item's idChar or idMob), the variant to wear per gender row and
 * class column; the rig shows the skin "variant_G<variant>".
 */
package valvonix;

public class CostumeVariantTable {
    public short[][] ids;

    /** The variant for a character of the source; -1 when the source has none. */
    public static short variantFor(short source, byte gender, int idClass, int idChar, int a, int b) {
        CostumeVariantTable[] tables = DataCenter.gI().costumeVariantTables;
        if (source < 0 || source >= tables.length || tables[source] == null || tables[source].ids == null
                || tables[source].ids.length == 0) {
            return -1;
        }
        short[] row = tables[source].ids[Math.max(0, Math.min(gender, tables[source].ids.length - 1))];
        return row.length == 0 ? -1 : row[Math.max(0, Math.min(idClass, row.length - 1))];
    }
}
