package dormerix.shifttable.db;

public class Pattern{
	
	public long pid;
	public int startdate;
	public int enddate;
	public String name;
	
	public Pattern(long pid, int startdate, int enddate, String name){		
		this.pid = pid;
		this.startdate = startdate;
		this.enddate = enddate;
		this.name = name;
	}
}
