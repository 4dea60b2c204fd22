/*
 * Copies the app's shift.db database and its PREF_FILE preferences into a backup folder: either a
 * cache folder that is then zipped for upload, or a folder under external storage. Both static
 * methods follow the same steps. They check the data directory, create the target folder, copy the
 * database through file channels if it exists, and serialize the preferences with
 * PreferencesBackup.savePreferences. Any failed step or exception makes them return null. The
 * thread's run method performs the external storage backup into the fixed autobackup folder,
 * keeping the file work off the calling thread.
 */
package dormerix.shifttable.backuprecover;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import dormerix.shifttable.ShiftUtils;

public class AutoBackupThread extends Thread {
    Activity activity;

    public AutoBackupThread(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns only the zip's file name, not its path. The zip is written directly in the cache
     * directory, beside the drivebackup folder, so callers rebuild the path from getCacheDir().
     * The name is the current epoch milliseconds followed by ".zip", which DriveBackupAdapter
     * later parses back into a time.
     */
    public static String createDriveBackupZip(Context context) {
        FileChannel src, dst;
        try {
            if (android.os.Environment.getDataDirectory() == null) {
                return null;
            }
            String backupPath = context.getCacheDir().getPath() + "/drivebackup";
            File backupDir = new File(backupPath);
            if (!backupDir.exists()) {
                if (!backupDir.mkdirs()) {
                    return null;
                }
            }

            String currentDBPath = context.getDatabasePath("shift.db")
                    .toString();
            String backupFilePath = backupPath + "/" + "shift.db";

            File currentDB = new File(currentDBPath);
            File backupFile = new File(backupFilePath);

            // A missing database is skipped rather than treated as a failure, so the backup can
            // end up holding only the preferences file.
            if (currentDB.exists()) {
                src = new FileInputStream(currentDB).getChannel();
                dst = new FileOutputStream(backupFile).getChannel();
                // transferFrom copies src.size() bytes starting at position 0 of the destination;
                // opening the FileOutputStream already truncated any older copy.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }

            String preferenceFilePath = backupPath + "/" + "PREF_FILE.xml";
            File preferenceBackupFile = new File(preferenceFilePath);

            FileOutputStream preferenceStream = new FileOutputStream(
                    preferenceBackupFile);
            // The file is named .xml but holds the Java-serialized map written by savePreferences.
            if (PreferencesBackup
                    .savePreferences(context, preferenceStream) == false) {
                return null;
            }
            // zip up
            Calendar now = Calendar.getInstance();
            String zipFileName = now.getTimeInMillis() + ".zip";
            String zipFilePath = context.getCacheDir().getPath() + "/" + zipFileName;

            // zipPath names entries relative to the cache directory, so each entry name starts
            // with "/drivebackup/", the leading slash that the unzip methods strip.
            BackupUtil.zipPath(backupPath, zipFilePath);
            return zipFileName;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * A fileNameMillis of -1 selects the fixed folder backup/autobackup, which is reused and
     * overwritten each time. Any other value is appended to the folder name, e.g. 42 gives
     * backup/autobackup42. On success it returns the full folder path.
     */
    public static String backupToStorage(Context context, long fileNameMillis) {
        FileChannel src, dst;
        try {
            File externalDir = ShiftUtils.getExternalStorageDir();
            File dir = android.os.Environment.getDataDirectory();
            if (externalDir == null || dir == null) {
                return null;
            }
            // An unwritable external directory returns null before any folder or file is created.
            if (externalDir.canWrite()) {
                String subPath = fileNameMillis != -1 ? ("/backup/autobackup" + fileNameMillis)
                        : "/backup/autobackup";
                String backupPath = externalDir.getPath()
                        + "/ShiftScheduleCalendar" + subPath;
                File newFolder = new File(backupPath);
                if (!newFolder.exists()) {
                    if (!newFolder.mkdirs()) {
                        return null;
                    }
                }

                String currentDBPath = context.getDatabasePath("shift.db")
                        .toString();
                String backupFilePath = backupPath + "/" + "shift.db";

                File currentDB = new File(currentDBPath);
                File backupFile = new File(backupFilePath);

                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupFile).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                String preferenceFilePath = backupPath + "/"
                        + "PREF_FILE.xml";
                File preferenceBackupFile = new File(preferenceFilePath);

                FileOutputStream preferenceStream = new FileOutputStream(
                        preferenceBackupFile);
                if (PreferencesBackup.savePreferences(context,
                        preferenceStream) == false) {
                    return null;
                }
                return backupPath;
            } else {
                return null;
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void run() {
        // Passing -1 writes into the shared autobackup folder rather than a time-stamped one.
        backupToStorage(activity, -1);
    }

}
