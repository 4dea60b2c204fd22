package dormerix.shifttable.db;

public class Customized {
	public String name;
	public String color;
	public int shift;
	public int notshow;
	
	public Customized(String name, String color, int shift, int notshow) {
		this.name = name;
		this.color = color;
		this.shift = shift;
		this.notshow = notshow;
	}
	
	public Customized() {
		this.name = "";
		this.color = "#00000000";
		this.shift = -1;
		this.notshow = 0;
	}

}
