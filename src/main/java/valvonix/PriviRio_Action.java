/*
 * A touch area of a window: the rectangle x1,y1 - x2,y2 relative to the window, the id the window
 * receives in onAction, the list under it (if any, so the window can hand the pointer to it and
 * the handler can read its selectedIndex) and the window or popup it was made for (owner). tag/data
 * carry an extra value such as the index of a slot.
 */
package valvonix;

public class PriviRio_Action {
    public final int id;
    public final int actionId;
    public final int commandId;
    public final int x1, y1, x2, y2;
    public final PriviRio_ScrollList sourceList;
    public final PriviRio_ScrollList view;
    public final PriviRio_ScrollList list;
    public final Object owner;
    public Object tag;
    public Object data;
    /**
     * Where the pointer went down, relative to the window.
     */
    public int x, y;

    public PriviRio_Action(int id, int x1, int y1, int x2, int y2, PriviRio_ScrollList list, Object owner) {
        this.id = this.actionId = this.commandId = id;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.sourceList = this.view = this.list = list;
        this.owner = owner;
    }

    public PriviRio_Action(int id, int x1, int y1, int x2, int y2, PriviRio_ScrollList list, Object owner, Object tag) {
        this(id, x1, y1, x2, y2, list, owner);
        this.tag = this.data = tag;
    }

    public boolean contains(int px, int py) {
        return px >= this.x1 && px < this.x2 && py >= this.y1 && py < this.y2;
    }
}
