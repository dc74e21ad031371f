import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's resources in the jar: image N is /N.png, stream N is /N.bin, and the texts are the
 * lines "id=text" of /texts.txt. An id with the sign bit set names the same resource; for streams
 * it means "read straight from the jar" instead of through the byte cache.
 */
public final class Resources {
   private static Hashtable cache = new Hashtable();
   private static String[] texts;

   public static Image loadImage(int id) {
      try {
         // A missing or unreadable image gives null, so callers must check.
         return Image.createImage("/" + (id & 0x7fffffff) + ".png");
      } catch (Exception e) {
         return null;
      }
   }

   public static DataInputStream openStream(int id) {
      String name = "/" + (id & 0x7fffffff) + ".bin";
      if (id < 0) {
         return new DataInputStream(Resources.class.getResourceAsStream(name));
      }

      // The cache key has no sign bit, so both forms of an id share an entry.
      byte[] data = (byte[]) cache.get(name);
      if (data == null) {
         // A missing file ends in an empty array, which is cached too; reads from it throw at
         // once.
         data = readAll(Resources.class.getResourceAsStream(name));
         cache.put(name, data);
      }

      return new DataInputStream(new ByteArrayInputStream(data));
   }

   public static void releaseCache() {
      // Only frees memory; the next openStream reads the jar again.
      cache.clear();
   }

   /** The text with this id, or "" when the table has none. */
   public static String getText(int id) {
      if (texts == null) {
         texts = loadTexts();
      }

      if (id < 0 || id >= texts.length || texts[id] == null) {
         return "";
      }

      return texts[id];
   }

   /** The text with each {i} replaced by args[i]. */
   public static String formatText(int id, String[] args) {
      String text = getText(id);
      StringBuffer out = new StringBuffer();
      int pos = 0;
      int open;

      while ((open = text.indexOf('{', pos)) >= 0) {
         int close = text.indexOf('}', open);
         // An unclosed brace and everything after it are copied as they stand.
         if (close < 0) {
            break;
         }

         out.append(text.substring(pos, open));
         // The braces must hold an index into args, or this throws. "{0} of {1}" with {"3", "5"}
         // gives "3 of 5".
         out.append(args[Integer.parseInt(text.substring(open + 1, close))]);
         pos = close + 1;
      }

      out.append(text.substring(pos));
      return out.toString();
   }

   private static String[] loadTexts() {
      // Ids run 0 to 255; a larger id throws, which ends loading with the lines read so far.
      String[] table = new String[256];

      try {
         InputStreamReader reader = new InputStreamReader(Resources.class.getResourceAsStream("/texts.txt"), "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;

         do {
            c = reader.read();
            if (c == '\n' || c == -1) {
               String entry = line.toString();
               int equals = entry.indexOf('=');
               // Lines with no id before the equals sign, empty lines among them, are skipped; a
               // repeated id keeps the later text.
               if (equals > 0) {
                  table[Integer.parseInt(entry.substring(0, equals).trim())] = entry.substring(equals + 1);
               }

               line.setLength(0);
            } else if (c != '\r') {
               line.append((char) c);
            }
         } while (c != -1);

         reader.close();
      } catch (Exception e) {
      }

      return table;
   }

   private static byte[] readAll(InputStream in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         byte[] chunk = new byte[1024];
         int read;

         while ((read = in.read(chunk)) > 0) {
            out.write(chunk, 0, read);
         }

         in.close();
      } catch (Exception e) {
      }

      return out.toByteArray();
   }
}
