// Stand-in for Google Drive Android API (com.google.android.gms.drive.Metadata): title and mime type of a
// file kept on this machine.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final File data;
    private final String title;
    private final String mimeType;

    Metadata(File data, String title, String mimeType) {
        this.data = data;
        this.title = title;
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getFileSize() {
        return data.length();
    }

    public DriveId getDriveId() {
        return new DriveId(data);
    }
}
