/*
 * The costume ids one costume stands for (the catalog maps a server costume to itself).
 */
package valvonix;

public class CostumeIdTable {
    public short[] ids;
}
