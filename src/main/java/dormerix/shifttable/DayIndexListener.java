/*
 * A single-method callback that passes an implementer a changed integer index.
 */
package dormerix.shifttable;

public interface DayIndexListener {
    void onIndexChanged(int index);
}
