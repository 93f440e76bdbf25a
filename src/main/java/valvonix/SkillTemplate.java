/*
 * One row of the skill template table: the skill as the player learns it (name, description,
 * class, required level, highest rank, kind and icon). Its ranks are the Skill rows.
 */
package valvonix;

public class SkillTemplate {
    public short id;
    public String name = "";
    public String detail = "";
    public short levelNeed;
    public byte idChar;
    public byte levelMax;
    public byte type;
    public short idIcon;

    public SkillTemplate(int id) {
        this.id = (short) id;
    }
}
