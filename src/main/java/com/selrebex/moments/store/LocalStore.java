package com.selrebex.moments.store;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches parcelable data presented by {@code Parcelable} locally. The cached data is to be saved under
 * the application's private directory on the device.
 */
public class LocalStore implements DataStore
{
    private final Context context;

    /**
     * Instantiates a new local store.
     *
     * @param context the context to get the caches files directory
     */
    public LocalStore(Context context)
    {
        this.context = context;
    }

    /**
     * Builds local cache file's filename.
     *
     * @param group the first part of the filename
     * @param name the second part of the filename
     * @param index the number appended to the filename
     * @return a string of the built filename
     */
    private static String buildKey(String group, String name, int index)
    {
        // The indexed form adds "#" and the index after the plain form, so the same group and name
        // give two separate files, e.g. "a$b" and "a$b#0".
        return group + "$" + name + "#" + index;
    }

    /**
     * Builds local cache file's filename.
     *
     * @param group the first part of the filename
     * @param name the second part of the filename
     * @return a string of the built filename
     */
    private static String buildKey(String group, String name)
    {
        return group + "$" + name;
    }

    /**
     * Reads bytes from an input stream.
     *
     * @param input the input stream to read from
     * @return an array of bytes read out of the input stream or null if nothing is read.
     * @throws IOException the IO exception while reading from the input stream
     */
    public static byte[] readAll(InputStream input) throws IOException
    {
        // The stream is read in 512-byte chunks. If the first read returns fewer than 512 bytes,
        // that chunk alone is returned and the stream is not read further.
        byte[] current = new byte[512];
        ByteArrayOutputStream bos = null;
        for (; ; )
        {
            int count = input.read(current);
            // read returns -1 at end of stream, and a count of 0 also ends the loop.
            if (count <= 0) break;
            if (bos == null)
            {
                if (count < current.length)
                {
                    byte[] result = new byte[count];
                    System.arraycopy(current, 0, result, 0, count);
                    return result;
                }
                else bos = new ByteArrayOutputStream(current.length * 2);
            }
            bos.write(current, 0, count);
        }
        if (bos != null) return bos.toByteArray();
        // An empty stream gives null, not an empty array.
        return null;
    }

    /**
     * Reads the data file and returns a Parcel if it exists; otherwise, returns null.
     *
     * @param filename filename under the application's private directory
     * @return a Parcel containing the data or null if the file doesn't exists
     */
    @SuppressWarnings("unchecked")
    private <T extends Parcelable> T readParcel(String filename)
    {
        try
        {
            FileInputStream fis = context.openFileInput(filename);
            Parcel src = Parcel.obtain();
            byte[] fisData;
            try
            {
                fisData = readAll(fis);
            }
            finally
            {
                fis.close();
            }

            src.unmarshall(fisData, 0, fisData.length);
            // Unmarshalling leaves the position at the end of the data, so it must be reset to 0
            // before reading.
            src.setDataPosition(0);

            // readParcelable reads back the class name stored by writeParcelable and resolves it
            // through this class loader.
            T payload = (T) src.readParcelable(LocalStore.class.getClassLoader());
            src.recycle();
            return payload;
        }
        catch (FileNotFoundException e)
        {
            // not cached!
        }
        catch (Exception e)
        {
            Log.e("LocalLDStore", "loadError", e);
            // Any failure other than a missing file deletes the file, so a corrupt entry is not
            // read again. The caller sees null, the same as for a missing entry.
            context.deleteFile(filename);
        }
        return null;
    }

    @Override
    public final <T extends Parcelable> T load(String group, String name, int index)
    {
        return readParcel(buildKey(group, name, index));
    }

    @Override
    public final <T extends Parcelable> T load(String group, String name)
    {
        return readParcel(buildKey(group, name));
    }

    /**
     * Stores data into local cache file.
     */
    private <T extends Parcelable> void writeParcel(T payload, String filename)
    {
        FileOutputStream fos = null;
        try
        {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            Parcel dst = Parcel.obtain();
            // writeParcelable also records the class name, which readParcel needs in order to
            // recreate the object.
            dst.writeParcelable(payload, 0);
            byte[] data = dst.marshall();
            // The Parcel is recycled before writing, because marshall has already copied its
            // contents into a byte array.
            dst.recycle();
            fos.write(data);
        }
        catch (Exception e)
        {
            Log.e("LocalLDStore", "storeError", e);
            // A failed write removes the file, so a later load does not read partial data.
            context.deleteFile(filename);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final <T extends Parcelable> void store(T payload, String group, String name, int index)
    {
        writeParcel(payload, buildKey(group, name, index));
    }

    @Override
    public final <T extends Parcelable> void store(T payload, String group, String name)
    {
        writeParcel(payload, buildKey(group, name));
    }

    @Override
    public final void delete(String group, String name, Integer index)
    {
        // A null index addresses the entry that was stored without an index. Deleting a file that
        // does not exist has no effect.
        context.deleteFile(index != null ? buildKey(group, name, index) : buildKey(group, name));
    }
}
