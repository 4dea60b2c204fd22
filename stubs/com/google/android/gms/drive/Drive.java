// Stand-in for Google Drive Android API (com.google.android.gms.drive.Drive): a small working replacement that
// keeps the files of each signed-in account in a folder on this machine,
// <files dir>/drive-standin/<account e-mail>/appfolder (each file: <id>.data bytes, <id>.properties title/mime type).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    static File accountDir(Context context, GoogleSignInAccount account) {
        return new File(new File(context.getFilesDir(), "drive-standin"), account.getEmail());
    }

    /**
     * Ignores context and account; Drive binds the client to the account.
     */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(accountDir(context, account), context.getCacheDir());
    }
}
