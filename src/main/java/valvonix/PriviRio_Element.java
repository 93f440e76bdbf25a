/*
 * A thing drawn on a layer: parent is the element that contains it (null for a top-level one, which
 * the canvas draws right after its layer) and layer the layer it belongs to.
 */
package valvonix;

public class PriviRio_Element {
    public PriviRio_Element parent;
    public PriviRio_Layer layer;

    public void draw(Graphics g) {
    }
}
