/*
 * The static description of a map: its name, its type (6, 7 and 10 allow fighting players, 16 is
 * an event map kind) and which collision set it uses.
 */
package valvonix;

public class MapTemplate {
    public int id;
    public String name = "";
    public int type;
    public int typeBlockMap;

    public MapTemplate(int id) {
        this.id = id;
    }
}
