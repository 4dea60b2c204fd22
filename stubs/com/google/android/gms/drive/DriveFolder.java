// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveFolder): a folder on this machine.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder implements DriveResource {
    final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    public DriveId getDriveId() {
        return new DriveId(dir);
    }
}
