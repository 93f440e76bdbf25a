/*
 * Queues short notice messages and shows them one at a time in a box that slides open near the top
 * of the screen. addMessage appends to the shared messages vector, or folds the new text into a
 * queued entry with the same font and colour. update runs once per frame: it loads the head entry
 * through loadCurrent, widens openWidth by 40 until the box is fully open, then scrolls through the
 * wrapped lines and drops the head when its duration runs out. render draws the box at the current
 * openWidth width and paints text only once the box is fully open.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

public class PriviRio_NoticeTicker extends PriviRio_Widget {
    /**
     * Queue of PriviRio_NoticeMessage objects; whenever current is set, it is the element at index
     * 0, because loadCurrent always reads firstElement.
     */
    public Vector messages = new Vector();

    public PriviRio_NoticeMessage current;
    /**
     * Wrapped lines of current, rebuilt by loadCurrent; render and update both index and divide by
     * its length.
     */
    private String[] lines;
    private boolean[] isLines;
    /**
     * Updates elapsed since current was loaded; compared against current.duration to drop the
     * message.
     */
    private int tick;
    /**
     * Pixel scroll of the text block, moving one line (font height + 2) at a time.
     */
    private int scrollY = 0;
    /**
     * Drawn width of the box; slides between 0 and width in steps of 40, and render paints text
     * only when it equals width exactly.
     */
    private int openWidth = 0;
    private static PriviRio_NoticeTicker instance;

    public static PriviRio_NoticeTicker gI() {//tạo đối tượng khi không có
        if (instance == null) {
            instance = new PriviRio_NoticeTicker();
        }
        return instance;
    }

    public void render(Graphics g) {
        int savedX = g.translateX;
        int savedY = g.translateY;
        // Off the game screen the box sits 42 pixels higher; the link coordinates below get the
        // same shift, because they are absolute rather than translated.
        if (DataCenter.gI().currentScreen instanceof GameSrc) {
            setTranslate(g, cx, cy);
        } else {
            setTranslate(g, cx, cy - 42);
        }
        if(openWidth!=0) UiArtPanels.drawPanel(g, -3,-2,-2,0,openWidth,height+4);



        if (current != null && openWidth == width) {
            g.setClip(0, 0,width, height);

            for (int j = 0; j < lines.length; j++) {
                int lineY = j * (mFont.getHeight(current.font) + 2)
                        + mFont.getHeight(current.font) / 2 - scrollY + 2;
                // Lines more than 20 pixels outside the box are skipped; the clip hides partial
                // overlaps.
                if (-20 <= lineY && lineY <= 20 + height) {
                    mFont.drawString(current.font,
                            g, lines[j], width / 2, lineY, 2, current.color,
                            0xff000000);
                    int screenShift = DataCenter.gI().currentScreen instanceof GameSrc ? 0 : -42;
                    // Passes the line's absolute screen position, its height and the box
                    // rectangle, so link areas line up with the centred text just drawn.
                    NoticeLinks.row(lines[j], current.font, cx
                            + (width - mFont.getWidth(current.font, lines[j])) / 2, cy + screenShift
                            + lineY - mFont.getHeight(current.font) / 2, mFont.getHeight(current.font), cx, cy +  screenShift,
                            width, height);
                }
            }
            // The clip and translation are reset to the full screen before the caller's
            // translation is restored, so later drawing is not confined to the box.
            setTranslate(g, 0, 0);
            g.setClip(0, 0, DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
        }
        setTranslate(g, savedX, savedY);
    }

    /**
     * Lays out the head of the queue: it resets scroll and timing, wraps the text to the box width
     * less 40, and sizes the box to one line of text plus 3 pixels.
     */
    private void loadCurrent() {
        scrollY = 0;
        tick = 0;
        current = (PriviRio_NoticeMessage) messages.firstElement();
        // The box is the screen width minus 230 pixels and is centred horizontally by setXY below.
        width = (short) (DataCenter.gI().widthScreen - 230);
        Vector v = mFont.wrap(current.font,
                current.text, width - 40);
        lines = new String[v.size()];
        isLines = new boolean[v.size()];

        for (int j = 0; j < v.size(); j++) {
            lines[j] = (String) v.elementAt(j);
            if (PriviRio_TextParser.findLink(lines[j]) != null) {
                isLines[j] = true;
            }
        }
        // Each line is given 150 updates, so 3 lines last 450 updates; a message never lasts fewer
        // than 80.
        current.duration = lines.length * 150;
        if (current.duration < 80) {
            current.duration = 80;
        }
        height = (short) mFont.getHeight(current.font);
        height += 3;
        setXY((DataCenter.gI().widthScreen - width ) / 2,
                50);
    }

    /**
     * Any exception thrown during the step is swallowed, so a bad message stalls for that frame
     * instead of propagating.
     */
    public void update() {
        try {
            if (current == null && messages.size() > 0) {
                loadCurrent();
            }
            if (current != null && messages.size() != 0) {
                // While the box is still opening the method returns early, so tick does not
                // advance and the message's time only starts once the box is fully open.
                openWidth += 40;
                if (openWidth < width) {
                    return;
                }
                openWidth = width;
            } else {
                // With nothing to show, the box shrinks by 40 per update and stops at 0.
                openWidth -= 40;
                if (openWidth <= 0) {
                    openWidth = 0;
                }
            }
            if (current != null) {
                tick++;
                // The line period is duration / lines.length; on each multiple scrollY gets one
                // step, and the else branch keeps stepping until it reaches the next multiple of
                // the line pitch. With 3 lines, 450 ticks and a 12-pixel font, the text starts
                // moving at tick 150 and settles at 14 by tick 163.
                if (tick % (current.duration / lines.length) == 0) {
                    scrollY++;
                } else if (scrollY % (mFont.getHeight(current.font) + 2) != 0) {
                    scrollY++;
                }
                // The last line is the furthest the text can scroll, (lines - 1) * pitch, e.g. 28
                // for 3 lines with a 12-pixel font.
                if (scrollY >= (lines.length - 1)
                        * (mFont.getHeight(current.font) + 2)) {
                    scrollY = (lines.length - 1) * (mFont
                            .getHeight(current.font) + 2);
                }
                // When time runs out the head is removed; the next update loads the following
                // message while openWidth is still at the open width.
                if (tick == current.duration) {
                    current = null;
                    messages.removeElementAt(0);
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Adds a message or merges it into a queued one; a null font becomes mFont.defaultFont.
     */
    public void addMessage(String text, mFont font, int color) {// thêm 1 dòng tin nhắn
        // Text containing "c#player" is always queued as a new entry and never merged.
        if (text.contains("c#player")) {
            if (messages.size() == 0) {
                // An empty queue restarts the slide-in from a width of 10.
                openWidth = 10;
            }
            // Removing the oldest entry not on screen before appending keeps the queue at no more
            // than 16 entries.
            if (messages.size() > 15) {
                messages.removeElementAt(current != null ? 1 : 0);
            }
            messages.addElement(new PriviRio_NoticeMessage(this, text,
                    font == null ? mFont.defaultFont : font, color));
            return;
        }
        if (messages.size() == 0) {
            openWidth = 10;
        }
        if (font == null) {
            font = mFont.defaultFont;
        }
        // Only entries with the same font and colour and text shorter than 80 characters are merge
        // candidates.
        for (int i = 0; i < messages.size(); i++) {
            PriviRio_NoticeMessage message = (PriviRio_NoticeMessage) messages.elementAt(i);
            if (message.font.equals(font) && message.color == color) {
                if (message.text != null && message.text.length() < 80) {
					if (message.text.startsWith(Caption.receivePrefix)
							&& text.startsWith(Caption.receivePrefix)) {
						// gộp số lượng của hai tin nhận cùng loại
						int countStart = Caption.receivePrefix.length() + 1;
						int oldCount = 0;
						int newCount = 0;
						// The appended space guarantees the scan below meets a space, even when
						// the text is just prefix and number.
						String oldText = message.text + " ";
						String newText = text + " ";
						int oldEnd;
						// The substring grows one character at a time; each successful parse
						// overwrites the count, and the scan stops at the first space. Dots are
						// stripped first, so "1.200" parses as 1200, and the empty first substring
						// simply fails to parse.
						for (oldEnd = countStart; oldEnd < oldText.length(); oldEnd++) {
							try {
								oldCount = Integer
										.parseInt(replaceSubstring(
												oldText.substring(countStart, oldEnd),
												".", "").trim());
							} catch (Exception ex) {
							}
							if (oldText.charAt(oldEnd) == ' ') {
								break;
							}

						}
						// A missing or non-positive count is taken as 1.
						if (oldCount <= 0) {
							oldCount = 1;
						}
						String oldName = oldText.substring(oldEnd).trim();
						int newEnd;
						for (newEnd = countStart; newEnd < newText.length(); newEnd++) {
							try {
								newCount = Integer
										.parseInt(replaceSubstring(
												newText.substring(countStart, newEnd),
												".", "").trim());
							} catch (Exception ex) {
							}
							if (newText.charAt(newEnd) == ' ') {
								break;
							}
						}
						if (newCount <= 0) {
							newCount = 1;
						}
						String newName = newText.substring(newEnd).trim();
						// Same item name: the counts are summed, so "3 X" merged with "2 X"
						// becomes prefix + " 5 X". Otherwise ", 2 Y" is appended to the old text.
						if (newName.equals(oldName)) {
							message.text = Caption.receivePrefix + " "
									+ Utils.numberFormat(oldCount + newCount)
									+ " " + newName;
						} else {
							message.text = message.text + ", "
									+ Utils.numberFormat(newCount) + " " + newName;
						}
                        // If the entry on display was changed, it is laid out again, which also
                        // restarts its scroll and time.
                        if(i==0) loadCurrent();
						return;
                    }
                }
            }
            if (message.font.equals(font) && message.color == color) {
                if (message.text != null && message.text.length() < 80) {
                    // New text already contained in a queued entry is dropped.
                    if (message.text.equals(text)|| message.text.indexOf(text)>=0) {//trùng 2 tin nhắn
                        if(i==0) loadCurrent();
                        return;
                    } else {
                        // When the first 8 characters match, the shared prefix is extended from
                        // index 7, and only the differing tail is appended. "abcdefgh12" with
                        // "abcdefgh34" becomes "abcdefgh12, 34".
                        if (message.text.length() >= 8 && text.length() >= 8
                                && text.substring(0, 8).equals(
                                message.text.substring(0, 8))) {
                            int index = 7;
                            while (index < text.length()
                                    && index < message.text.length()
                                    && text.charAt(index) == message.text
                                    .charAt(index)) {
                                index++;
                            }
                            String str = text.substring(index, text.length());
                            message.text = message.text + ", " + str;
                            if(i==0) loadCurrent();
                            return;
                        }
                    }
                }
            }
        }
        if (messages.size() > 15) {
            messages.removeElementAt(current != null ? 1 : 0);
        }
        messages.addElement(new PriviRio_NoticeMessage(this, text, font, color));
    }

    /**
     * Removes every occurrence of target by copying the text between matches; with "." and "" it
     * turns "1.000.000" into "1000000".
     */
    private static String replaceSubstring(String source, String target, String replacement) {
        StringBuffer sb = new StringBuffer();
        int index;
        while ((index = source.indexOf(target)) != -1) {
            sb.append(source.substring(0, index) + replacement);
            source = source.substring(index + target.length());
        }
        sb.append(source);
        return sb.toString();
    }
}
