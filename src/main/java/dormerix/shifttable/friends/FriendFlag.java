/*
 * Defines the integer constant HIDDEN, with value 1, as a shared flag value.
 */
package dormerix.shifttable.friends;

public class FriendFlag {
    public final static int HIDDEN = 1;
}
