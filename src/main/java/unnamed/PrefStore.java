/*
 * Keeps string settings in memory and persists them in a named record store. The constructor loads
 * every record into the table, the getters and putters touch only the table, and save writes the
 * whole table back as one record per key, so changes are lost unless save is called. Booleans are
 * kept as "T" or "F" and integers as decimal text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PrefStore {
   private String storeName;
   private Hashtable values;

   public PrefStore(String storeName) throws RecordStoreException {
      this.storeName = storeName;
      this.values = new Hashtable();
      this.load();
   }

   public final String getString(String key, String def) {
      String value = (String)this.values.get(key);
      return value != null ? value : def;
   }

   public final boolean getBoolean(String key, boolean def) {
      String value = (String)this.values.get(key);
      // Only text equal to "T" under StringUtil.isEqual reads as true; any other stored text reads
      // as false, and the default applies only when the key is absent.
      return value != null ? StringUtil.isEqual(value, "T") : def;
   }

   public final int getInt(String key, int def) {
      String value = (String)this.values.get(key);

      try {
         // A stored value that is not a decimal integer, such as "12a", falls back to the default
         // rather than throwing.
         return value != null ? Integer.parseInt(value) : def;
      } catch (NumberFormatException ignored) {
         return def;
      }
   }

   public final void putString(String key, String value) {
      // A null value is stored as the empty string, since a Hashtable cannot hold null.
      if (value == null) {
         value = "";
      }

      this.values.put(key, value);
   }

   public final void putBoolean(String key, boolean value) {
      this.values.put(key, value ? "T" : "F");
   }

   public final void putInt(String key, int value) {
      this.values.put(key, Integer.toString(value));
   }

   // each record holds one "key|value" entry
   private void load() throws RecordStoreException {
      RecordStore rs = null;
      RecordEnumeration re = null;

      try {
         // Passing true creates the store on first use, so a new name starts with no entries.
         rs = RecordStore.openRecordStore(this.storeName, true);
         re = rs.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            try {
               byte[] data = re.nextRecord();
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               DataInputStream dis = new DataInputStream(bais);
               String s = dis.readUTF();
               // The split is at the first '|', so a key cannot contain '|' but a value can:
               // "name|a|b" gives key "name" and value "a|b". A record without '|' makes substring
               // throw and is skipped like any unreadable record.
               int p = s.indexOf('|');
               String key = s.substring(0, p);
               String value = s.substring(p + 1);
               this.putString(key, value);
            } catch (Exception ignored) {
            }
         }
      } finally {
         if (re != null) {
            re.destroy();
         }

         if (rs != null) {
            rs.closeRecordStore();
         }

      }

   }

   public final void save() throws RecordStoreException {
      RecordStore rs = null;
      RecordEnumeration re = null;

      try {
         rs = RecordStore.openRecordStore(this.storeName, true);
         // Not kept updated, so it holds only the old records, whatever is added below.
         re = rs.enumerateRecords(null, null, false);
         Enumeration e = this.values.keys();

         while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Each key becomes one UTF-encoded "key|value" record, the format load reads back.
            String value = this.getString(key, "");
            String record = new StringBuffer().append(key).append("|").append(value).toString();

            try {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               DataOutputStream dos = new DataOutputStream(baos);
               dos.writeUTF(record);
               byte[] buf = baos.toByteArray();
               rs.addRecord(buf, 0, buf.length);
            } catch (IOException ignored) {
            }
         }

         while(re.hasNextElement()) {
            // The old records go only once every entry is added, so the store ends up holding
            // exactly the current entries, one per key, and a failed add, such as a full store,
            // throws with the old ones still there.
            rs.deleteRecord(re.nextRecordId());
         }
      } finally {
         if (re != null) {
            re.destroy();
         }

         if (rs != null) {
            rs.closeRecordStore();
         }

      }

   }
}
