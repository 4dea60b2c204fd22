/*
 * Plain holder for a user's id, nickname, email and integer type, with no behaviour.
 */
package dormerix.shifttable.cloud;

public class CloudUser {
	String userId;
	String nickname;
	String email;
	int userType;

	/**
	 * Package-private, so only this package can create instances; values are stored without
	 * checks.
	 */
	CloudUser(String userId, String nickname, String email, int userType) {
		this.userId = userId;
		this.nickname = nickname;
		this.email = email;
		this.userType = userType;
	}
}
