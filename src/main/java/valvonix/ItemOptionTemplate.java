/*
 * Holds one item option template and derives its per-level values, preferring catalog growth data
 * and otherwise parsing the semicolon-separated strOption.
 */
package valvonix;

import java.util.Arrays;

public class ItemOptionTemplate {
   public short id;
   public String name;
   public byte type;
   public byte level;
   public String strOption;

   public ItemOptionTemplate(int id) {
      this.id = (short)id;
   }

   public int[] levelValues() {
      int[] values;
      // A loaded catalog wins even when it returns an empty array.
      if ((values = ItemContentCatalog.growth(this.id)) != null) {
         return values;
      } else if (this.strOption.length() == 0) {
         return new int[0];
      } else {
         String[] parts;
         int count = (parts = this.strOption.split(";")).length;
         // At most 59 values are kept, 18 for ids 207 and 208, and all of them for type 8.
         int limit = 59;
         if (this.id == 207 || this.id == 208) {
            limit = 18;
         }

         if (this.type == 8) {
            limit = count;
         }

         if (count > limit) {
            count = limit;
         }

         int[] result = new int[count];

         for(int i = 0; i < result.length; ++i) {
            result[i] = Integer.parseInt(parts[i]);
         }

         if (this.type != 8 && result.length > 0) {
            // Uses the level-20 value, or the last one when fewer exist, and fills levels 21..25
            // even in longer arrays; base 100 gives 110, 121, 133, 146, 161.
            int base = result[Math.min(20, result.length) - 1];
            result = Arrays.copyOf(result, Math.max(25, result.length));
            long value = (long)base;

            // Levels 21..25 each grow by 10%, clamped to the int range.
            for(int lvl = 21; lvl <= 25; ++lvl) {
               value = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round((double)value * 1.1D)));
               result[lvl - 1] = (int)value;
            }
         }

         return result;
      }
   }
}
