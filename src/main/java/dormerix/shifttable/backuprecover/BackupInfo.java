/*
 * Holds a backup's validity flag, header and description; the fields start false and null.
 */
package dormerix.shifttable.backuprecover;

public class BackupInfo {
    public boolean valid;
    public String header;
    public String description;
}
