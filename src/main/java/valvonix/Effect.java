/*
 * A state effect on a character (a stun, a freeze, a buff) by id, until its end on the server
 * clock; ids 12, 36, 38 and 75 hold the character in place.
 */
package valvonix;

public class Effect {
    public final int id;
    public final long endTime;

    public Effect(int id, long endTime) {
        this.id = id;
        this.endTime = endTime;
    }
}
