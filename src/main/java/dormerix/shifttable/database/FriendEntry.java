/*
 * Friend record whose toString returns the nickname when it is non-empty and the friend id
 * otherwise, so anything that shows it through toString gets a readable label.
 */
package dormerix.shifttable.database;

public class FriendEntry{
	public String friendid;
	public String friendnickname;
	public int friendtype;
	public int friendflag;
	
	public FriendEntry(String friendid, String friendnickname, int friendtype, int friendflag){
		this.friendid = friendid;
		this.friendnickname = friendnickname;
		this.friendtype = friendtype;
		this.friendflag = friendflag;
	}
	
	@Override
	public String toString(){
		if(friendnickname.length() > 0){
			return friendnickname;
		}else{
			return friendid;
		}	
	}
}
