// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveResource): a file or folder.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
