/*
 * Caches one texture per font file and flip setting, hands out fonts that share it, and counts the
 * users of each page.
 */
package com.valvonix.x6;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.HashMap;
import java.util.Map;

public final class SharedBitmapFonts {
  private static final class Page {
    TextureRegion region;
    int users;
  }

  private static final Map<String, Page> pages = new HashMap<String, Page>();

  // Fonts from the same file share one texture, which is disposed when the last user releases it.
  public static synchronized BitmapFont acquire(FileHandle file, boolean flip) {
    String key = file.type() + ":" + file.path() + ":" + flip;
    Page page = pages.get(key);
    if (page == null) {
      // The seed only loads the texture; with ownership off, disposing it keeps the texture for
      // the page.
      BitmapFont seed = new BitmapFont(file, flip);
      page = new Page();
      page.region = seed.getRegion();
      seed.setOwnsTexture(false);
      seed.dispose();
      pages.put(key, page);
    }
    final Page owner = page;
    page.users++;
    // Each font parses its own data but draws from a copy of the shared region.
    BitmapFont font = new BitmapFont(new BitmapFont.BitmapFontData(file, flip), new TextureRegion(page.region), true) {
      private boolean released;

      @Override
      public void dispose() {
        synchronized (SharedBitmapFonts.class) {
          if (released)
            return;
          released = true;
          super.dispose();
          // E.g. two acquires give users 2; the second dispose drops it to 0 and disposes the
          // texture, and the next acquire reloads the file.
          if (--owner.users == 0) {
            SharedBitmapFonts.pages.remove(key);
            owner.region.getTexture().dispose();
          }
        }
      }
    };
    font.setOwnsTexture(false);
    return font;
  }
}
