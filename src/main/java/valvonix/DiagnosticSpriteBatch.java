/*
 * Counts, in two static counters shared by all instances, how many render calls each flush submits
 * and how many texture switches occur.
 */
package valvonix;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class DiagnosticSpriteBatch extends SpriteBatch {
    public static long submissions, textureChanges;

    @Override public void flush() { int before = totalRenderCalls; super.flush(); submissions += totalRenderCalls - before; }
    @Override protected void switchTexture(Texture texture) { textureChanges++; super.switchTexture(texture); }
}
