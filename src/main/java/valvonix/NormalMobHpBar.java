/*
 * Draws non-boss health bars from a pixmap atlas baked once by init, where each row holds a track
 * capsule and a narrower fill capsule. Painting stretches three slices of a row, so one baked
 * shape serves any width. init must run before any paint call, and dispose frees both the texture
 * and its pixmap. fraction and characterFraction keep easing state on the mob or character: a drop
 * in HP eases over DAMAGE_NS, while a rise, death or first sample snaps. Style 0 is the targeted
 * world bar, 1 the HUD bar, 2 the underground bar and 3 the small bar; each also selects the atlas
 * row of the same index.
 */
package valvonix;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

/**
 * Shared non-boss health bar.
 *
 * <p>A baked atlas holds a track capsule and a fill capsule for each row, so
 * painting needs only three-slice draws.</p>
 */
final class NormalMobHpBar {
   static final int WORLD_W = 46;
   static final int WORLD_H = 6;
   static final int HUD_W = 63;
   static final int HUD_H = 7;
   static final int SMALL_W = 20;
   static final int SMALL_H = 2;
   static final int CAVE_W = 30;
   static final int CAVE_H = 3;
   static final int CAVE_DOWN = 6;
   static final float RADIUS = 3f;
   static final float BORDER = .5f;
   static final float GLOSS_H = 1.5f;
   static final float GLOSS_ALPHA = .45f;

   static final int OUTLINE = 0x191919;
   static final int TRACK = 0x391719;
   static final int RED = 0xf12c35;
   /** Duration of the shown-HP easing after damage; paint only. */
   static final long DAMAGE_NS = 150_000_000L;

   private static final int SCALE = 16, PAD = 2;
   /**
    * Column width is ceil(2 * 3 + 2) * 16 + 2 * 2, which is 132 pixels.
    */
   private static final int STRIDE = (int) Math.ceil(2f * RADIUS + 2f) * SCALE + 2 * PAD;
   /**
    * Row height fits the tallest bar, 7 * 16 + 4, which is 116 pixels; the atlas is therefore 264
    * by 580.
    */
   private static final int ROW = Math.max(WORLD_H, HUD_H) * SCALE + 2 * PAD;
   private static final int AW = 2 * STRIDE, AH = ROW * 5;

   private static Texture atlas;
   private static Pixmap backing;

   private NormalMobHpBar() {
   }

   static boolean normal(Mob mob) {
      return mob.levelBoss == 0 && !mob.hasBossProfile;
   }

   /**
    * Caps the corner radius at half the height, so short bars become full capsules; a height of 2
    * gives a radius of 1.
    */
   private static float radius(float height) {
      return Math.min(RADIUS, .5f * height);
   }

   /**
    * Returns the signed distance from a point to a rounded rectangle spanning (0, 0) to (width,
    * height). The result is negative inside, zero on the edge and positive outside, all in bar
    * units.
    */
   private static float distance(float x, float y, float width, float height, float radius) {
      float boxX = Math.abs(x - width * .5f) - (width * .5f - radius);
      float boxY = Math.abs(y - height * .5f) - (height * .5f - radius);
      float outsideX = Math.max(boxX, 0f);
      float outsideY = Math.max(boxY, 0f);
      float outside = (float) Math.sqrt(outsideX * outsideX + outsideY * outsideY);
      float inside = Math.min(Math.max(boxX, boxY), 0f);
      return outside + inside - radius;
   }

   /**
    * Multiplying by SCALE converts the distance to atlas pixels, giving a one-pixel antialias
    * ramp. A point on the edge gets 0.5 coverage, and one a pixel inside gets full coverage.
    */
   private static float coverage(float distance) {
      return Math.max(0f, Math.min(1f, .5f - distance * SCALE));
   }

   private static int mix(int low, int high, float amount) {
      return Math.round(low + (high - low) * amount);
   }

   /**
    * Blends two 0xRRGGBB colours channel by channel and packs the result as RGBA8888, taking alpha
    * from coverage.
    */
   private static int rgba(int low, int high, float amount, float coverage) {
      return mix(low >> 16, high >> 16, amount) << 24 | mix(low >> 8 & 255, high >> 8 & 255, amount) << 16
              | mix(low & 255, high & 255, amount) << 8 | Math.round(255 * coverage);
   }

