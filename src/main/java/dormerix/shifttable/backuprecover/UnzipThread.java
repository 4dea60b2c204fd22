/*
 * Extracts a chosen backup zip into the folder that contains it, working on a separate thread.
 * Then, on the UI thread, it hides the progress view, toasts the result and broadcasts the
 * BACKUPLOADLISTVIEW action so a listening list of backups can reload.
 */
package dormerix.shifttable.backuprecover;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import dormerix.shifttable.R;

public class UnzipThread extends Thread {
    Activity activity;
    File zipFile;
    LinearLayout progressView;

    public UnzipThread(Activity activity, LinearLayout view, File zipFile) {
        this.activity = activity;
        this.zipFile = zipFile;
        this.progressView = view;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            // The extraction target is the zip's own parent folder, so the zip's top-level folder
            // appears beside the zip file.
            String dir = zipFile.getParent();
            success = BackupUtil.restoreFromZip(new File(dir), zipFile);
        } catch (Exception e) {
        }
        final String failToUnzip = activity.getString(R.string.failtounzip);
        final String succ = activity.getString(R.string.successfully);
        final String reportMessage = success ? succ : failToUnzip;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                // show message
                Toast.makeText(activity, reportMessage,
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The broadcast is sent after both success and failure.
                intent.setAction("dormerix.shiftschedule.BACKUPLOADLISTVIEW");
                activity.sendBroadcast(intent);
            }
        });
    }
}
