/*
 * The rows of a menu or the captions of a tab strip: the id that their touch area or commands
 * carry, the captions, optional per-row command ids, the selected row and a free param that
 * goes back with the command (the bag's item menu keeps the item's array type there).
 */
package valvonix;

public class PriviRio_MenuData {
    public int id;
    public String[] captions;
    public short[] ids;
    public int selected;
    public int param;

    public PriviRio_MenuData(int id) {
        this.id = id;
        this.captions = new String[0];
    }

    public PriviRio_MenuData(int id, String[] captions) {
        this.id = id;
        this.captions = captions;
    }

    public PriviRio_MenuData(int id, short[] ids, String[] captions) {
        this.id = id;
        this.ids = ids;
        this.captions = captions;
    }

    /**
     * The command that row sends: its own id when ids are given, otherwise 30000 + row.
     */
    public int commandOf(int row) {
        return this.ids != null && row < this.ids.length ? this.ids[row] : 30000 + row;
    }
}
