/*
 * Reads the colour markup of game text: "c#<colour>" switches the colour of what follows, and
 * "c#player<name>c#..." marks a tappable player name. mFont draws and measures text through it, so
 * the tokens are never shown and take no width.
 */
package valvonix;

import java.util.ArrayList;
import java.util.List;

public final class PriviRio_TextParser {
    private static final String[] NAMES = {"white", "yellow", "cyan", "blue", "red", "green", "orange", "player"};
    private static final int[] COLORS = {0xffffffff, 0xffffff00, 0xff00ffff, 0xff5ab4ff, 0xffff4040, 0xff60ff60, 0xffffa030, 0xff9cff6a};

    private PriviRio_TextParser() {
    }

    /** The first player name marked in text, or null when there is none. */
    public static String findLink(String text) {
        int start = text.indexOf("c#player");
        if (start < 0) return null;
        int end = text.indexOf("c#", start + 8);
        return end < 0 ? null : text.substring(start + 8, end);
    }

    /** The colour token at position, as its length and colour, or null when none starts there. */
    private static int[] token(String text, int position) {
        if (!text.startsWith("c#", position)) return null;
        for (int i = 0; i < NAMES.length; i++) {
            if (text.startsWith(NAMES[i], position + 2)) return new int[] {2 + NAMES[i].length(), COLORS[i]};
        }
        return null;
    }

    /** The text cut into runs of one colour each: alternating String and Integer colour (null = default). */
    static List<Object> runs(String text) {
        List<Object> runs = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Integer color = null;
        for (int i = 0; i < text.length(); ) {
            int[] token = token(text, i);
            if (token == null) {
                run.append(text.charAt(i++));
                continue;
            }
            if (run.length() > 0) {
                runs.add(run.toString());
                runs.add(color);
                run.setLength(0);
            }
            color = token[1] == 0xffffffff ? null : token[1];
            i += token[0];
        }
        if (run.length() > 0) {
            runs.add(run.toString());
            runs.add(color);
        }
        return runs;
    }

    /** The text without its colour tokens. */
    static String plain(String text) {
        if (!text.contains("c#")) return text;
        StringBuilder out = new StringBuilder();
        List<Object> runs = runs(text);
        for (int i = 0; i < runs.size(); i += 2) out.append((String) runs.get(i));
        return out.toString();
    }
}