   /**
    * Bakes a capsule only 2 * radius + 2 units wide: two caps around a 2-unit middle that slices
    * later stretches. The fill is one unit shorter with half a unit less radius, matching the
    * BORDER inset paintSized applies on each side. The loops run one pixel past each edge to catch
    * the antialias fringe, which PAD keeps inside the row.
    */
   private static void bake(Pixmap image, int row, boolean fill, float height) {
      float content = fill ? height - 1f : height;
      float radius = radius(height) - (fill ? .5f : 0f);
      float width = radius * 2f + 2f;
      int originX = (fill ? STRIDE : 0) + PAD;
      int originY = row * ROW + PAD;
      int left = -1;
      int bottom = -1;
      int right = (int) Math.ceil(width * SCALE) + 1;
      int top = (int) Math.ceil(content * SCALE) + 1;
      for (int y = bottom; y < top; y++) {
         for (int x = left; x < right; x++) {
            float pointX = (x + .5f) / SCALE;
            float pointY = (y + .5f) / SCALE;
            float signed = distance(pointX, pointY, width, content, radius);
            float coverage = coverage(signed);
            int color;
            if (fill) {
               // A smaller rounded stripe, inset horizontally by 0.65 of the radius and vertically
               // by 0.25, blends the red toward white up to GLOSS_ALPHA.
               float glossRadius = Math.min(GLOSS_H, content * .5f);
               float insetX = radius * .65f;
               float insetY = .25f;
               float highlight = distance(pointX - insetX, pointY - insetY, width - 2f * insetX, glossRadius,
                       glossRadius * .5f);
               color = rgba(RED, 0xffffff, GLOSS_ALPHA * coverage(highlight), coverage);
            } else {
               // The outer half unit shows OUTLINE and blends to TRACK further in, since
               // coverage(signed + BORDER) reaches 1 only about half a unit inside the edge.
               color = rgba(OUTLINE, TRACK, coverage(signed + BORDER), coverage);
            }
            image.drawPixel(originX + x, originY + y, color);
         }
      }
   }

   /**
    * Repeated calls return at once. If anything throws, the partial texture and pixmap are freed
    * and atlas stays null, so a later call can bake again. Rows 0 to 3 use the four style heights,
    * and row 4 uses height 5 for the targeted character bar.
    */
   static void init() {
      if (atlas != null) {
         return;
      }
      Pixmap image = new Pixmap(AW, AH, Pixmap.Format.RGBA8888);
      // Without blending, drawPixel stores each computed alpha directly instead of mixing it with
      // the cleared pixel.
      image.setBlending(Pixmap.Blending.None);
      Texture texture = null;
      boolean done = false;
      try {
         bake(image, 0, false, WORLD_H);
         bake(image, 0, true, WORLD_H);
         bake(image, 1, false, HUD_H);
         bake(image, 1, true, HUD_H);
         bake(image, 2, false, CAVE_H);
         bake(image, 2, true, CAVE_H);
         bake(image, 3, false, SMALL_H);
         bake(image, 3, true, SMALL_H);
         bake(image, 4, false, 5);
         bake(image, 4, true, 5);
         // The texture neither uses mipmaps nor disposes the pixmap, so the pixmap is kept in
         // backing and freed by dispose.
         texture = new Texture(new PixmapTextureData(image, Pixmap.Format.RGBA8888, false, false, true));
         texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
         backing = image;
         atlas = texture;
         done = true;
      } finally {
         if (!done) {
            if (texture != null) {
               texture.dispose();
            }
            image.dispose();
         }
      }
   }

   static void dispose() {
      if (atlas != null) {
         atlas.dispose();
         atlas = null;
      }
      if (backing != null) {
         backing.dispose();
         backing = null;
      }
   }

