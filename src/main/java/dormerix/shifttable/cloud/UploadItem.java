/*
 * Pairs a cloud shift with a flag that marks it for insert or update.
 */
package dormerix.shifttable.cloud;

public class UploadItem {
	static final int FLAG_INSERT = 1;
	static final int FLAG_UPDATE = 2;
	CloudShift shift;
	int flag;
	
	UploadItem(CloudShift shift, int flag) {
		this.shift = shift;
		this.flag = flag;
	}

}
