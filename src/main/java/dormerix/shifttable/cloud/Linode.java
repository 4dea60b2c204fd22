package dormerix.shifttable.cloud;

public class Linode {

	// Server URL
	public static final String SERVER = "http://203.0.113.10/";
}
