/*
 * Restores a backup folder over the app's live database and preferences on a worker thread, then
 * reports the outcome on the UI thread. run calls restoreFromStorage, which checks that external
 * storage is readable and then calls the static restoreFromDirectory. Both of these first delete
 * the SHOWRATINGDIALOG setting. The UI step hides the progress view, shows a success or failure
 * toast and finishes the activity.
 */
package dormerix.shifttable.backuprecover;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.SettingDao;

public class RestoreThread extends Thread {
    Activity activity;
    LinearLayout progressView;
    String backupPath;

    public RestoreThread(Activity activity, LinearLayout view, String backupPath) {
        this.activity = activity;
        this.progressView = view;
        this.backupPath = backupPath;
    }

    private boolean restoreFromStorage(Activity activity) {
        try {
            SettingDao.deleteByKey(activity, "SHOWRATINGDIALOG");
        } catch (Exception e1) {
        }
        try {
            File externalDir = ShiftUtils.getExternalStorageDir();
            File dir = android.os.Environment.getDataDirectory();
            if(externalDir == null || dir == null){
                return false;
            }
            // When external storage cannot be read, nothing is restored and false is returned.
            if (externalDir.canRead()) {
                return restoreFromDirectory(activity, backupPath);
            }
        } catch (Exception e1) {
        }
        return false;
    }
    
    /**
     * Copies shift.db from backupPath over the current database file when the backup holds one,
     * then restores the preferences. It returns true once the copy step passes, even when no
     * database was present or the preference restore failed. Only an exception during the copy
     * step gives false.
     */
    public static boolean restoreFromDirectory(Activity activity, String backupPath){
        try {
            SettingDao.deleteByKey(activity, "SHOWRATINGDIALOG");
        } catch (Exception e1) {
        }
        FileChannel src, dst;
        try {
                String currentDBPath = activity.getDatabasePath("shift.db")
                        .toString();
                String backupFilePath = backupPath + "/"
                        + "shift.db";

                File currentDB = new File(currentDBPath);
                File backupFile = new File(backupFilePath);

                if (backupFile.exists()) {
                    src = new FileInputStream(backupFile).getChannel();
                    dst = new FileOutputStream(currentDB).getChannel();
                    // Opening the FileOutputStream truncates the live database, and the channel
                    // then writes the backup's bytes from position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                String preferenceFilePath = backupPath + "/"
                        + "PREF_FILE.xml";
                File preferenceBackupFile = new File(preferenceFilePath);
                PreferencesBackup.restorePreferences(activity,
                        preferenceBackupFile);
                return true;
        } catch (Exception e) {
        }
        return false;
    }
    
    @Override
    public void run() {
        final boolean success = restoreFromStorage(activity);
        final String fail = activity.getString(R.string.recover_fail);
        final String succ = activity.getString(R.string.recover_succ);
        // The message is chosen here, so the UI runnable only captures final strings.
        final String message = !success ? fail : succ;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.GONE);
                // show message
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

}
