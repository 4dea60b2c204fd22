/*
 * Adds a nickname and an index number to a CloudFriend.
 */
package dormerix.shifttable.cloud;

public class CloudFriendExtend
{
	CloudFriend friend;
	String nickname;
	int userindex;
	
	CloudFriendExtend(CloudFriend friend, String nickname, int userindex)
	{
		// Keeps the caller's object, so later changes to that CloudFriend show here.
		this.friend = friend;
		this.nickname = nickname;
		this.userindex = userindex;
	}
}
