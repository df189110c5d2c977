/*
 * Keeps five string slots in a record store named Levellock and caches them in a static array.
 * openStore creates five records when the store is new, otherwise reads records 1 to 5 into the
 * cache once. saveSlot writes slot i to record i + 1 and then updates the cache. getSlot answers
 * from the cache, opening and closing the store first if nothing has been loaded yet.
 */
package TorleNia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LevelLockStore {
    private static RecordStore store;
    private static String[] slots = new String[5];
    private static boolean loaded = false;
    /**
     * Record IDs start at 1, so slot i lives in record i + 1.
     */
    private static int slotCount = slots.length;

    public LevelLockStore()
    {
        openStore();
    }

    private static void openStore()
    {
        try
        {
            store = RecordStore.openRecordStore("Levellock", true);
            // Already loaded into memory
            if (loaded) {
                return;
            }
            // Populate records
            if (store.getNumRecords() == 0) { // Initialize array
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    byte[] data;
                    try {
                        // Create default value
                        dos.writeUTF("");
                        data = baos.toByteArray();
                        dos.close();
                    } catch (IOException ioe) {
                        throw new RecordStoreException();
                    }
                    // The same default bytes are added once per slot, so records 1 to 5 exist for
                    // later setRecord calls. The cached slots stay null until saveSlot fills them.
                    for (int i = 0; i < slotCount; i++) {
					// Create entries in store
                        store.addRecord(data, 0, data.length);
                    }
                } catch (RecordStoreException rse) {
                    // If adding records fails, the store is closed, and loaded is still set below.
                    closeStore();
                }
            } else {
                for (int i = 0; i < slotCount; i++) {  // Load into memory
                    byte[] data;
                    // A record that fails to decode leaves its cached slot unchanged.
                    if ((data = store.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            slots[i] = dis.readUTF();
                            dis.close();
                        } catch (IOException ioe) {}
                    }
                }
            }
            loaded = true;
        }
        catch(RecordStoreException ex)
        {/*ignore*/ }

    }

    private static void closeStore()
    {
        // Close store
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e1) {}
            store = null;
        }
    }

    public static void saveSlot(int slot, String value)
    {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeUTF(value);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }
            // A failed write is ignored, and the cache below is updated either way, so getSlot
            // returns the new value even if the record was not written.
            store.setRecord(slot +1, data, 0, data.length);
        } catch (RecordStoreException ex) {/*ignore*/}
        // Update in-memory cache
        slots[slot] = value;
    }

    /**
     * Returns the cached value of a slot, loading the store first if needed.
     */
    static String getSlot(int slot)
    {
        // After the first load, later calls only read the cache.
        if (!loaded) {
            openStore();
            closeStore();
        }
        return slots[slot];
    }
}
