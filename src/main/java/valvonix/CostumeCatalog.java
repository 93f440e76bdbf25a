/*
 * Reads binary costume records from the stream, checks each one and builds enlarged copies of the
 * data center's three costume tables. The copies are assigned only after every record and the item
 * content section that follows have been read. An IOException therefore leaves the costume tables
 * as they were. Non-zero frame image ids are registered last.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the server's costume catalog and merges it into the data center's costume tables.
 */
public final class CostumeCatalog {
    private CostumeCatalog() {
    }

    public static void read(DataCenter dataCenter, DataInputStream catalog) throws IOException {
        // An empty stream changes nothing and does not read the item content section either.
        if (catalog.available() == 0) return;
        if (catalog.readInt() != MessageDispatcher.CST1 || catalog.readUnsignedByte() != 1)
            throw new IOException("Unsupported costume catalog");
        int count = catalog.readUnsignedShort();
        // At most 256 records are accepted.
        if (count > 256) throw new IOException("Costume catalog too large");
        CostumeEntry[] entries = Arrays.copyOf(dataCenter.costumeEntries, dataCenter.costumeEntries.length);
        CostumeIdTable[] ids = Arrays.copyOf(dataCenter.costumeIdTables, dataCenter.costumeIdTables.length);
        CostumeVariantTable[] variants = Arrays.copyOf(dataCenter.costumeVariantTables,
                dataCenter.costumeVariantTables.length);
        // Flags reject a character id or costume id that appears twice in one catalog. Character
        // ids must lie in [169, 32767) and costume ids in [920, 32767), type must be at most 4,
        // and each record needs exactly 33 frames.
        boolean[] characterIds = new boolean[32767];
        boolean[] costumeIds = new boolean[32767];
        ArrayList<Short> serverImages = new ArrayList<>();
        for (int record = 0; record < count; record++) {
            int characterId = catalog.readUnsignedShort();
            int costumeId = catalog.readUnsignedShort();
            int type = catalog.readUnsignedByte();
            int frameCount = catalog.readUnsignedByte();
            if (characterId < 169 || characterId >= 32767 || costumeId < 920 ||
                    costumeId >= 32767 || characterIds[characterId] || costumeIds[costumeId] ||
                    type > 4 || frameCount != 33)
                throw new IOException("Invalid costume mapping");
            costumeIds[costumeId] = true;
            characterIds[characterId] = true;
            /**
             * Arrays only grow. For example, costumeId 1000 with a length of 950 grows the arrays
             * to 1001.
             */
            entries = Arrays.copyOf(entries, Math.max(entries.length, costumeId + 1));
            ids = Arrays.copyOf(ids, Math.max(ids.length, costumeId + 1));
            variants = Arrays.copyOf(variants, Math.max(variants.length, characterId + 1));
            CostumeEntry entry = new CostumeEntry();
            entry.id = costumeId;
            entry.type = type;
            entry.frames = new CostumeFrame[frameCount];
            for (int frame = 0; frame < frameCount; frame++) {
                short image = catalog.readShort();
                if (image < 0) throw new IOException("Invalid costume image");
                CostumeFrame source = new CostumeFrame(image);
                source.x = catalog.readByte();
                source.y = catalog.readByte();
                source.w = catalog.readByte();
                source.h = catalog.readByte();
                // Image 0 marks an empty frame, which must carry all-zero coordinates. Negative
                // images are rejected above.
                if (image == 0 && (source.x != 0 || source.y != 0 || source.w != 0 || source.h != 0))
                    throw new IOException("Coordinates on empty frame");
                entry.frames[frame] = source;
                if (image != 0) serverImages.add(image);
            }
            entries[costumeId] = entry;
            ids[costumeId] = new CostumeIdTable();
            /**
             * The id table maps the costume to itself, and the character's variant table gives the
             * same costume in all three rows.
             */
            ids[costumeId].ids = new short[] { (short) costumeId };
            variants[characterId] = new CostumeVariantTable();
            variants[characterId].ids = new short[][] {{(short) costumeId}, {(short) costumeId},
                    {(short) costumeId}};
        }
        // The item content section is read before the tables are committed, so a failure there
        // also keeps the old tables.
        ItemContentCatalog.read(dataCenter, catalog);
        dataCenter.costumeEntries = entries;
        dataCenter.costumeIdTables = ids;
        dataCenter.costumeVariantTables = variants;
        // Registers the catalog's non-zero image ids, skipping ones already known.
        for (Short serverImage : serverImages)
            if (!DataCenter.costumeImageIds.contains(serverImage))
                DataCenter.costumeImageIds.addElement(serverImage);
        System.out.println("[Costumes] Applied server catalog: " + count);
    }
}
