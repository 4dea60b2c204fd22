package dormerix.shifttable.db;

public class Friend{
	public String friendid;
	public String friendnickname;
	public int friendtype;
	public int friendflag;
	
	Friend(String friendid, String friendnickname, int friendtype, int friendflag){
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
