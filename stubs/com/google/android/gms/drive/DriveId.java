// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveId): names a file or folder kept
// on this machine (see Drive).
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }
}
