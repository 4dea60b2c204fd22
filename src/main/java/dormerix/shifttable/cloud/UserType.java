/*
 * Holds one package-visible user-type constant, FREE, with value 1.
 */
package dormerix.shifttable.cloud;

public class UserType {
	static final int FREE = 1;
}
