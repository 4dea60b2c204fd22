/*
 * Pairs a shift number with a note string.
 */
package dormerix.shifttable;

public class CopyItem
{
    int shift;
    String note;

    CopyItem(int shift, String note) {
        this.shift = shift;
        this.note = note;
    }
}
