/*
 * Package-private record of one cloud user's id, email, nickname and numeric user type.
 */
package dormerix.shifttable.cloud;

public class CloudAccount
{
	String userid;
	String nickname;
	String email;
	int usertype;
	
	/**
	 * Arguments take email before nickname, which is not the field order.
	 */
	CloudAccount(String userid, String email, String nickname, int usertype)
	{
		this.userid = userid;
		this.email = email;
		this.nickname = nickname;
		this.usertype = usertype;
	}
}
