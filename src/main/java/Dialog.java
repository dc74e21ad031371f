import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text box the game shows its pages in: a story page (setup, Family draws the frame) or a
 * framed box with a title (open). The last* fields keep what it shows, so a resume rebuilds it.
 * colors: [0] text, [1] box fill, [2] box border and title bar; the fill and border are drawn only
 * for a box opened with a title.
 */
public final class Dialog {
   public static boolean visible;
   public static int lastX;
   public static int lastY;
   public static int lastWidth;
   public static int lastHeight;
   /** The first line shown. */
   public static int lastScroll;
   /** 0 lines start at the left, 1 they are centred. */
   public static int lastCursor;
   public static String lastText;
   private static int[] colors;
   private static String title;
   private static Image icon;
   private static String[] lines;
   private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /**
    * Word wrap to width pixels. The two characters backslash and n break a line; a word wider
    * than the width is broken between characters.
    */
   public static String[] wrapText(String text, int width, Font font) {
      Vector result = new Vector();
      int start = 0;

      while (true) {
         int end = text.indexOf("\\n", start);
         String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
         wrapParagraph(paragraph, width, font, result);
         if (end < 0) {
            break;
         }

         // Skip both characters of the two-character break.
         start = end + 2;
      }

      String[] wrapped = new String[result.size()];
      result.copyInto(wrapped);
      return wrapped;
   }

   private static void wrapParagraph(String paragraph, int width, Font font, Vector result) {
      String line = "";
      int pos = 0;

      // The <= runs once more after the last space, so the final word is kept, and an empty
      // paragraph (as between two breaks in a row) still adds one empty line.
      while (pos <= paragraph.length()) {
         int space = paragraph.indexOf(' ', pos);
         if (space < 0) {
            space = paragraph.length();
         }

         String word = paragraph.substring(pos, space);
         String joined = line.length() == 0 ? word : line + " " + word;
         if (font.stringWidth(joined) <= width) {
            line = joined;
         } else {
            if (line.length() > 0) {
               result.addElement(line);
            }

            // A single character wider than the box stays whole, so this loop always ends.
            while (word.length() > 1 && font.stringWidth(word) > width) {
               int cut = word.length() - 1;

               // Each piece keeps at least one character.
               while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                  --cut;
               }

               result.addElement(word.substring(0, cut));
               word = word.substring(cut);
            }

            // The leftover piece starts the next line and may still take the words that follow.
            line = word;
         }

         pos = space + 1;
      }

      result.addElement(line);
   }

   public static void setup(int x, int y, int width, int height, int scroll, int cursor, int[] colors) {
      lastX = x;
      lastY = y;
      lastWidth = width;
      lastHeight = height;
      lastScroll = scroll;
      lastCursor = cursor;
      // Null colors take the menu's current set.
      Dialog.colors = colors != null ? colors : GameMIDlet.menu.getColors();
      title = null;
      icon = null;
      lines = null;
      visible = true;
   }

   /** A framed box with a title bar; kind 1 centres its lines. */
   public static void open(Image icon, String title, int kind, int x, int y, int width, int height, int[] colors) {
      setup(x, y, width, height, 0, kind, colors);
      Dialog.title = title;
      Dialog.icon = icon;
   }

   public static void close() {
      // The last* fields stay, so the box can be rebuilt later with setup and setText(lastText).
      visible = false;
      lines = null;
   }

   public static void setText(String text) {
      lastText = text;
      lines = wrapText(text, textWidth(), font);
      scroll(0);
   }

   /** 1 shows the next line, -1 the one before, 0 only keeps the position in range. */
   public static void scroll(int lines) {
      int last = Dialog.lines == null ? 0 : Dialog.lines.length - visibleLines();
      lastScroll += lines;
      if (lastScroll > last) {
         lastScroll = last;
      }

      if (lastScroll < 0) {
         lastScroll = 0;
      }
   }

   public static boolean isAtEnd() {
      // No text counts as at the end.
      return lines == null || lastScroll + visibleLines() >= lines.length;
   }

   public static void paint(Graphics graphics) {
      if (!visible) {
         return;
      }

      int y = lastY;
      if (title != null) {
         Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         // Bar height plus the 2-pixel gap below must equal the +6 in textTop, or the scroll marks
         // and the line count drift from the drawn text.
         int barHeight = titleFont.getHeight() + 4;
         graphics.setColor(colors[1]);
         graphics.fillRect(lastX, lastY, lastWidth, lastHeight);
         graphics.setColor(colors[2]);
         graphics.drawRect(lastX, lastY, lastWidth - 1, lastHeight - 1);
         graphics.fillRect(lastX, lastY, lastWidth, barHeight);
         int titleX = lastX + (lastWidth >> 1);
         if (icon != null) {
            graphics.drawImage(icon, lastX + 2, lastY + 2, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setColor(colors[0]);
         graphics.setFont(titleFont);
         graphics.drawString(title, titleX, lastY + 2, Graphics.TOP | Graphics.HCENTER);
         y += barHeight + 2;
      }

      if (lines == null) {
         return;
      }

      graphics.setFont(font);
      graphics.setColor(colors[0]);
      int end = lastScroll + visibleLines();
      for (int line = lastScroll; line < end && line < lines.length; ++line) {
         if (lastCursor == 1) {
            graphics.drawString(lines[line], lastX + (lastWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
         } else {
            graphics.drawString(lines[line], lastX + 2, y, Graphics.TOP | Graphics.LEFT);
         }

         y += font.getHeight();
      }

      // Small marks at the right edge tell that more text lies above or below.
      int markX = lastX + lastWidth - 6;
      if (lastScroll > 0) {
         graphics.fillTriangle(markX, textTop() + 4, markX + 4, textTop() + 4, markX + 2, textTop());
      }

      if (!isAtEnd()) {
         int bottom = lastY + lastHeight - 2;
         graphics.fillTriangle(markX, bottom - 4, markX + 4, bottom - 4, markX + 2, bottom);
      }
   }

   private static int textTop() {
      return title == null ? lastY : lastY + Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 6;
   }

   private static int textWidth() {
      // Lines start 2 pixels in and the scroll marks take the right edge, so the wrap width is 10
      // pixels under the box width.
      return lastWidth - 10;
   }

   private static int visibleLines() {
      int lines = (lastY + lastHeight - textTop()) / font.getHeight();
      // At least one line, so scrolling and isAtEnd still work in a box too small for one.
      return lines > 0 ? lines : 1;
   }
}
