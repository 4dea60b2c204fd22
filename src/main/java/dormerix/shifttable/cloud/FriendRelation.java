/*
 * Holds two user id strings and two int types, set through the package-private constructor.
 */
package dormerix.shifttable.cloud;

public class FriendRelation {
	String userId1;
	String userId2;
	int type1;
	int type2;

	FriendRelation(String userid1, String userid2, int type1, int type2) {
		this.userId1 = userid1;
		this.userId2 = userid2;
		this.type1 = type1;
		this.type2 = type2;
	}
}
