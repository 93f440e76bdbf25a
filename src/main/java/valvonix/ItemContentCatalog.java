/*
 * Holds an item catalog of upgrade rates, option growth values and option activation levels loaded
 * from a binary stream, and answers queries on it. read validates the whole stream into local
 * tables and only after every check passes replaces the DataCenter upgrade and stone arrays and
 * the static tables, so an IOException leaves the earlier catalog untouched. An empty stream
 * clears the catalog, after which queries return their "no data" results. revision holds the
 * stream's catalog revision, or zero when cleared.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ItemContentCatalog {
   /**
    * Null means no catalog is loaded, which growth reports as null rather than an empty array.
    */
   private static Map<Integer, int[]> growth;
   /**
    * Indexed [kind][level] with kind 0 weapon, 1 armor, 2 accessory; values are in
    * ten-thousandths, so 2500 means 0.25.
    */
   private static int[][] rates;
   private static Map<Integer, Integer> activation = Collections.emptyMap();
   public static long revision;

   public static boolean active(int optionId, int level) {
      Integer required;
      // Options without a rule are never active; with a required level of 5, level 5 is active and
      // level 4 is not.
      return (required = activation.get(optionId)) != null && level >= required;
   }

   public static boolean canUpgrade(Item item) {
      if (rates != null && item.level >= 0) {
         // Accessory is checked before armor, so an item matching both counts as an accessory.
         int kind = item.isAccessory() ? 2 : (item.isArmor() ? 1 : 0);
         int nextLevel = item.level + 1;
         // Level 24 checks rate index 25 and can upgrade if positive; level 25 gives 26, which is
         // past the 26-entry row, so false.
         return nextLevel < rates[kind].length && rates[kind][nextLevel] > 0;
      } else {
         return false;
      }
   }

   private ItemContentCatalog() {
   }

   public static int[] growth(int optionId) {
      if (growth == null) {
         return null;
      } else {
         int[] values;
         // A loaded catalog without this option gives an empty array; a clone is returned so
         // callers cannot change the stored values.
         return (values = growth.get(optionId)) == null ? new int[0] : values.clone();
      }
   }

   public static double rate(Item item, int level) {
      if (rates != null && level >= 1) {
         int kind = item.isAccessory() ? 2 : (item.isArmor() ? 1 : 0);
         // Level 0 and levels beyond 25 yield 0.0.
         return level < rates[kind].length ? (double)rates[kind][level] / 1.0E4D : 0.0D;
      } else {
         return 0.0D;
      }
   }

   public static void read(DataCenter center, DataInputStream stream) throws IOException {
      if (stream.available() == 0) {
         growth = null;
         rates = null;
         activation = Collections.emptyMap();
         revision = 0L;
      } else if (stream.readInt() == 1230258993 && stream.readUnsignedByte() == 2) {
         long catalogRevision = stream.readLong();
         int upgradeCount = stream.readUnsignedShort();
         // Exactly 75 entries are needed, and since each (kind, level) pair may appear only once,
         // every cell for levels 1..25 gets filled.
         if (upgradeCount == 75) {
            // Rows: 0 weapon, 1 armor, 2 accessory; columns: upgrade level 1..25.
            int[][] lockTiers = new int[3][26];
            int[][] upgradeRates = new int[3][26];
            long[][] upgradePoints = new long[3][26];
            boolean[][] seen = new boolean[3][26];

            for(int i = 0; i < upgradeCount; ++i) {
               int kind = stream.readUnsignedByte();
               int level = stream.readUnsignedByte();
               int lockTier = stream.readInt();
               long points = stream.readLong();
               int rate = stream.readInt();
               if (kind > 2 || level < 1 || level > 25 || seen[kind][level] || lockTier < 0 || points <= 0L || rate < 0 || rate > 1000000) {
                  throw new IOException("Invalid upgrade");
               }

               seen[kind][level] = true;
               lockTiers[kind][level] = lockTier;
               upgradePoints[kind][level] = points;
               upgradeRates[kind][level] = rate;
            }

            // Starts from the current stone points, so stones missing from the stream keep their
            // values.
            long[] stonePoints = center.pointGhepDa.clone();
            int stoneCount;
            if ((stoneCount = stream.readUnsignedShort()) > 32767) {
               throw new IOException("Too many stones");
            } else {
               Set<Integer> seenStones = new HashSet<>();

               for(int i = 0; i < stoneCount; ++i) {
                  int stoneId = stream.readUnsignedShort();
                  long points = stream.readLong();
                  // Ids up to 11 map directly; ids from 1005 continue at index 12.
                  int index = stoneId <= 11 ? stoneId : stoneId - 1005 + 12;
                  if (index < 0 || index >= stonePoints.length || points <= 0L || !seenStones.add(stoneId)) {
                     throw new IOException("Invalid stone");
                  }

                  stonePoints[index] = points;
               }

               Map<Integer, int[]> growthMap = new HashMap<>();
               int optionCount;
               if ((optionCount = stream.readUnsignedShort()) > center.ItemOptionTemplate.length) {
                  throw new IOException("Too many options");
               } else {
                  for(int i = 0; i < optionCount; ++i) {
                     int optionId = stream.readUnsignedShort();
                     int valueCount = stream.readUnsignedShort();
                     // Each option may appear only once, with at most 256 values.
                     if (optionId >= center.ItemOptionTemplate.length || valueCount > 256 || growthMap.containsKey(optionId)) {
                        throw new IOException("Invalid growth");
                     }

                     int[] values = new int[valueCount];

                     for(int j = 0; j < valueCount; ++j) {
                        values[j] = stream.readInt();
                     }

                     growthMap.put(optionId, values);
                  }

                  Map<Integer, Integer> activationMap = new HashMap<>();
                  int ruleCount;
                  if ((ruleCount = stream.readUnsignedShort()) > center.ItemOptionTemplate.length) {
                     throw new IOException("Too many activation rules");
                  } else {
                     for(int i = 0; i < ruleCount; ++i) {
                        int optionId = stream.readUnsignedShort();
                        int requiredLevel = stream.readUnsignedByte();
                        // Map.put returning a previous value is how duplicate rules are detected.
                        if (optionId >= center.ItemOptionTemplate.length || requiredLevel > 127 || activationMap.put(optionId, requiredLevel) != null) {
                           throw new IOException("Invalid activation rule");
                        }
                     }

                     // Any bytes left after the last section make the whole catalog invalid.
                     if (stream.available() != 0) {
                        throw new IOException("Trailing item catalog");
                     } else {
                        // Commit step: reached only after every section has passed validation.
                        center.bacKhoaUpgradeVuKhi = lockTiers[0];
                        center.bacKhoaUpgradeTrangBi = lockTiers[1];
                        center.bacKhoaUpgradePhuKien = lockTiers[2];
                        center.pointUpgradeVuKhi = upgradePoints[0];
                        center.pointUpgradeTrangBi = upgradePoints[1];
                        center.pointUpgradePhuKien = upgradePoints[2];
                        center.pointGhepDa = stonePoints;
                        growth = growthMap;
                        rates = upgradeRates;
                        activation = Collections.unmodifiableMap(activationMap);
                        revision = catalogRevision;
                     }
                  }
               }
            }
         } else {
            throw new IOException("Incomplete upgrade catalog");
         }
      } else {
         throw new IOException("Invalid item catalog");
      }
   }
}
