/*
 * One member of the player's party, as the party message lists it.
 */
package valvonix;

public class PriviRio_PartyMember {
    public int idChar;
    public String name;

    public PriviRio_PartyMember(int idChar, String name) {
        this.idChar = idChar;
        this.name = name;
    }
}
