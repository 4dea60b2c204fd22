package dormerix.shifttable.database;

/**
 * An auto-repeat entry linking a cid to a pattern pid
 */
public class AutoRepeat {
    public int cid;
    public long pid;

    public AutoRepeat(int cid, long pid) {
        this.cid = cid;
        this.pid = pid;
    }
}
