/*
 * One item option parsed from "id,value[,more]": values[0] is the option template id and values[1]
 * its value. params is the same array under the name some callers use.
 */
package valvonix;

public class ItemOption {
    public int[] values;
    public int[] params;

    public ItemOption(String text) {
        String[] parts = text.split(",");
        this.values = new int[Math.max(2, parts.length)];
        for (int i = 0; i < parts.length; i++) this.values[i] = Integer.parseInt(parts[i].trim());
        this.params = this.values;
    }

    public void setValue(int value) {
        this.values[1] = value;
    }

    /**
     * "id: value".
     */
    public String format() {
        return this.values[0] + ": " + this.values[1];
    }
}
