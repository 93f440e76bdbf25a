/*
 * Maps talisman item ids to a tier from 0 to 4 and derives a display level from 1 to 25 out of the
 * first two comma-separated option fields.
 */
package valvonix;

public final class TalismanVisualProgression {
  private TalismanVisualProgression() {}

  public static int tier(int item) {
    switch(item) {
      case 134: return 0; case 602: return 1; case 811: return 2;
      case 870: return 3; case 1034: return 4; default: return -1;
    }
  }

  public static int level(int item,String options) {
    int tier=tier(item);
    if(tier<0) return -1;
    int level=0;
    try {
      String[] fields=options.split(";",3);
      if(fields.length>=2) {
        int percent=100;
        for(int i=0;i<2;i++) {
          String[] part=fields[i].split(",");
          if(part.length<3) return tier*5+1;
          int current=Integer.parseInt(part[1]);
          int max=Integer.parseInt(part[2]);
          if(max<=0) return tier*5+1;
          // Keeps the lower of the two current/max percentages, clamped to 0..100. A malformed
          // number or a null options string is caught below and leaves level 0.
          percent=Math.min(percent,(int)Math.min(100L,Math.max(0L,(long)current*100L/max)));
        }
        // Example: tier 2 at 45 percent gives level 2, so the result is 2*5+2+1 = 13.
        level=percent>=100?4:Math.min(3,percent/20);
      }
    } catch(RuntimeException ignored) {}
    return tier*5+level+1;
  }
}
