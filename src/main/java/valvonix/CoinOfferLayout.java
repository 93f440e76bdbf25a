/*
 * Sizes a popup to at most 360 by 268 inside an 8-pixel screen margin and lays rewards out in
 * centred 34-pixel cells, up to four columns and two rows per page; fit shortens text to a width
 * with an ellipsis.
 */
package valvonix;

public final class CoinOfferLayout {
   public final int width;
   public final int height;
   public final int columns;
   public final int rows;
   public final int capacity;
   public final int pages;

   public CoinOfferLayout(int screenWidth, int screenHeight, int itemCount) {
      this.width = Math.min(360, Math.max(0, screenWidth - 16));
      this.height = Math.min(268, Math.max(0, screenHeight - 16));
      // A 400 by 300 screen gives width 360 and height 268, so 4 columns, 2 rows and capacity 8;
      // 10 items need 2 pages.
      this.columns = Math.max(1, Math.min(4, (this.width - 24) / 34));
      this.rows = Math.max(1, Math.min(2, (this.height - 176) / 34));
      this.capacity = this.columns * this.rows;
      this.pages = (itemCount + this.capacity - 1) / this.capacity;
   }

   public boolean fits() {
      return this.width >= 242 && this.height >= 210;
   }

   public int count(int itemCount, int pageNumber) {
      return Math.min(this.capacity, Math.max(0, itemCount - pageNumber * this.capacity));
   }

   public int x(int index, int count) {
      // The last row is centred on its own length: with count 6 and width 360, index 4 sits in a
      // 2-wide row starting at (360 - 64) / 2 = 148.
      int columns = Math.min(this.columns, count - index / this.columns * this.columns);
      return (this.width - (columns * 34 - 4)) / 2 + index % this.columns * 34;
   }

   public int y(int index) {
      return 82 + index / this.columns * 34;
   }

   public int buttonX(int index) {
      return this.width / 2 - 112 + index * 77;
   }

   public static String fit(String value, int maxWidth, CoinOfferLayout.Measure measure) {
      if (measure.width(value) <= maxWidth) {
         return value;
      }
      String suffix = "...";
      int end = value.length();
      // Shorten without splitting a surrogate pair.
      while (end > 0 && measure.width(value.substring(0, end) + suffix) > maxWidth) {
         end--;
         if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
         }
      }
      // Nothing fits beside the ellipsis, so it is shown alone or, if even that is too wide,
      // nothing is shown.
      if (end == 0) {
         return measure.width(suffix) <= maxWidth ? suffix : "";
      }
      return value.substring(0, end) + suffix;
   }

   public interface Measure {
      int width(String text);
   }
}
