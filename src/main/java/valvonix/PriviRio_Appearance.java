/*
 * A character's base look for one gender and class: the body parts (part ids) it is built from,
 * which the costume rigs fall back to when no costume is worn. In the data pack a row is an id
 * and its parts as a comma-separated list; the row for a character is gender * 5 + class.
 */
package valvonix;

import java.util.Vector;

public class PriviRio_Appearance {
    public int id;
    public short[] parts = new short[0];

    /** The row of DataCenter.appearances for a character; 0 when the table has no such row. */
    public static int index(int kind, int gender, int idClass, int idChar, int a, int b) {
        int row = gender * 5 + idClass;
        PriviRio_Appearance[] table = DataCenter.gI().appearances;
        return row >= 0 && row < table.length && table[row] != null ? row : 0;
    }

    /** Adds one layer per part, in drawing order; a negative part id is a hidden layer. */
    public void fillLayers(Vector out, int state) {
        for (short part : parts) {
            out.addElement(new PriviRio_AppearanceLayer(part));
        }
    }
}
