/*
 * Lets the user create, list, restore and delete backups of the app's data, either in a Google
 * Drive app folder or in a directory on external storage, chosen by a spinner whose position is
 * kept in mediaMode (0 Drive, 1 storage). On the Drive path, connectDrive reuses or requests an
 * account with the app-folder scope. onAccountReady builds the Drive clients and calls syncDrive,
 * which calls reloadDriveList to fill driveItems; createDriveBackup uploads a zip and
 * restoreFromDrive downloads, unzips and restores one. On the storage path, checkStoragePermission
 * leads to showSdcardView, and LoadListTask runs loadBackupList off the UI thread and installs
 * backupAdapter when it finishes; item clicks then browse folders or open the recover, unzip and
 * delete dialogs. The busy flag is raised by Drive operations and cleared on each of their exits,
 * and the backup and sign-out buttons check it.
 */
package dormerix.shifttable.backuprecover;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.ShiftUtils;

public class BackupRecoverActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult or requestPermissions and matched again in
     * onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUESTCODE_DRIVESIGNIN = 3;
    private static final int REQUESTCODE_REGAIN_AUTHORIZATION = 5;
    private static final int REQUESTCODE_REQUEST_WRITE_PERMISSION = 101;
    /**
     * Preference key under which createDriveBackup stores the epoch milliseconds of the last
     * successful Drive upload.
     */
    private static final String PREF_LASTDRIVEBACKUPTIME = "PREF_LASTDRIVEBACKUPTIME";
    /**
     * Name of the subdirectory that restoreFromDrive expects the downloaded zip to unpack into
     * inside the cache dir; the restore then reads cacheDir/drivebackup.
     */
    private static final String DRIVEBACKUPFOLDER = "drivebackup";

    /**
     * Storage directory currently listed; showSdcardView resets it to the backup folder and the
     * item clicks and dirView move it. The backup button compares it to backupDirPath before
     * creating a backup here.
     */
    protected File currentDir;
    /**
     * Rebuilt by loadBackupList on a background thread and only attached to the ListView in
     * onPostExecute, on the UI thread.
     */
    protected BackupFileAdapter backupAdapter;
    protected ListView backupListView;

    /**
     * Lists one directory: onPreExecute shows its path relative to rootDir, doInBackground builds
     * the entries, and onPostExecute attaches the new adapter, so the list view never sees a
     * half-built entry list.
     */
    protected class LoadListTask extends AsyncTask<Void, Void, Void> {
        File dir;
        LoadListTask(File dir) {
            this.dir = dir;
        }
        @Override
        protected void onPreExecute() {
            // toRelativePath depends on rootPathLength, which showSdcardView sets before any task
            // is started.
            dirView.setText(toRelativePath(dir.getPath()));
        }
        @Override
        protected Void doInBackground(Void... params) {
            loadBackupList(dir);
            return null;
        }
        @Override
        protected void onPostExecute(Void none) {
            backupListView.setAdapter(backupAdapter);
        }
    }

    /**
     * Writes a new timestamped backup through AutoBackupThread.backupToStorage and reloads the
     * listing in the same background pass, so the new entry appears when the task ends. A null
     * path means the backup failed and only a toast reports it.
     */
    class CreateBackupTask extends AsyncTask<Void, Void, Void> {
        File dir;
        String backupPath;
        CreateBackupTask(File dir) {
            this.dir = dir;
        }
        @Override
        protected Void doInBackground(Void... params) {
            long now = Calendar.getInstance().getTimeInMillis();
            backupPath = AutoBackupThread.backupToStorage(BackupRecoverActivity.this, now);
            loadBackupList(dir);
            return null;
        }
        @Override
        protected void onPostExecute(Void none) {
            backupListView.setAdapter(backupAdapter);
            // Hides the status overlay that the backup button showed before starting this task.
            showStatus(View.GONE, -1);
            if (backupPath == null) {
                Toast.makeText(BackupRecoverActivity.this, R.string.backup_fail,
                               Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Id of the fallback "return" menu item, which is added only when there is no action bar.
     */
    private final int returnMenuId = 1;

    private Locale locale;
    private String backupDirPath;
    private File rootDir;
    private int rootPathLength;
    private boolean hasActionBar;
    private TextView dirView, emptyView, descView, accountNameView;
    private SharedPreferences prefs;
    private Button createBackupButton, signOutButton, manualButton;
    private SignInButton signInButton;
    private Spinner mediaSpinner;
    private LinearLayout rootView, listBodyLayout, userInfoLayout,
            statusLayout;
    /**
     * Name returned by createDriveBackupZip for a zip in the cache dir. The upload callback reads
     * the file from there and also uses the name as the Drive file title.
     */
    private String backupFileName;
    /**
     * True while a Drive operation is in flight. Each success and failure callback resets it, and
     * the Drive-mode backup button and the sign-out button refuse to act while it is set.
     */
    private boolean busy = false;

    /**
     * Mirrors the spinner position: 0 is Drive and 1 is storage. reloadDriveList checks it so that
     * a late Drive result does not redraw the shared widgets while storage is shown.
     */
    private int mediaMode;
    /**
     * Set to 1 when the BACKUPMEDIA setting is "1"; onStart connects to Drive only while it is 0.
     */
    private int defaultMedia = 0;
    private int backgroundTheme;
    private int dateFormat;
    private String language;
    /**
     * Set by connectDrive so that selecting Drive in the spinner again does not reconnect each
     * time.
     */
    private boolean signInAttempted = false;

    // Google Drive related.
    private GoogleSignInAccount googleAccount;
    private GoogleSignInClient signInClient;
    private DriveResourceClient driveResourceClient;

    private DriveFolder appFolder;
    private DriveClient driveClient;
    /**
     * Buffer backing the Metadata objects in driveItems. It is released when replaced and in
     * onDestroy, and driveItems is refilled from the new buffer in the same step.
     */
    private MetadataBuffer driveFileBuffer; // Drive file list.

    // Our data source.
    private ArrayList<Metadata> driveItems;
    private ArrayList<BackupFileEntry> backupItems;

    /**
     * Strips the rootDir prefix, for example rootDir "/storage/emulated/0" (length 19) turns
     * "/storage/emulated/0/ShiftScheduleCalendar/backup" into "/ShiftScheduleCalendar/backup".
     * rootDir itself becomes "" and is shown as "/". The path must start with rootDir.
     */
    private String toRelativePath(String path) {
        path = path.substring(rootPathLength);
        if (0 == path.length()) path = "/";
        return path;
    }

    /**
     * Does nothing without a client. The account, both Drive clients and the Drive list are
     * cleared only in the completion callback, after which the sign-in button is shown again.
     * Exceptions from starting the sign-out are swallowed.
     */
    private void signOut() {
        if (null == signInClient) return;
        try {
            Task<Void> task = signInClient.signOut();
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                    googleAccount = null;
                    driveResourceClient = null;
                    driveClient = null;
                    driveItems.clear();
                    createBackupButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    listBodyLayout.setVisibility(View.GONE);
                    userInfoLayout.setVisibility(View.GONE);
                    accountNameView.setText("");
                    signInButton.setVisibility(View.VISIBLE);
                }});
        } catch (Exception e) {}
    }

    /**
     * msgId is read only when showing the overlay, so callers that hide it pass -1.
     */
    private void showStatus(int visibility, int msgId) {
        statusLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            TextView view = (TextView)statusLayout.findViewById(R.id.tv_status);
            view.setText(msgId);
        }
    }

    /**
     * Raises busy before building the clients. From here syncDrive and reloadDriveList clear it on
     * success or failure, or this method clears it when a client cannot be obtained.
     */
    private void onAccountReady(GoogleSignInAccount account) {
        busy = true;
        driveResourceClient = Drive.getDriveResourceClient(BackupRecoverActivity.this, account);
        driveClient = Drive.getDriveClient(BackupRecoverActivity.this, account);
        if (driveResourceClient == null || driveClient == null) { // Fail.
            showStatus(View.GONE, -1);
            Toast.makeText(BackupRecoverActivity.this, R.string.failedgetfilelist,
                           Toast.LENGTH_LONG).show();
            busy = false;
            return;
        }
        // Show account name.
        accountNameView.setText(account.getEmail());
        // The account widgets are switched only in Drive mode, so a sign-in that finishes after
        // the user moved to storage does not show Drive controls over the storage view.
        if (mediaMode == 0) {
            signInButton.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
        }
        // Sync drive, then load the file list.
        syncDrive();
    }

    /**
     * Offers recover, cancel and delete for one Drive file. Recover opens it read-only, unzips it
     * into the cache dir and restores from cacheDir/drivebackup, then closes the activity. Delete
     * removes the file and lets reloadDriveList refresh the list and clear busy.
     */
    private void restoreFromDrive(final Metadata metadata) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.drive_recoverdelete);
        builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                busy = true;
                showStatus(View.VISIBLE, R.string.recovering);
                DriveFile driveFile = metadata.getDriveId().asDriveFile();
                driveResourceClient.openFile(driveFile, DriveFile.MODE_READ_ONLY)
                    .addOnSuccessListener(new OnSuccessListener<DriveContents>() {
                    @Override
                    public void onSuccess(DriveContents contents) {
                        // The restore runs only if extraction succeeded, and the toast reports the
                        // combined result.
                        boolean success = BackupUtil.extractZip(getCacheDir(), contents.getInputStream());
                        if (success) {
                            String unzipPath = getCacheDir().getPath() + "/" + DRIVEBACKUPFOLDER;
                            success = RestoreThread.restoreFromDirectory(BackupRecoverActivity.this, unzipPath);
                        }
                        showStatus(View.GONE, -1);
                        int resId = (success) ? R.string.recover_succ : R.string.recover_fail;
                        // Read-only contents are released with discard, since nothing was written
                        // to them.
                        driveResourceClient.discardContents(contents);
                        Toast.makeText(BackupRecoverActivity.this, resId, Toast.LENGTH_LONG).show();
                        busy = false;
                        // The activity closes after the restore attempt whether it succeeded or
                        // not; only a failure to open the file keeps it open.
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(Exception e) {
                        showStatus(View.GONE, -1);
                        Toast.makeText(BackupRecoverActivity.this, R.string.recover_fail,
                                       Toast.LENGTH_LONG).show();
                        busy = false;
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel.
            }
        });
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                busy = true;
                showStatus(View.VISIBLE, R.string.deleting);
                DriveFile driveFile = metadata.getDriveId().asDriveFile();
                driveResourceClient.delete(driveFile).addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void none) {
                        // reloadDriveList hides the status overlay and clears busy once the new
                        // listing arrives.
                        reloadDriveList(); // 刷新下
                    }
                }).addOnFailureListener(new OnFailureListener(){
                    public void onFailure(Exception e) {
                        showStatus(View.GONE, -1);
                        Toast.makeText(BackupRecoverActivity.this, R.string.faileddelete,
                                Toast.LENGTH_LONG).show();
                        busy = false;
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Options for a zipped backup file. Unzip starts UnzipThread and registers restoreReceiver,
     * which reloads the listing when the finishing broadcast arrives. Delete removes the file and
     * reloads currentDir right away.
     */
    private void showZipOptions(final BackupFileEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unzipdeletethisfile);
        builder.setPositiveButton(R.string.unzip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showStatus(View.VISIBLE, R.string.unzipping);
                UnzipThread thread = new UnzipThread(BackupRecoverActivity.this, statusLayout,
                                                     entry.file);
                thread.start();
                // register a broadcase receiver to catch finish message
                IntentFilter intentFilter = new IntentFilter();
                // restoreReceiver reacts only to broadcasts with this action, unregisters itself
                // on the first one and reloads currentDir.
                intentFilter.addAction("dormerix.shiftschedule.BACKUPLOADLISTVIEW");
                registerReceiver(restoreReceiver, intentFilter);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel.
            }
        });
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                entry.file.delete();
                (new LoadListTask(currentDir)).execute();
            }
        });
        builder.show();
    }

    /**
     * Long-press menu for a backup folder: position 0 names the backup and position 1 shares it.
     * The share target is a zip beside the folder, so "/x/backup/autobackup123" yields
     * "/x/backup/autobackup123.zip".
     */
    private void showBackupActions(final BackupFileEntry entry, final String name) {
        final AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        ListView actions = new ListView(this);
        ArrayList<String> actionList = new ArrayList<String>();
        actionList.add(getString(R.string.namebackup));
        actionList.add(getString(R.string.compressandmail));
        actions.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem_actions,
                                                    R.id.tv_action, actionList));
        actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position) {
                    case 0: {// Name this backup.
                        renameBackup(entry, name);
                        break;
                    } case 1: { // Send backup.
                        BackupUtil.shareBackup(BackupRecoverActivity.this, entry.file.getPath(),
                                        entry.file.getParent() + "/" + entry.file.getName() + ".zip");
                        (new LoadListTask(currentDir)).execute();
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setView(actions);
        dialog.show();
    }

    /**
     * Default Google sign-in plus only the Drive app-folder scope, which is the scope connectDrive
     * later checks for.
     */
    private GoogleSignInClient buildSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Returns the first line of the file, or "" when the file is empty or reading throws an
     * IOException. loadBackupList uses it for the label stored in backupname.txt.
     */
    private String readFirstLine(File file) {
        String data = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            data = reader.readLine();
            if (data == null) data = "";
            isr.close();
        } catch (IOException ex) {
            data = "";
        }
        return data;
    }

    /**
     * One-shot receiver paired with the registration in showZipOptions; each unzip registers it
     * again.
     */
    private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(restoreReceiver);
            (new LoadListTask(currentDir)).execute();
        }
    };

    /**
     * Options for a backup folder. The summary is built from the shift.db inside the folder, and
     * recover runs RestoreThread on the folder path.
     */
    private void showFolderOptions(final BackupFileEntry entry) {
        String msg = BackupUtil.buildRecoverSummary(this, entry.file.getPath() + "/shift.db",
                language);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showStatus(View.VISIBLE, R.string.recovering);
                RestoreThread thread = new RestoreThread(BackupRecoverActivity.this, statusLayout,
                                                         entry.file.getPath());
                thread.start();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel.
            }
        });
        // The "autobackup" folder gets no delete button, so the system auto-backup cannot be
        // removed from this dialog.
        if (!entry.file.getName().equals("autobackup")) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ShiftUtils.deleteRecursively(entry.file);
                    (new LoadListTask(currentDir)).execute();
                }
            });
        }
        builder.show();
    }

    /**
     * Stores a user label in backupname.txt inside the backup folder; loadBackupList reads it back
     * with readFirstLine to build the caption.
     */
    private void renameBackup(final BackupFileEntry entry, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.namebackup);

        final EditText input = new EditText(this);
        if (name.length() > 0) {
            input.setHint(name);
            input.setText(name);
        } else {
            input.setHint(R.string.unnamed);
        }
        builder.setView(input);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getEditableText().toString();
                // Empty input closes the dialog without writing, so an existing label stays. Write
                // errors are ignored and the listing is then not refreshed.
                if (0 == input.length()) return;
                try {
                    String filePath = entry.file.getPath() + "/backupname.txt";
                    FileWriter writer = new FileWriter(filePath);
                    writer.write(name);
                    writer.close();
                    (new LoadListTask(currentDir)).execute(); // refresh the view.
                } catch (Exception e) {}
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Reuses the last signed-in account when it already holds the app-folder scope. An account
     * without the scope triggers a permission request that returns through onActivityResult with
     * REQUESTCODE_REGAIN_AUTHORIZATION. With no account nothing happens here, and the sign-in
     * button has to be used.
     */
    private void connectDrive() {
        if (null == signInClient) signInClient = buildSignInClient();

        if (null == signInClient) {
            Toast.makeText(BackupRecoverActivity.this, R.string.failedlogingoogledrive,
                           Toast.LENGTH_LONG).show();
            return;
        }
        Set<Scope> requiredScope = new HashSet<>(1);
        requiredScope.add(Drive.SCOPE_APPFOLDER);
        googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        // With a one-element set, containsAll means the account has been granted the app-folder
        // scope.
        if (googleAccount != null && googleAccount.getGrantedScopes().containsAll(requiredScope)) {
            try {
                showStatus(View.VISIBLE, R.string.connecting);
                onAccountReady(googleAccount);
            } catch (Exception e) {
                ShiftUtils.showMessage(this, Toast.LENGTH_SHORT,
                        getString(R.string.driveerror) + " -(1) " + e.getMessage());
                signOut();
            }
        } else if (googleAccount != null) {
            try {
                // This branch is reached only when the granted scopes lack the app-folder scope,
                // so hasPermissions rechecks before asking.
                if (!GoogleSignIn.hasPermissions(googleAccount,
                        Drive.SCOPE_APPFOLDER)) {
                    GoogleSignIn.requestPermissions(BackupRecoverActivity.this,
                            REQUESTCODE_REGAIN_AUTHORIZATION, googleAccount,
                            Drive.SCOPE_APPFOLDER);
                }
            } catch (Exception e) {
                ShiftUtils.showMessage(this, Toast.LENGTH_SHORT,
                        getString(R.string.driveerror) + " -(2) " + e.getMessage());
                signOut();
            }
        }
        // Set even when no account was found, so the spinner does not retry; signing in is then
        // left to the button.
        signInAttempted = true;
    }

    /**
     * Switches the shared widgets to Drive mode and shows whatever driveItems already holds,
     * without fetching. When the list is empty the empty text stays hidden here; only
     * reloadDriveList shows it.
     */
    private void showDriveView() {
        if (googleAccount == null) {
            // Not signed-in.
            driveItems.clear();
            signInButton.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.GONE);
            createBackupButton.setVisibility(View.GONE);
        } else { // Signed in.
            signInButton.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            accountNameView.setText(googleAccount.getEmail());
            createBackupButton.setVisibility(View.VISIBLE);
        }

        // In any case we still update the text.
        descView.setText(R.string.backuplist_desc_drive);
        // The directory path applies only to storage mode.
        dirView.setVisibility(View.GONE);
        createBackupButton.setText(R.string.createbackupgdrive);
        // One ListView serves both modes, so its click handlers are swapped with each mode change.
        backupListView.setOnItemClickListener(driveClickListener);
        backupListView.setOnItemLongClickListener(driveLongClickListener);
        if (driveItems.size() == 0) {
            emptyView.setVisibility(View.GONE);
            listBodyLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listBodyLayout.setVisibility(View.VISIBLE);
            DriveBackupAdapter adapter = new DriveBackupAdapter(this, driveItems);
            backupListView.setAdapter(adapter);
        }
    }

    /**
     * On API 23 and later without write access, asks for write and read access and returns.
     * onRequestPermissionsResult then shows the storage view or moves the spinner back to Drive.
     */
    private void checkStoragePermission() {
        // On Android 6.0+, we need request WRITE_EXTERNAL_STORAGE
        // and READ_EXTERNAL_STORAGE manually.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!ShiftUtils.isPermissionGranted(this, permission)) {
                Toast.makeText(BackupRecoverActivity.this, R.string.storagepermission,
                               Toast.LENGTH_SHORT).show();
                String[] permissions = {permission, Manifest.permission.READ_EXTERNAL_STORAGE};
                ShiftUtils.requestPermissions(BackupRecoverActivity.this, permissions,
                                              REQUESTCODE_REQUEST_WRITE_PERMISSION);
                return;
            }
        }
        showSdcardView();
    }

    /**
     * A null rootDir leaves only an error text. Otherwise it computes rootPathLength and
     * backupDirPath and lists the backup folder.
     */
    private void showSdcardView() {
        signInButton.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);
        if (null == rootDir) {
            createBackupButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.sdcardfail);
            listBodyLayout.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        listBodyLayout.setVisibility(View.VISIBLE);
        descView.setText(R.string.backuplist_desc_sdcard);
        dirView.setVisibility(View.VISIBLE);
        createBackupButton.setVisibility(View.VISIBLE);
        createBackupButton.setText(R.string.createbackupsdcard);
        backupListView.setOnItemClickListener(folderClickListener);
        backupListView.setOnItemLongClickListener(folderLongClickListener);
        // Must be set before LoadListTask runs, because its onPreExecute calls toRelativePath.
        rootPathLength = rootDir.getPath().length();
        backupDirPath = rootDir.getPath() + "/ShiftScheduleCalendar/backup";
        // Each entry into storage mode starts again at the backup folder, whatever was browsed
        // before.
        currentDir = new File(backupDirPath);
        (new LoadListTask(currentDir)).execute();
    }

    /**
     * Asks Drive to sync before listing so that changes made elsewhere appear. On success
     * reloadDriveList clears busy; on failure this callback clears it.
     */
    private void syncDrive() {
        driveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
            public void onSuccess(Void none) {
                reloadDriveList();
            }
        }).addOnFailureListener(new OnFailureListener(){
           public void onFailure(Exception e) {
               showStatus(View.GONE, -1);
               Toast.makeText(BackupRecoverActivity.this, "Failed to sync: " + e.toString(),
                              Toast.LENGTH_LONG).show();
               busy = false;
           }
        });
    }

    /**
     * Chains getAppFolder and listChildren. It keeps appFolder, which createDriveBackup uploads
     * into, so an upload needs an earlier successful reload. Each exit hides the status and clears
     * busy.
     */
    private void reloadDriveList() {
        showStatus(View.VISIBLE, R.string.loading);
        driveResourceClient.getAppFolder().addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            public void onSuccess(DriveFolder folder) {
                appFolder = folder;
                driveResourceClient.listChildren(folder).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    public void onSuccess(MetadataBuffer buffer) {
                        // The old buffer is released before it is replaced, and driveItems is
                        // rebuilt from the new one in the same callback.
                        if (driveFileBuffer != null) driveFileBuffer.release(); // Free.
                        driveFileBuffer = buffer;
                        driveItems.clear();
                        for (Metadata item : driveFileBuffer) driveItems.add(item);
                        showStatus(View.GONE, -1);
                        busy = false;
                        // In storage mode only the data is refreshed; showDriveView renders
                        // driveItems when Drive is selected again.
                        if (mediaMode == 1) return;
                        createBackupButton.setVisibility(View.VISIBLE);
                        if (driveFileBuffer.getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            listBodyLayout.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            listBodyLayout.setVisibility(View.VISIBLE);
                            DriveBackupAdapter adapter = new DriveBackupAdapter(BackupRecoverActivity.this, driveItems);
                            backupListView.setAdapter(adapter);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener(){
                    public void onFailure(Exception e) {
                        showStatus(View.GONE, -1);
                        Toast.makeText(BackupRecoverActivity.this, R.string.failedgetfilelist,
                                Toast.LENGTH_LONG).show();
                        busy = false;
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener(){
            public void onFailure(Exception e) {
                showStatus(View.GONE, -1);
                Toast.makeText(BackupRecoverActivity.this, R.string.failedgetfilelist,
                               Toast.LENGTH_LONG).show();
                busy = false;
            }
        });
    }

    /**
     * Zips the data on the calling thread into a cache file. It then creates Drive contents,
     * copies the file into them and creates a zip-typed file titled with the same name in
     * appFolder. Finally it records the backup time and reloads the list.
     */
    private void createDriveBackup() {
        busy = true;
        showStatus(View.VISIBLE, R.string.backuping);
        // Zip it first.
        backupFileName = AutoBackupThread.createDriveBackupZip(this);
        if (null == backupFileName) {
            showStatus(View.GONE, -1);
            Toast.makeText(BackupRecoverActivity.this, R.string.failcreatecloudbackupfile,
                           Toast.LENGTH_LONG).show();
            Toast.makeText(BackupRecoverActivity.this, "#5", Toast.LENGTH_LONG).show();
            busy = false;
            return;
        }
        driveResourceClient.createContents().addOnSuccessListener(new OnSuccessListener<DriveContents>(){
            public void onSuccess(DriveContents contents) {
                try {
                    String filePath = getCacheDir().getPath() + "/" + backupFileName;
                    File backupFile = new File(filePath); // File to upload.
                    FileInputStream fis = new FileInputStream(backupFile);
                    OutputStream os = contents.getOutputStream();
                    int ch;
                    while ((ch = fis.read()) != -1) os.write(ch);
                    fis.close();
                    os.close();
                } catch (Exception e) {
                    showStatus(View.GONE, -1);
                    Toast.makeText(BackupRecoverActivity.this, R.string.failedbackup,
                                   Toast.LENGTH_LONG).show();
                    busy = false;
                    return;
                }

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(backupFileName).setMimeType("application/zip").build();
                driveResourceClient.createFile(appFolder, changeSet, contents).addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                    public void onSuccess(DriveFile file) {
                        // Save last backup time.
                        SharedPreferences.Editor editor = prefs.edit();
                        Calendar cal = Calendar.getInstance();
                        // Epoch milliseconds at upload completion, committed synchronously.
                        editor.putLong(PREF_LASTDRIVEBACKUPTIME, cal.getTimeInMillis());
                        editor.commit();

                        // reloadDriveList hides the status overlay and clears busy once the new
                        // file is listed.
                        reloadDriveList();
                    }
                }).addOnFailureListener(new OnFailureListener(){
                    public void onFailure(Exception e) {
                        showStatus(View.GONE, -1);
                        Toast.makeText(BackupRecoverActivity.this, R.string.failedbackup,
                                       Toast.LENGTH_LONG).show();
                        busy = false;
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener(){
            public void onFailure(Exception ex) {
                showStatus(View.GONE, -1);
                Toast.makeText(BackupRecoverActivity.this, R.string.failcreatecloudbackupfile,
                               Toast.LENGTH_LONG).show();
                busy = false;
            }
        });
    }

    /**
     * Builds backupItems for dir: first a parent entry unless dir is rootDir, then the children
     * sorted by path. Non-zip files are skipped and the ".zip" suffix is stripped before the name
     * checks. For example, "autobackup1234567890" gives timeStr "1234567890", a caption of the
     * label (or the unnamed text) plus the backup-time text and the formatted date, and isBackup
     * set to true.
     */
    protected void loadBackupList(File dir) {
        backupItems = new ArrayList<BackupFileEntry>();
        // add parent dir as the first item.
        if (!dir.getPath().equals(rootDir.getPath()))
            backupItems.add(new BackupFileEntry(dir));
        File[] files = dir.listFiles();
        // listFiles returns null when dir cannot be listed; the method then returns before
        // rebuilding backupAdapter, so the previous adapter is attached again.
        if (files == null) return;
        if (files.length > 0) Arrays.sort(files);
        String datePattern = ShiftUtils.getDatePattern(this, dateFormat);
        // Falls back to a fixed pattern when the settings give none or an empty one.
        if (null == datePattern || 0 == datePattern.length()) datePattern = "MMM dd, yyyy";

        for (int i = 0; i < files.length; ++i) {
            boolean isFolder = files[i].isDirectory();
            String folderName = files[i].getName();
            if (!isFolder) {
                int index = folderName.lastIndexOf(".zip");
                if (index == -1) continue;
                folderName = folderName.substring(0, index); // strip '.zip'
            }

            // System autobackup folder.
            if (folderName.equals("autobackup")) {
                String folderStr = getString(R.string.system_autobackup);
                backupItems.add(new BackupFileEntry(files[i], folderStr, true, ""));
                continue;
            }
            // Ten characters or fewer cannot hold the 10-character prefix plus a timestamp, so
            // such entries are plain, non-backup items.
            if (folderName.length() <= 10) {
                backupItems.add(new BackupFileEntry(files[i], folderName, false, ""));
                continue;
            }

            String prefix = folderName.substring(0, 10);
            if (prefix.equals("autobackup") ||
                    folderName.equals(getString(R.string.shiftcalendarbackup))) {
                String timeStr = folderName.substring(10, folderName.length());
                long timeLong = 0;
                try {
                    timeLong = Long.parseLong(timeStr);
                } catch (Exception ex) { // Not backup.
                    if (isFolder) {
                        backupItems.add(new BackupFileEntry(files[i], folderName, false, ""));
                        continue;
                    }
                }
                String detail = "";
                String extra = "";
                // Folders take their label from backupname.txt, while zips get the zip-backup
                // text. The label is also kept as detail for the rename dialog.
                if (isFolder) {
                    File nameFile = new File(files[i].getPath() + "/backupname.txt");
                    if (nameFile.exists()) detail = readFirstLine(nameFile);
                    extra = detail;
                    if (detail.length() == 0) extra = getString(R.string.unnamed);
                } else {
                    extra = getString(R.string.zipbackup);
                }
                extra += ". " + getString(R.string.backuptime) + ":\n";
                String caption = (timeLong > 0)
                        ? extra + BackupUtil.formatDate(this, dateFormat, language, timeLong, datePattern, locale)
                        : files[i].getName();
                backupItems.add(new BackupFileEntry(files[i], caption, true, detail));
            } else {
                // Other loose files are skipped, while other folders stay browsable.
                if (!isFolder) continue;
                backupItems.add(new BackupFileEntry(files[i], folderName, false, ""));
            }
        }
        backupAdapter = new BackupFileAdapter(this, backupItems, backgroundTheme);
    }

    /**
     * A sign-in result resolves the account task and hands the account to onAccountReady, and a
     * regained authorization reuses googleAccount. A break from the switch leads to the shared
     * failure toast below, while a return skips it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case REQUESTCODE_DRIVESIGNIN: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(result);
                showStatus(View.VISIBLE, R.string.connecting);
                task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    public void onSuccess(GoogleSignInAccount account) {
                        onAccountReady(account);
                    }
                }).addOnFailureListener(new OnFailureListener(){
                    public void onFailure(Exception e) {
                        showStatus(View.GONE, -1);
                        Toast.makeText(BackupRecoverActivity.this, R.string.failedlogingoogledrive,
                                       Toast.LENGTH_LONG).show();
                    }
                });
                return;
            } case REQUESTCODE_REGAIN_AUTHORIZATION: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    showStatus(View.VISIBLE, R.string.connecting);
                    onAccountReady(googleAccount);
                } catch (Exception e) {
                    break;
                }
                return;
            }
        }
        showStatus(View.GONE, -1);
        Toast.makeText(BackupRecoverActivity.this, R.string.failedgoogledrive,
                       Toast.LENGTH_LONG).show();
    }


    /**
     * Parent entries move up and non-backup entries descend. A backup zip opens showZipOptions and
     * a backup folder opens showFolderOptions. currentDir is set before the task so that later
     * reloads use the new folder.
     */
    private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BackupFileEntry entry = (BackupFileEntry) parent.getItemAtPosition(position);
            if (entry.isParentDir) {
                currentDir = entry.file.getParentFile();
                (new LoadListTask(entry.file.getParentFile())).execute();
                return;
            }

            if (!entry.isBackup) {
                currentDir = entry.file;
                (new LoadListTask(entry.file)).execute();
                return;
            }

            if (entry.file.isFile())
                showZipOptions(entry);
            else
                showFolderOptions(entry);
        }
    };

    /**
     * Consumes the long press only for backup folders; parent entries, plain folders and zips
     * return false, leaving it unconsumed.
     */
    private AdapterView.OnItemLongClickListener folderLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final BackupFileEntry entry = (BackupFileEntry) parent.getItemAtPosition(position);
            if (entry.isParentDir) return false;
            if (!entry.isBackup) return false;
            if (entry.file.isFile()) return false;
            showBackupActions(entry, entry.detail);
            return true;
        }
    };

    private AdapterView.OnItemClickListener driveClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes driveItems directly; this works because each DriveBackupAdapter
            // is built from that same list.
            restoreFromDrive(driveItems.get(position));
        }
    };

    /**
     * Long presses in Drive mode are never consumed.
     */
    private AdapterView.OnItemLongClickListener driveLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }
    };

    /**
     * Reads the language, date format and theme preferences, then wires the views. The initial
     * spinner selection chooses Drive or storage through the spinner listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasActionBar = false;
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            hasActionBar = true;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        prefs = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
        language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
        dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
        locale = new Locale(language);
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_backuprecover);
        rootDir = ShiftUtils.getExternalStorageDir();

        // create backup button.
        createBackupButton = (Button)findViewById(R.id.btn_backup);
        createBackupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In Drive mode an upload is refused while busy. In storage mode backups are
                // created only while the backup folder itself is listed, so the new entry lands in
                // the shown directory.
                if (mediaMode == 0) {
                    if (busy) {
                        Toast.makeText(BackupRecoverActivity.this, R.string.drivebusy,
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }
                    createDriveBackup();
                } else {
                    // Create in sdcard.
                    if (currentDir.getPath().equals(backupDirPath)) {
                        showStatus(View.VISIBLE, R.string.backuping);
                        (new CreateBackupTask(currentDir)).execute();
                    } else {
                        Toast.makeText(BackupRecoverActivity.this, R.string.createbackupwrongfolder,
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        defaultMedia = 0;
        mediaMode = 0;
        // BACKUPMEDIA equal to "1" makes storage the default medium; any other value or a missing
        // setting keeps Drive.
        Setting setting = SettingDao.getByKey(this, "BACKUPMEDIA");
        if (null != setting && setting.value.equals("1")) {
            defaultMedia = 1;
            mediaMode = 1;
        }
        mediaSpinner = (Spinner)findViewById(R.id.sp_media);
        mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position equals the media mode.
                mediaMode = pos;
                if (mediaMode == 0) {
                    showDriveView();
                    // connectDrive runs at most once from here per activity instance; later
                    // selections reuse its state.
                    if (!signInAttempted) connectDrive();
                } else {
                    checkStoragePermission();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        manualButton = (Button)findViewById(R.id.btn_manual);
        manualButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = "http://manual.example/backuprecover-en.html";
                // A "zh" language code selects the alternate manual page.
                if (language.equalsIgnoreCase("zh")) url = "http://manual.example/backuprecover-zh.html";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        listBodyLayout = (LinearLayout)findViewById(R.id.ll_listbody);

        statusLayout = (LinearLayout)findViewById(R.id.ll_status);
        statusLayout.setVisibility(View.GONE); // Hide initially.

        // Folder related.
        backupListView = (ListView)findViewById(R.id.lv_backuplist);
        emptyView = (TextView)findViewById(R.id.tv_empty);
        dirView = (TextView)findViewById(R.id.tv_dir);
        dirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果已经是根目录，就不用处理了
                if (currentDir.getPath().equals(rootDir.getPath())) return;
                currentDir = currentDir.getParentFile();
                (new LoadListTask(currentDir)).execute();
            }
        });

        descView = (TextView)findViewById(R.id.tv_listview_desc);
        backgroundTheme = prefs.getInt("PREF_BACKGROUND", Constant.BACKGROUND_BLUE);
        rootView = (LinearLayout)findViewById(R.id.rootview);
        ShiftUtils.setBackgroundTheme(rootView, backgroundTheme);

        // 创建自定义style
        int spinnerItemLayout = android.R.layout.simple_spinner_item;
        // The dark theme uses its own spinner item layout and lighter text colors.
        if (backgroundTheme == Constant.BACKGROUND_DARKTHEME) {
            spinnerItemLayout = R.layout.spinner_item_darktheme;
            descView.setTextColor(Color.parseColor("#7497FD"));
            ((TextView)findViewById(R.id.tv_desc)).setTextColor(Color.parseColor("#7497FD"));
            dirView.setTextColor(Color.parseColor("#EEAEEE"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BackupRecoverActivity.this,
                spinnerItemLayout, new String[] {getString(R.string.googledrive), getString(R.string.sdcard)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mediaSpinner.setAdapter(adapter);
        // Selecting mediaMode here runs the listener, which shows the matching view.
        mediaSpinner.setSelection(mediaMode);

        // Google Drive related UI.
        signInButton = (SignInButton)findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The intent comes from the client built in connectDrive, and its result arrives
                // in onActivityResult under REQUESTCODE_DRIVESIGNIN.
                Intent intent = signInClient.getSignInIntent();
                startActivityForResult(intent, REQUESTCODE_DRIVESIGNIN);
            }
        });

        userInfoLayout = (LinearLayout)findViewById(R.id.ll_userinfo);
        accountNameView = (TextView)userInfoLayout.findViewById(R.id.tv_loginname);
        signOutButton = (Button)userInfoLayout.findViewById(R.id.btn_signout);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) {
                    Toast.makeText(BackupRecoverActivity.this, R.string.drivebusy,
                                   Toast.LENGTH_SHORT).show();
                    return;
                }
                signOut();
            }
        });

        // Drive callbacks and showDriveView rely on this list existing.
        driveItems = new ArrayList<Metadata>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an action bar there is no up button, so a menu item offers the same exit.
        if (!hasActionBar)
            menu.addSubMenu(Menu.NONE, returnMenuId, Menu.NONE, R.string.returntopreviouspage);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the last Drive metadata buffer, if any was loaded.
        if (driveFileBuffer != null) driveFileBuffer.release(); // Free buffer
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the fallback item and the action-bar home button finish the activity. Returning
        // true consumes every item.
        if (id == returnMenuId || ((id == android.R.id.home) && hasActionBar)) finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_REQUEST_WRITE_PERMISSION: {
                // Both requested permissions, write first and read second, must be granted before
                // the storage view is shown.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showSdcardView();
                } else {
                    // Storage access was refused, fall back to drive mode.
                    mediaSpinner.setSelection(0);
                    Toast.makeText(BackupRecoverActivity.this, R.string.storagepermission,
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Always attempt to login with google drive if we use google drive by default.
        if (defaultMedia == 0) {
            connectDrive();
        }
    }

}
