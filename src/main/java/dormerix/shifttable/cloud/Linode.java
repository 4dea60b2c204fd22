/*
 * Base server URL, overridable through the shifttable.server system property.
 */
package dormerix.shifttable.cloud;

public class Linode {

	// Server URL
	public static final String SERVER = System.getProperty("shifttable.server", "http://203.0.113.10/");
}
