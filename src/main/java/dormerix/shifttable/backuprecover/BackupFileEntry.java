/*
 * Holds one row of a backup-file listing, either a parent-directory row named ".." or a named file
 * with a backup flag and detail text.
 */
package dormerix.shifttable.backuprecover;

import java.io.File;

public class BackupFileEntry{
    String name;
    File file;
    boolean isBackup, isParentDir;
    String detail;
    /**
     * Parent-directory row: isBackup keeps its default false and detail stays null.
     */
    BackupFileEntry(File file) {
        this.file = file;
        name = "..";
        isParentDir = true;
    }
    BackupFileEntry(File file, String name, boolean isBackup, String detail) {
        this.file = file;
        this.name = name;
        this.isBackup = isBackup;
        this.isParentDir = false;
        this.detail = detail;
    }
    
}
