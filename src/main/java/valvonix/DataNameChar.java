/*
 * A character class's name, one row of the DataNameChar table of arr_data_game (by class id).
 */
package valvonix;

public class DataNameChar {
    public int id;
    public String name;
}
