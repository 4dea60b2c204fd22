/*
 * Pairs a FriendRelation with a nickname and an int role, set through the package-private
 * constructor.
 */
package dormerix.shifttable.cloud;

public class FriendEntry {
	FriendRelation relation;
	String nickname;
	int role;

	FriendEntry(FriendRelation relation, String nickname, int role) {
		this.relation = relation;
		this.nickname = nickname;
		this.role = role;
	}
}
