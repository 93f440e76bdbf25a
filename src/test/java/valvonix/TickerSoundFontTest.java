/*
 * The notice ticker never drops the notice on screen when the queue is full;
 * a one-shot sound keeps its own temporary file, so the music file SoundManager streams stays;
 * a map change while the slot is muted is recorded, so unmuting plays the new map's music;
 * every face has the signs the texts use beyond the wire's character table.
 */
package valvonix;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TickerSoundFontTest {
    @BeforeClass
    public static void start() throws Exception {
        X6Harness.start();
        Binary.basePath = new File("animesoft/sound-test/").getAbsolutePath() + "/";
        Binary.init();
        mFont.init();
        DataCenter.gI().setScreenSize(1100, 600);
    }

    @Test
    public void aFullTickerKeepsTheNoticeOnScreen() {
        PriviRio_NoticeTicker ticker = new PriviRio_NoticeTicker();
        ticker.addMessage("Thông báo 0", mFont.defaultFont, -1);
        ticker.update();
        Object shown = ticker.current;
        for (int i = 1; i <= 16; i++) ticker.addMessage("Tin " + i + " c#playerA" + i + "c#white", mFont.defaultFont, -1);
        assertSame(shown, ticker.messages.firstElement());
        assertEquals(16, ticker.messages.size());
    }

    @Test
    public void everyFaceDrawsTheTextsSigns() {
        for (mFont f : new mFont[] { mFont.defaultFont, mFont.bold, mFont.smallFont })
            for (char c : "Đ×–".toCharArray()) assertTrue(f.font.getData().getGlyph(c) != null);
    }

    @Test
    public void aOneShotSoundLeavesTheStreamedMusic() {
        Binary.write("music26", new byte[] {1, 2, 3}, "mp3");
        new SoundEntry((short) 1, System.currentTimeMillis(), null, 0);
        assertTrue(new File(Binary.directory, "music26.mp3").isFile());
    }

    @Test
    public void aMapChangeWhileMutedIsKept() throws Exception {
        SoundManager sound = SoundManager.getInstance();
        sound.setStage(1);
        new File(Binary.directory, "music10.mp3").delete();
        sound.muted = true;
        // Map 60 plays track 10, streamed from its file.
        sound.setStage(60);
        sound.muted = false;
        sound.setTabAudible(true);
        assertTrue(new File(Binary.directory, "music10.mp3").isFile());
    }
}
