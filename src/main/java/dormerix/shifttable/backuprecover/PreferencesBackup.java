/*
 * Saves the PREF_FILE shared preferences to a file as one Java-serialized map, and restores them
 * from such a file. Restoring clears the preferences in an editor and then puts back each value
 * read. The editor commits only after the whole map has been read, so a file that fails to
 * deserialize leaves the current preferences unchanged.
 */
package dormerix.shifttable.backuprecover;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PreferencesBackup {
    // The classes of the map that savePreferences writes (SharedPreferences.getAll()).
    private static final List<String> SAVED_CLASSES = Arrays.asList("java.util.HashMap",
            "java.util.HashSet", "java.lang.Boolean", "java.lang.Float", "java.lang.Integer",
            "java.lang.Long", "java.lang.Number", "java.lang.String");

    public static boolean restorePreferences(Context context, File file) {
        boolean success = false;
        ObjectInputStream inputStream = null;
        try {
            // Only the classes in SAVED_CLASSES may be deserialized. Any other class in the stream
            // throws InvalidClassException, which makes the restore return false.
            inputStream = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!SAVED_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "not a preference value");
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences prefs = context.getSharedPreferences("PREF_FILE",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            Map<String, ?> entries = (Map<String, ?>) inputStream.readObject();

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Boolean, Float, Integer, Long and String values are restored. Any other value
                // type, such as a string set, is skipped without error.
                if (v instanceof Boolean)
                    edit.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                    edit.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                    edit.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                    edit.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                    edit.putString(key, ((String) v));
            }
            // success reflects only that reading and putting finished; the boolean that commit
            // returns is not examined.
            edit.commit();
            // restore successfully
            success = true;
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * Writes getAll() as a single object, and returns false if creating the stream or writing it
     * threw.
     */
    public static boolean savePreferences(Context context,
            FileOutputStream fileOutputStream) {
        boolean success = false;
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(fileOutputStream);
            SharedPreferences pref = context.getSharedPreferences("PREF_FILE",
                    Context.MODE_PRIVATE);
            Map<String, ?> entries = pref.getAll();
            outputStream.writeObject(entries);

            // backup successfully
            success = true;
        } catch (Exception e) {
        } finally {
            // Flush and close run even after a failed write. Closing the ObjectOutputStream also
            // closes the caller's FileOutputStream, so the caller cannot reuse it.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }
        return success;
    }
}
