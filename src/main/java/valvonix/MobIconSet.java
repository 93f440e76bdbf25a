/*
 * One set of images a mob's look is drawn from (one per pose), by icon id.
 */
package valvonix;

public class MobIconSet {
    public IconRef[] icons;

    public MobIconSet(IconRef[] icons) {
        this.icons = icons;
    }
}
