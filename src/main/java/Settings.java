import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Option and menu flags, and the record-store helpers. Flags: 0 vibration off (1) or on (0), 3
 * sound off (1) or on (0), 7 a save exists, 8 resume chosen, 9 continue chosen, 10 arcade chosen.
 * A menu flag of 1 hides that menu item.
 */
public final class Settings {
   /** Set while the menu backdrop animates; the loop repaints the menu and clears it. */
   public static boolean needsRepaint;
   /**
    * Flag indices and menu items must stay under 16.
    */
   private static int[] flags = new int[16];
   private static int[] menuFlags = new int[16];
   private static String recordName;
   private static ByteArrayOutputStream recordData;

   public static int getFlag(int index) {
      return flags[index];
   }

   public static void setFlag(int index, int value) {
      flags[index] = value;
   }

   public static int getMenuFlag(int item) {
      return menuFlags[item];
   }

   public static void setMenuFlag(int item, int value) {
      menuFlags[item] = value;
      // A hidden or shown item changes the menu's rows, so the menu is drawn again.
      needsRepaint = true;
   }

   /**
    * Reads the first record of the store. A missing store or record gives an empty stream, so
    * the caller's first read throws.
    */
   public static DataInputStream openRecord(String name) {
      byte[] data = new byte[0];
      RecordStore store = null;

      try {
         // Not created when missing, so reading never leaves an empty store behind.
         store = RecordStore.openRecordStore(name, false);
         int id = firstRecord(store);
         // Record ids start at 1, so 0 means the store has none.
         if (id != 0) {
            data = store.getRecord(id);
         }
      } catch (Exception e) {
      }

      // Reached on success and failure alike, so the store is always closed.
      closeStore(store);
      // A record stored with no bytes reads back as null.
      return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
   }

   /** Collects what is written until closeRecord puts it into the store. */
   public static DataOutputStream createRecord(String name) {
      recordName = name;
      recordData = new ByteArrayOutputStream();
      return new DataOutputStream(recordData);
   }

   /** Writes what createRecord collected as the store's only record, replacing the old one. */
   public static void closeRecord() {
      if (recordData == null) {
         return;
      }

      byte[] data = recordData.toByteArray();
      // Cleared before the write, so a second closeRecord does nothing, and a failed write drops
      // the data.
      recordData = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordName, true);
         int id = firstRecord(store);
         if (id != 0) {
            // Overwriting the first record keeps the store at a single record.
            store.setRecord(id, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      }

      closeStore(store);
   }

   private static int firstRecord(RecordStore store) throws Exception {
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      int id = 0;
      if (records.hasNextElement()) {
         id = records.nextRecordId();
      }

      records.destroy();
      return id;
   }

   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }
}
