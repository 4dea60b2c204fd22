/*
 * Shows a backup zip that another app hands over by URI, checks it, describes it and restores it
 * on request. onCreate reads the user's language, date format and background from the shared
 * preferences, then reads the name of the shared file, unzips the stream into the cache directory
 * through BackupUtil and fills the description text from the returned BackupInfo. The backupInfo
 * field is the state shared with ClickHandler, which restores from it only when it is valid. Every
 * click handled here ends the activity.
 */
package dormerix.shifttable.backuprecover;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Locale;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

/**
 * Every field is set in onCreate. backupInfo stays null if there is no URI or if unzipping throws.
 */
public class ReceiveZipActivity extends Activity {
    public Button recoverButton;
    public LinearLayout statusLayout;
    public TextView statusText;
    public TextView backupDescText;
    public BackupInfo backupInfo;
    public String language;
    public int dateFormat;
    public int background;
    public Locale locale;
    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null)
            actionBar.hide();
        this.setContentView(R.layout.activity_receivezip);

        ImageView imageViewBack = findViewById(R.id.iv_back);
        if (imageViewBack != null)
            imageViewBack.setOnClickListener(new ClickHandler(this, 0));

        this.statusLayout = (LinearLayout)this.findViewById(R.id.ll_status);
        this.statusText = (TextView)this.findViewById(R.id.tv_status);
        this.backupDescText = (TextView)this.findViewById(R.id.tv_backupdesc);
        this.recoverButton = (Button)findViewById(R.id.btn_recover);
        // Action 1 restores, but only when backupInfo is valid. Otherwise it just closes the
        // activity.
        this.recoverButton.setOnClickListener(new ClickHandler(this, 1));

        this.prefs = this.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        this.language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
        this.dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
        // The locale is built from the language code alone, with no country, and is used only for
        // the date formatting below.
        this.locale = new Locale(this.language);
        this.background = prefs.getInt("PREF_BACKGROUND", Constant.BACKGROUND_BLUE);
        ShiftUtils.setBackgroundTheme((LinearLayout)findViewById(R.id.rootview), this.background);
        if(this.background == Constant.BACKGROUND_DARKTHEME){
            this.backupDescText.setTextColor(Color.WHITE);
        }

        // Every path inside the try hides this status again. If the intent carries no URI, nothing
        // hides it.
        this.showStatus(View.VISIBLE, R.string.unzipping);

        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        if(uri != null){
            try {
                String fileName = "";
                ContentResolver contentResolver = this.getContentResolver();
                Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
                // A null cursor or an empty cursor leaves fileName empty. The extension check
                // below then throws, and the catch shows the error text.
                if(returnCursor != null && returnCursor.moveToFirst()){
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = returnCursor.getString(nameIndex);
                }
                if (returnCursor != null) returnCursor.close();
                // Throws when the file name has no extension
                fileName.substring(0, fileName.lastIndexOf('.'));
                ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r"); //read
                // The descriptor is wrapped directly in a stream, so the backup is read from the
                // provider without making a file copy first.
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                FileInputStream inputStream = new FileInputStream(fileDescriptor);
                this.backupInfo = BackupUtil.unzipBackup(this.getCacheDir(), inputStream, true);
                this.showStatus(View.GONE, -1);
                this.recoverButton.setVisibility(View.VISIBLE);

                // An invalid backup relabels the only button as close. Its click then skips the
                // restore, because valid is false.
                if(!this.backupInfo.valid){
                    this.recoverButton.setText(R.string.close);
                    if(this.background == Constant.BACKGROUND_DARKTHEME){
                        this.backupDescText.setTextColor(Color.parseColor("#EEAEEE"));
                    }else{
                        this.backupDescText.setTextColor(Color.parseColor("#CD2990"));//Purple
                    }
                    this.backupDescText.setText(R.string.incorrectzipfile);
                    return;
                }

                long backuptime = 0;
                try{
                    // Only the digits after the header's first ten characters are parsed. A
                    // shorter or null header, or a non-numeric tail, throws, and that exception is
                    // swallowed, so backuptime stays 0.
                    backuptime = Long.parseLong(this.backupInfo.header.substring(10));
                } catch (Exception e) {}

                if(backuptime == 0){
                    this.backupDescText.setText(R.string.nobackuptime);
                    return;
                }

                String datePattern = ShiftUtils.getDatePattern(this, this.dateFormat);
                // Falls back to a fixed month-day-year pattern when no pattern is configured.
                if(datePattern == null || datePattern.length() == 0) datePattern = "MMM dd, yyyy";
                String datestring = BackupUtil.formatDate(this, this.dateFormat, this.language, backuptime, datePattern, this.locale);
                String description = this.backupInfo.description;
                // A description such as "Weekly" gives a text of the form "Weekly\n" followed by
                // the backup-time label, a colon and the date. A null description leaves only the
                // label and the date.
                String backuptimedesc = description != null ? description + "\n" : "";
                String text = backuptimedesc + this.getString(R.string.backuptime) + ": " + datestring;
                this.backupDescText.setText(text);
            } catch (Exception e) {
                this.showStatus(View.GONE, -1);
                // The exception message is appended so the user sees why reading the zip failed.
                String text = this.getString(R.string.incorrectzipfile) + " Exception: " + e.getMessage();
                if(this.background == Constant.BACKGROUND_DARKTHEME){
                    this.backupDescText.setTextColor(Color.parseColor("#EEAEEE"));
                }else{
                    this.backupDescText.setTextColor(Color.parseColor("#CD2990"));//Purple
                }
                this.backupDescText.setText(text);
            }
        }
    }

    /**
     * statusResid is read only when visibility is VISIBLE, so callers pass -1 when hiding.
     */
    public final void showStatus(int visibility, int statusResid) {
        this.statusLayout.setVisibility(visibility);
        if (View.VISIBLE == visibility)
            this.statusText.setText(statusResid);
    }

    /**
     * Holds a strong reference to the activity. The action code chooses between back (0) and
     * recover (1).
     */
    static class ClickHandler implements View.OnClickListener {
        ReceiveZipActivity activity;
        int action;

        ClickHandler(ReceiveZipActivity activity, int action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (action == 1 && activity.backupInfo != null && activity.backupInfo.valid) {
                // The restore directory is the cache directory joined with the header string, so
                // it depends on the header that unzipBackup returned.
                String path = activity.getCacheDir().getPath() + "/" + activity.backupInfo.header;
                boolean success = RestoreThread.restoreFromDirectory(activity, path);
                Toast.makeText(activity, success ? R.string.recover_succ : R.string.recover_fail,
                        Toast.LENGTH_SHORT).show();
            }
            // Runs for every click, whatever the action and whether or not the restore succeeded.
            activity.finish();
        }
    }
}
