/*
 * One animation frame of an NPC template: the images it is built from, each with its transform and
 * its offset from the NPC's feet.
 */
package valvonix;

public class PriviRio_Frame {
    public Part[] parts;

    public PriviRio_Frame(Part[] parts) {
        this.parts = parts;
    }

    public static class Part {
        public int imageId;
        public int transform;
        public int dx;
        public int dy;

        public Part(int imageId, int transform, int dx, int dy) {
            this.imageId = imageId;
            this.transform = transform;
            this.dx = dx;
            this.dy = dy;
        }
    }
}
