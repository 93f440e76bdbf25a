/*
 * Paint order of the scene: objects whose feet are higher on the screen are painted first, so
 * nearer ones overlap them; on equal feet the target marker goes under the actor it marks.
 */
package valvonix;

import java.util.Comparator;

public class PriviRio_EntityComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        Entity left = (Entity) a;
        Entity right = (Entity) b;
        if (left.cy != right.cy) {
            return left.cy < right.cy ? -1 : 1;
        }
        boolean leftMarker = left instanceof PriviRio_TargetMarker;
        boolean rightMarker = right instanceof PriviRio_TargetMarker;
        if (leftMarker != rightMarker) {
            return leftMarker ? -1 : 1;
        }
        return 0;
    }
}
