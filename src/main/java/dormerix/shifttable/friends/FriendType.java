/*
 * Defines six integer codes, 0 through 5, that label a friend relationship state, with NONE as
 * zero.
 */
package dormerix.shifttable.friends;

public class FriendType {
    public final static int NONE = 0;
    public final static int FRIEND = 1;
    public final static int WAITYOU = 2;
    public final static int WAITFRIEND = 3;
    public final static int DECLINEBYME = 4;
    public final static int OFFLINE = 5;
}
