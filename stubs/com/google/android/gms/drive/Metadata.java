// Stand-in for Google Drive Android API (com.google.android.gms.drive.Metadata): the title of a file kept on
// this machine.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final File data;
    private final String title;
    Metadata(File data, String title) {
        this.data = data;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public DriveId getDriveId() {
        return new DriveId(data);
    }
}