   /**
    * The target is hp / hpFull capped at 1; a dead mob gives 0, and a non-positive hpFull with HP
    * left gives 1. The bar snaps when no state exists yet (barGoal negative), on death and on any
    * rise. Otherwise it eases from barStart to barGoal by smoothstep: a drop from 1 to 0.5 shows
    * 0.75 after 75 ms. New damage during an ease restarts from the value currently shown, so the
    * bar never jumps.
    */
   static float fraction(Mob mob, long now) {
      float target = mob.hp <= 0
              ? 0f : mob.hpFull <= 0 ? 1f : Math.min(1f, (float) mob.hp / (float) mob.hpFull);
      if (mob.barGoal < 0f || target == 0f || target > mob.barGoal) {
         mob.barGoal = mob.barStart = target;
         mob.barSince = now;
         return target;
      }
      float linear = Math.min(1f, Math.max(0f, (float) (now - mob.barSince) / (float) DAMAGE_NS));
      float shown = mob.barStart
              + (mob.barGoal - mob.barStart) * (linear * linear * (3f - 2f * linear));
      if (target != mob.barGoal) {
         mob.barStart = shown;
         mob.barGoal = target;
         mob.barSince = now;
      }
      return shown;
   }

   static void draw(Graphics graphics, Mob mob, float x, float y, boolean hud) {
      // Hidden graphics, or a config byte 18 above 1, draw nothing.
      if (graphics.isHidden() || mConfig.gI().readByte(18) > 1) {
         return;
      }
      float zoom = DataCenter.gI().zoomLevel;
      boolean underground = GroundMapPolicy.active();
      // HUD takes precedence over underground, which takes precedence over targeted.
      int style = style(hud, underground, GameSrc.gI().focusTarget == mob);
      // Centres the narrower bars under the world-bar width: the underground bar shifts right by
      // (46 - 30) / 2 = 8 and down 6, and the small bar shifts right by 13.
      if (style == 2) {
         x += (WORLD_W - CAVE_W) * .5f;
         y += CAVE_DOWN;
      } else if (style == 3) {
         x += (WORLD_W - SMALL_W) * .5f;
      }
      // Position is translated and multiplied by zoom here, while width and height stay in bar
      // units until slices applies zoom.
      paintStyle(graphics.getSpriteBatch(), (x + graphics.translateX) * zoom, (y + graphics.translateY) * zoom, zoom, style,
              fraction(mob, System.nanoTime()), graphics.alpha);
   }

   static int style(boolean hud, boolean underground, boolean targeted) {
      return hud ? 1 : underground ? 2 : targeted ? 0 : 3;
   }

   static void paint(SpriteBatch batch, float x, float y, float zoom, boolean hud, float fraction,
                     float alpha) {
      paintStyle(batch, x, y, zoom, hud ? 1 : 0, fraction, alpha);
   }

   static void paintStyle(SpriteBatch batch, float x, float y, float zoom, int style,
                          float fraction, float alpha) {
      paintSized(batch, x, y, zoom, style == 1 ? HUD_W
              : style == 2 ? CAVE_W : style == 3 ? SMALL_W : WORLD_W, style == 1
              ? HUD_H : style == 2 ? CAVE_H : style == 3 ? SMALL_H : WORLD_H, style, fraction,
              alpha);
   }

   static int characterWidth(boolean targeted) {
      return targeted ? 38 : 20;
   }

   static int characterHeight(boolean targeted) {
      return targeted ? 5 : 3;
   }

   static int characterRow(boolean targeted) {
      return targeted ? 4 : 2;
   }

   /**
    * A large style takes the host width on the HUD row. Otherwise the targeted character gets a
    * 38x5 bar on row 4 and others a 20x3 bar on row 2, centred within hostWidth.
    */
   static void drawCharacter(Graphics graphics, Char character, float left, float top,
                             int hostWidth, boolean largeStyle) {
      if (graphics.isHidden() || mConfig.gI().readByte(18) > 1) {
         return;
      }
      float zoom = DataCenter.gI().zoomLevel;
      boolean targeted = GameSrc.gI().focusTarget == character;
      int width = largeStyle ? hostWidth : characterWidth(targeted);
      int height = largeStyle ? HUD_H : characterHeight(targeted);
      int row = largeStyle ? 1 : characterRow(targeted);
      if (!largeStyle) {
         left += (hostWidth - width) * .5f;
      }
      paintSized(graphics.getSpriteBatch(), (left + graphics.translateX) * zoom, (top + graphics.translateY) * zoom, zoom,
              width, height, row, characterFraction(character, System.nanoTime()), graphics.alpha);
   }

