/*
 * Record of a shift pattern: id, start and end dates as ints, name and job; the constructor leaves
 * autoRepeat at 0.
 */
package dormerix.shifttable.database;

public class PatternData{
	
	public long id;
	public int startDate;
	public int endDate;
	public String name;
	public int job;
	public int autoRepeat;
	
	public PatternData(long id, int startDate, int endDate, String name, int job){		
		this.id = id;
		this.startDate = startDate;
		this.endDate = endDate;
		this.name = name;
		this.job = job;
	}
}
