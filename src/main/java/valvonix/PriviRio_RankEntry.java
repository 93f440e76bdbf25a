/*
 * One row of a ranking as the server sends it (-22): the player's (or clan's) name, level and
 * score, the class index (a row of DataCenter.DataNameChar), the clan and a bonus level.
 */
package valvonix;

public class PriviRio_RankEntry {
    public String name;
    public int level;
    public long score;
    public int classIndex;
    public String clan;
    public int bonus;
}
