package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A sequential binary record in a RecordStore: values are read back field by field in the order
 * they were written. The whole record sits in one RecordStore record. Reading loads it into
 * memory on open, so a stream may be read over several frames; writing collects the bytes and
 * stores them on close.
 */
public final class DataStream
{

    private RecordStore store;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    /**
     * Mode 1 opens an existing store for reading and answers false when there is none; mode 6
     * creates the store (callers delete it first) and opens it for writing.
     */
    public boolean open(String name, int mode)
    {
        try
        {
            // Bit 1 selects reading; every other mode, 6 included, writes.
            if ((mode & 1) != 0)
            {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try
                {
                    in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                }
                finally
                {
                    // The store closes at once; the bytes stay in memory for reading.
                    rs.closeRecordStore();
                }
            } else
            {
                // Kept open until close stores the bytes.
                store = RecordStore.openRecordStore(name, true);
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
            }
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Whether the store exists, so that open(name, mode) with mode 1 would find it.
     */
    public boolean exists(String name, int mode)
    {
        // listRecordStores gives null when no store exists. mode plays no part.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals(name))
                return true;
        return false;
    }

    /**
     * Ends the stream; after writing, the collected bytes become the store's record. False when
     * the store could not take them.
     */
    public boolean close()
    {
        boolean written = true;
        try
        {
            // After reading there is no store, so close writes nothing and answers true.
            if (store != null)
            {
                byte[] data = bytes.toByteArray();
                // The first write adds record 1; later writes replace it.
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            written = false;
        }
        // Cleared even after a failure, so the stream can be opened again.
        store = null;
        bytes = null;
        out = null;
        in = null;
        return written;
    }

    /**
     * Deletes a store; a missing store is no error.
     */
    public static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e)
        {
        }
    }

    public byte readByte() throws IOException
    {
        return in.readByte();
    }

    public short readShort() throws IOException
    {
        return in.readShort();
    }

    public int readInt() throws IOException
    {
        return in.readInt();
    }

    public boolean readBoolean() throws IOException
    {
        return in.readBoolean();
    }

    /**
     * A string written by writeString; null if null was written.
     */
    public String readString() throws IOException
    {
        // The flag comes first, matching writeString.
        return in.readBoolean() ? in.readUTF() : null;
    }

    public void writeByte(int value) throws IOException
    {
        out.writeByte(value);
    }

    public void writeShort(int value) throws IOException
    {
        out.writeShort(value);
    }

    public void writeInt(int value) throws IOException
    {
        out.writeInt(value);
    }

    public void writeBoolean(boolean value) throws IOException
    {
        out.writeBoolean(value);
    }

    /**
     * Writes a presence flag, then the text as UTF; null is kept as null.
     */
    public void writeString(String value) throws IOException
    {
        out.writeBoolean(value != null);
        // writeUTF throws when the text's encoded form passes 65535 bytes.
        if (value != null)
            out.writeUTF(value);
    }
}
