// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveFile): a file kept on this machine
// (<id>.data and <id>.properties, see Drive).
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    final File data;

    DriveFile(File data) {
        this.data = data;
    }

    public DriveId getDriveId() {
        return new DriveId(data);
    }
}
