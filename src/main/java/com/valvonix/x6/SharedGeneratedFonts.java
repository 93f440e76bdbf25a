/*
 * Caches a font built by the caller's builder under a caller-chosen key and hands out independent
 * copies that draw from the seed's textures. Each copy counts as a user. When the last one is
 * disposed the entry is removed and the seed is disposed, so the next acquire runs the builder
 * again.
 */
package com.valvonix.x6;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class SharedGeneratedFonts {
  private static final class Entry {
    BitmapFont seed;
    int users;
  }

  private static final Map<String, Entry> cache = new HashMap<String, Entry>();

  /**
   * The builder runs only on a miss; if it throws, nothing is cached.
   */
  public static synchronized BitmapFont acquire(String key, Supplier<BitmapFont> builder) {
    Entry entry = cache.get(key);
    if (entry == null) {
      entry = new Entry();
      entry.seed = builder.get();
      cache.put(key, entry);
    }
    // Each font gets its own copy of the seed's data and glyphs; the textures stay shared.
    BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData();
    try {
      // Reflection copies public non-final instance fields by reference, so arrays and objects
      // they hold stay shared with the seed; only the glyph rows are rebuilt below.
      for (Field field : BitmapFont.BitmapFontData.class.getFields())
        if (!Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
          field.set(data, field.get(entry.seed.getData()));
      for (int i = 0; i < entry.seed.getData().glyphs.length; i++) {
        BitmapFont.Glyph[] source = entry.seed.getData().glyphs[i];
        if (source != null) {
          data.glyphs[i] = new BitmapFont.Glyph[source.length];
          for (int j = 0; j < source.length; j++)
            if (source[j] != null) {
              BitmapFont.Glyph glyph = new BitmapFont.Glyph();
              for (Field field : BitmapFont.Glyph.class.getFields())
                if (!Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
                  field.set(glyph, field.get(source[j]));
              data.glyphs[i][j] = glyph;
              // Identity check, so the copy's missingGlyph points at its own copy and not at the
              // seed's glyph.
              if (source[j] == entry.seed.getData().missingGlyph)
                data.missingGlyph = glyph;
            }
        }
      }
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
    final Entry owner = entry;
    entry.users++;
    Array<TextureRegion> pages = new Array<TextureRegion>();
    for (TextureRegion region : entry.seed.getRegions())
      pages.add(new TextureRegion(region));
    BitmapFont font = new BitmapFont(data, pages, true) {
      boolean released;

      @Override
      public void dispose() {
        // Synchronizes on the class, the same monitor as acquire, so releases and acquires never
        // interleave on users.
        synchronized (SharedGeneratedFonts.class) {
          if (released)
            return;
          released = true;
          super.dispose();
          if (--owner.users == 0) {
            SharedGeneratedFonts.cache.remove(key);
            owner.seed.dispose();
          }
        }
      }
    };
    font.setOwnsTexture(false);
    return font;
  }
}
