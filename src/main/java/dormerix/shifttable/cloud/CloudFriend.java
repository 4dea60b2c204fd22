/*
 * Pairs two user ids with one friend-type number for each, all set by the package-private
 * constructor.
 */
package dormerix.shifttable.cloud;

public class CloudFriend
{
	String userid1;
	String userid2;
	int friendtype1;
	int friendtype2;
	
	CloudFriend(String userid1, String userid2, int friendtype1, int friendtype2)
	{
		this.userid1 = userid1;
		this.userid2 = userid2;
		this.friendtype1 = friendtype1;
		this.friendtype2 = friendtype2;
	}
}
