/*
 * Pairs a ShiftRecord with an int action code.
 */
package dormerix.shifttable.cloud;

public class PendingUpload {

	ShiftRecord shift;
	int action;

	PendingUpload(ShiftRecord shift, int action) {
		this.shift = shift;
		this.action = action;
	}
}
