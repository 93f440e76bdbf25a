/*
 * Turns player names in notice text into clickable links and opens a player menu when one is
 * tapped. read rewrites incoming text using an optional name list that follows it in the message.
 * Each frame, beginFrame clears the recorded hits and row records every visible link with its
 * screen box. press and release share the static pressed hit and press point, so each press is
 * settled by the next release.
 */
package valvonix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Clickable player-name links in notice text. */
public final class NoticeLinks {
   /**
    * Rebuilt every frame; press checks later entries first, so the most recently recorded hit wins
    * where boxes overlap.
    */
   private static final List<Hit> hits = new ArrayList<>();

   private static Hit pressed;

   private static int pressX;

   private static int pressY;

   private NoticeLinks() {
   }

   private static class Hit {
      String name;
      int x;
      int y;
      int w;
      int h;

      Hit(String name, int x, int y, int w, int h) {
         this.name = name;
         this.x = x;
         this.y = y;
         this.w = w;
         this.h = h;
      }
   }

   public static String read(Message message, String text) {
      // Any player token already in the text becomes plain cyan, so only names from the trailing
      // list become links.
      String out = text.replace("c#player", "c#cyan");
      try {
         if (message.reader.dis.available() == 0) {
            return out;
         } else {
            // When the next byte is not 78, reset puts it back so the message stays unread for
            // other code.
            message.reader.dis.mark(4096);
            if (message.readByte() != 78) {
               message.reader.dis.reset();
               return out;
            } else {
               // At most 16 names are accepted. Any name that is empty, longer than 64 characters,
               // or contains "c#" or whitespace, and any read failure, returns the text without
               // links.
               int count = message.reader.dis.readUnsignedByte();
               if (count > 16) {
                  return out;
               } else {
                  List<String> names = new ArrayList<>();
                  for (int i = 0; i < count; i++) {
                     String name = message.readUTF();
                     if (name.length() == 0 || name.length() > 64 || name.contains("c#") || name.matches(".*\\s.*")) {
                        return out;
                     }
                     names.add(name);
                  }

                  // Longest names first so a name is not cut short by a shorter one it starts with.
                  Collections.sort(names, new Comparator<String>() {
                     @Override
                     public int compare(String left, String right) {
                        return right.length() - left.length();
                     }
                  });
                  StringBuilder linked = new StringBuilder();
                  int position = 0;
                  // Scans left to right and links the longest name matching at each position. With
                  // names "Al" and "Alex", "Alexa" becomes "c#playerAlexc#whitea".
                  while (position < out.length()) {
                     String name = null;
                     for (String candidate : names) {
                        if (out.startsWith(candidate, position)) {
                           name = candidate;
                           break;
                        }
                     }

                     if (name == null) {
                        linked.append(out.charAt(position++));
                     } else {
                        // Each link is closed with white, so the text after a name is white
                        // whatever colour came before it.
                        linked.append("c#player").append(name).append("c#white");
                        position += name.length();
                     }
                  }

                  return linked.toString();
               }
            }
         }
      } catch (Exception exception) {
         return out;
      }
   }

   public static void beginFrame() {
      hits.clear();
   }

   /**
    * A name runs from the player token to the next "c#". Only names whose whole box lies inside
    * the bounds are recorded, so clipped names cannot be tapped.
    */
   public static void row(String text, mFont font, int lineX, int y, int height, int leftBound, int topBound,
                          int boundWidth, int boundHeight) {
      String token = "c#player";
      int position = 0;
      while (true) {
         int start = text.indexOf(token, position);
         if (start < 0) {
            return;
         }
         int end = text.indexOf("c#", start + token.length());
         if (end < 0) {
            return;
         }
         String name = text.substring(start + token.length(), end);
         int x0 = lineX + mFont.getWidth(font, text.substring(0, start));
         int width = mFont.getWidth(font, name);
         if (x0 >= leftBound && x0 + width <= leftBound + boundWidth && y >= topBound
                 && y + height <= topBound + boundHeight) {
            hits.add(new Hit(name, x0, y, width, height));
         }
         position = end;
      }
   }

   /**
    * Ignored outside the game screen or while a popup is open. Box edges count as hits.
    */
   public static boolean press(int x, int y) {
      pressed = null;
      if (!(DataCenter.gI().currentScreen instanceof GameSrc) || GameSrc.gI().hud.popup != null) {
         return false;
      } else {
         for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (x >= hit.x && x <= hit.x + hit.w && y >= hit.y && y <= hit.y + hit.h) {
               pressed = hit;
               pressX = x;
               pressY = y;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Any recorded press is consumed and reported handled. The menu opens only when the release is
    * within 8 pixels of the press on both axes and the game screen still has no popup.
    */
   public static boolean release(int x, int y) {
      Hit hit = pressed;
      pressed = null;
      if (hit == null) {
         return false;
      } else {
         if (DataCenter.gI().currentScreen instanceof GameSrc && GameSrc.gI().hud.popup == null
                 && Math.abs(x - pressX) < 8 && Math.abs(y - pressY) < 8) {
            open(hit.name, x, y);
         }

         return true;
      }
   }

   /**
    * Selects the named player and opens a two-option popup at the tap point, made relative to the
    * panel's cx and cy.
    */
   public static void open(String name, int x, int y) {
      PriviRio_MainPanel src = GameSrc.gI().hud;
      PriviRio_Selection.player = new PriviRio_PlayerInfo(0, name);
      src.popup = (new PriviRio_PopupMenu(src, src, x - src.cx, y - src.cy, new PriviRio_MenuData(0, new short[]{6007, 6006}, new String[]{
              "Xem thông tin", "Nhắn tin"}), null));
   }
}
