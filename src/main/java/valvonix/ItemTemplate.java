/*
 * One row of the item table: the template's id, name, kind (type), the level it needs, its icon
 * and the character/mob art it dresses as.
 */
package valvonix;

public class ItemTemplate {
    public short id;
    public String name;
    public byte type;
    public short levelNeed;
    public short idIcon;
    public short idChar;
    public short idMob;

    public ItemTemplate(int id, String name, int type, int levelNeed, int idIcon) {
        this.id = (short) id;
        this.name = name;
        this.type = (byte) type;
        this.levelNeed = (short) levelNeed;
        this.idIcon = (short) idIcon;
    }
}
