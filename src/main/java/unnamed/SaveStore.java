package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One save slot: an int[] kept in memory and, on save, written to the record store of the same
 * name as a single record of big-endian ints (DataOutputStream.writeInt, no header; the count is
 * the record length / 4).
 */
public final class SaveStore {
   private final String name;
   private int[] data;

   public SaveStore(String name) {
      this.name = name;
   }

   /**
    * The record in memory; null when there is no save (nothing loaded or set yet).
    */
   public int[] getData() {
      return this.data;
   }

   /**
    * Memory only: a scene change keeps the running game here without writing the store.
    */
   public void setData(int[] data) {
      this.data = data;
   }

   /**
    * Reads the stored record into memory; with no store the data becomes null.
    */
   public void load() {
      this.data = null;
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(this.name, false);
         byte[] bytes = rs.getRecord(1);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
         int[] d = new int[bytes.length / 4];
         for (int i = 0; i < d.length; i++) {
            d[i] = in.readInt();
         }
         this.data = d;
      } catch (Exception e) {
         // No store or no record: no save.
      }
      close(rs);
   }

   /**
    * Writes the data in memory to the store, creating it on the first save.
    */
   public void save() {
      RecordStore rs = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int i = 0; i < this.data.length; i++) {
            out.writeInt(this.data[i]);
         }
         byte[] b = bytes.toByteArray();
         rs = RecordStore.openRecordStore(this.name, true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
         } else {
            rs.setRecord(1, b, 0, b.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      close(rs);
   }

   /**
    * Removes the store and forgets the data.
    */
   public void delete() {
      this.data = null;
      try {
         RecordStore.deleteRecordStore(this.name);
      } catch (Exception e) {
         // Nothing saved in this slot.
      }
   }

   private static void close(RecordStore rs) {
      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }
}
