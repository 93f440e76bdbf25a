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
     * The option as strOptions holds it, "id,value[,more]".
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.values.length; i++) sb.append(i > 0 ? "," : "").append(this.values[i]);
        return sb.toString();
    }

    // ---- option templates ----

    /** The template of this option (id values[0]), or null outside the loaded table. */
    public ItemOptionTemplate getItemOptionTemplate() {
        ItemOptionTemplate[] table = DataCenter.gI().ItemOptionTemplate;
        return this.values[0] >= 0 && this.values[0] < table.length ? table[this.values[0]] : null;
    }

    /** The option as a player reads it: its template's name with the value in place of "#". */
    public String describe() {
        ItemOptionTemplate t = getItemOptionTemplate();
        return t == null ? this.values[0] + ": " + this.values[1] : Utils.replaceAll(t.name, String.valueOf(this.values[1]));
    }
}
