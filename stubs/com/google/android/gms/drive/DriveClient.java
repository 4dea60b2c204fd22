// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveClient): the local folder is
// always in sync.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    /**
     * Always succeeds; Drive may refuse sync requests that come too often.
     */
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
