/*
 * Static geometry for the column of offer shortcuts to the left of a popup and for a HUD icon
 * grid, with every position clamped to the screen; slot repeats the stacking that top measures, so
 * hit tests match what is drawn.
 */
package valvonix;

final class CoinOfferDock {
   static final int LIMIT = 4;
   /**
    * SIZE rounds 17.6 to 18, ACTIVE_SIZE rounds 19.8 to 20, and DROP is ceil(11.88) = 12, so LEFT
    * is 26.
    */
   static final int SIZE = Math.round(16.0f * 1.100000023841858f);
   static final int ACTIVE_SIZE = Math.round((float)SIZE * 1.100000023841858f);
   static final int GAP = 4;
   static final int PANEL_GAP = 6;
   static final int DROP = (int)Math.ceil(36.0f * 0.3300000131130219f);
   static final int LEFT = ACTIVE_SIZE + PANEL_GAP;
   static final int RESERVE = 36;
   static final int HUD_LIMIT = 10;
   static final int HUD_SIZE = 32;
   static final int HUD_STEP = 36;

   /**
    * Keeps LEFT plus 2 pixels clear on the left for the dock and 8 on the right.
    */
   static int x(int requested, int screen, int width) {
      return Math.max(LEFT + 2, Math.min(requested, screen - width - 8));
   }

   static int y(int requested, int screen, int height) {
      return Math.max(8, Math.min(requested, screen - height - 4));
   }

   static int size(String key, String activeKey) {
      return key.equals(activeKey) ? ACTIVE_SIZE : SIZE;
   }

   static int left(int offerX, int size) {
      return offerX - PANEL_GAP - size;
   }

   /**
    * Stack height is the icon sizes plus the gaps between them; three icons, one active, give 20 +
    * 18 + 18 + 2 * 4 = 64.
    */
   static int top(int offerY, int screen, String[] keys, int count, String activeKey) {
      int height = 0;
      for (int index = 0; index < count; index++) {
         height += size(keys[index], activeKey) + (index == 0 ? 0 : GAP);
      }
      return Math.max(2, Math.min(offerY + DROP, screen - height - 2));
   }

   static int slot(int x, int y, int offerX, int top, String[] keys, int count, String activeKey) {
      for (int index = 0; index < count; index++) {
         int size = size(keys[index], activeKey);
         int left = left(offerX, size);
         if (x >= left && x < left + size && y >= top && y < top + size) {
            return index;
         }
         top += size + GAP;
      }
      return -1;
   }

   static int hudRows(int topY, int screen) {
      // Counts the rows that fit above the bottom 100 pixels; screen 480 and topY 40 give (340 +
      // 4) / 36 = 9, and icons fill each column top to bottom.
      return Math.max(1, (screen - 100 - topY + HUD_STEP - HUD_SIZE) / HUD_STEP);
   }

   static int hudX(int rightX, int index, int rows) {
      return rightX - index / rows * HUD_STEP;
   }

   static int hudY(int topY, int index, int rows) {
      return topY + index % rows * HUD_STEP;
   }

   static String label(String key) {
      if (key.startsWith("level_")) {
         return key.substring(6, 7) + "x";
      }
      if ("after_first_topup".equals(key)) {
         return "TT";
      }
      return "+" + key.substring(13);
   }

   private CoinOfferDock() {}
}
