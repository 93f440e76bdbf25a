/*
 * One queued notice of the ticker: its text, font and colour, and how many updates it stays on
 * screen (set by the ticker when it lays the notice out).
 */
package valvonix;

public class PriviRio_NoticeMessage {
    public final PriviRio_NoticeTicker ticker;
    public String text;
    public mFont font;
    public int color;
    public int duration;

    public PriviRio_NoticeMessage(PriviRio_NoticeTicker ticker, String text, mFont font, int color) {
        this.ticker = ticker;
        this.text = text;
        this.font = font;
        this.color = color;
    }
}
