/*
 * One part of a timed entry (SoundEntry): the effect shown for it and where, relative to the
 * entry's owner.
 */
package valvonix;

public class EntryPart {
    public final int effectId;
    public final short dx;
    public final short dy;
    /** The effect showing in the scene while the entry lasts. */
    public PriviRio_SpellEffect shown;

    public EntryPart(int effectId, short dx, short dy) {
        this.effectId = effectId;
        this.dx = dx;
        this.dy = dy;
    }
}
