/*
 * The static description of a mob kind: its name, type (9, 10 and 11 are not training targets),
 * data index, category (3 marks large mobs for the target marker) and its body size.
 */
package valvonix;

public class MobTemplate {
    public int id;
    public String name = "";
    public int type;
    public int indexData;
    public int category;
    public int width;
    public int height;
    /** The icon sets of the mob's look, fetched ahead of drawing; null when it has none. */
    public MobIconSet[] iconSets;
}
