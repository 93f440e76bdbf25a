/*
 * Holds the constants for the Thần Long Spine mount and decides when a character counts as riding
 * it, shifting its drawn position by the rider offset. A mount counts when its item id is ITEM_ID
 * or MountCatalog has an entry for the character. Riding also needs the fashion mount effect and a
 * status other than 4 or 5.
 */
package valvonix;

/** Local Thần Long mount. */
public final class ThanLongMount {

  public static final int ITEM_ID = 1072;

  public static final int ICON_ID = 31012;

  public static final String BASE =
      "resource/spine/mount/than_long/animal__g13_qiling_cong";

  public static final String ANIMATION = "stand";
  public static final String RUN_ANIMATION = "run";

  public static final float SCALE = 0.234f;

  // Default vertical rider offset when no catalog entry applies.
  public static final int RIDER_Y = -35;

  private ThanLongMount() {}

  public static boolean equipped(Char c) {
    Item mount = MountEquipment.equipped(c);
    return mount != null && (mount.id == ITEM_ID || MountCatalog.get(c) != null);
  }

  public static int renderX(Entity e) {
    // Offsets apply only to Char instances that are riding; any other entity is drawn at its own
    // cx, cy.
    return e.cx + (e instanceof Char && riding((Char) e) ? riderX((Char) e) : 0);
  }

  public static int renderY(Entity e) {
    return e.cy + (e instanceof Char && riding((Char) e) ? riderY((Char) e) : 0);
  }

  public static int riderY(Char c) {
    MountCatalog.Entry entry = MountCatalog.get(c);
    // A catalog entry supplies its own offset, rounded to whole pixels; otherwise the fixed
    // RIDER_Y is used.
    return entry == null ? RIDER_Y : Math.round(MountCatalog.riderY(c, entry));
  }

  public static int riderX(Char c) {
    MountCatalog.Entry entry = MountCatalog.get(c);
    return entry == null ? 0 : Math.round(MountCatalog.riderX(c, entry));
  }

  public static boolean riding(Char c) {
    return equipped(c)
        && c.hasFashionMountEffect()
        && c.status != 4
        && c.status != 5;
  }
}
