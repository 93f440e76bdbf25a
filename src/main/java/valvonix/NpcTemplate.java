/*
 * The static description of an NPC kind: its name and detail line, its size, the hp and mp shown
 * in its labels, its data index, and its animation (frames, and for each status the sequence of
 * frame indices its idle animation cycles through).
 */
package valvonix;

public class NpcTemplate {
    public int id;
    public String name = "";
    public String detail = "";
    public int width;
    public int height;
    public int hp;
    public int mp;
    public int indexData;
    public byte[][] sequences;
    public PriviRio_Frame[] frames;
}
