/*
 * Pairs a position in a pattern with a shift value.
 */
package dormerix.shifttable.shiftpattern;

public class PatternItem {
    public int order;
    public int shift;
    
    public PatternItem(int order, int shift)
    {
        this.order = order;
        this.shift = shift;
    }
}