   /**
    * Works like fraction, but also snaps whenever hpFull differs from the maximum stored at the
    * last snap, so a change in maximum HP never animates.
    */
   static float characterFraction(Char character, long now) {
      float target = character.hp <= 0 ? 0f
              : character.hpFull <= 0 ? 1f : Math.min(1f, (float) character.hp / character.hpFull);
      if (character.hpBarGoal < 0f || target == 0f || target > character.hpBarGoal
              || character.hpBarMaximum != character.hpFull) {
         character.hpBarGoal = character.hpBarStart = target;
         character.hpBarSince = now;
         character.hpBarMaximum = character.hpFull;
         return target;
      }
      float linear = Math.min(1f, Math.max(0f, (float) (now - character.hpBarSince) / (float) DAMAGE_NS));
      float shown = character.hpBarStart
              + (character.hpBarGoal - character.hpBarStart) * (linear * linear * (3f - 2f * linear));
      if (target != character.hpBarGoal) {
         character.hpBarStart = shown;
         character.hpBarGoal = target;
         character.hpBarSince = now;
      }
      return shown;
   }

   /**
    * Paints a bar of the given size from one atlas row; the fraction is clamped to [0, 1].
    */
   static void paintSized(SpriteBatch batch, float x, float y, float zoom, float width, float height,
                          int row, float fraction, float alpha) {
      // The batch colour is restored in finally, so later draws keep their tint even if a draw
      // throws.
      float saved = batch.getPackedColor();
      float amount = Float.isNaN(fraction) ? 0f : Math.max(0f, Math.min(1f, fraction));
      try {
         batch.setColor(1f, 1f, 1f, alpha);
         slices(batch, x, y, zoom, width, height, radius(height), row, false);
         // The fill spans the inner width in proportion to the fraction; at zero the fill is
         // skipped entirely.
         float fillWidth = (width - 2f * BORDER) * amount;
         if (fillWidth > 0f) {
            slices(batch, x + BORDER * zoom, y + BORDER * zoom, zoom, fillWidth, height - 2f * BORDER,
                    radius(height) - BORDER, row, true);
         }
      } finally {
         batch.setPackedColor(saved);
      }
   }

   private static void slices(SpriteBatch batch, float x, float y, float zoom, float width, float height,
                              float radius, int row, boolean fill) {
      // When width is below 2 * radius, scale shrinks both caps and the drawn height together so
      // the end stays round; bottom then centres the shorter strip. For example, a fill width of 2
      // with radius 2.5 gives scale 0.4.
      float scale = Math.min(1f, width / (2f * radius));
      float cap = radius * scale * zoom;
      float drawnHeight = height * scale * zoom;
      float middle = Math.max(0f, width - 2f * radius) * zoom;
      float bottom = y + (height * zoom - drawnHeight) * .5f;
      int source = (fill ? STRIDE : 0) + PAD;
      int top = row * ROW + PAD;
      float left = source / (float) AW;
      float vTop = top / (float) AH;
      // U widths come from the bar's own radius and the 2-unit baked middle; the radius must match
      // the one baked for the row, or the caps sample the wrong pixels.
      float uCap = radius * SCALE / AW;
      float uMiddle = 2f * SCALE / AW;
      float right = left + uCap + uMiddle + uCap;
      float vBottom = vTop + height * SCALE / AH;
      batch.draw(atlas, x, bottom, cap, drawnHeight, left, vTop, left + uCap, vBottom);
      if (middle > 0f) {
         batch.draw(atlas, x + cap, bottom, middle, drawnHeight, left + uCap, vTop, left + uCap + uMiddle, vBottom);
      }
      batch.draw(atlas, x + cap + middle, bottom, cap, drawnHeight, left + uCap + uMiddle, vTop, right, vBottom);
   }
}
