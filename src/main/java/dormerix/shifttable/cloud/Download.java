package dormerix.shifttable.cloud;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To download shift data from the server
 *
 */
public class Download {

	/**
	 * Get shift data by connecting to the server
	 * @return A string with shifts data, or null on failure
	 */
	public static String getShifts(String userid) {
		String url = Linode.SERVER + "shift.php?userid=" + userid + "&action=retrieve";

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// Only a 200 response returns data
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			// An exception and a non-200 response both give null, so callers cannot tell them
			// apart.
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Create the shift list from data downloaded from server
	 * @param list JSONArray with shift data from cloud
	 * @return ShiftData list
	 */
	public static ArrayList<CloudShift> getShifts(String userid, JSONArray list) {
		// An empty array gives an empty list, never null.
		ArrayList<CloudShift> shifts = new ArrayList<CloudShift>();
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject job = list.getJSONObject(i);
				String shiftname = job.getString("shiftname");
				String colorstr = job.getString("color");
				String datestr = job.getString("date");
				// An unparsable color or date becomes 0 instead of dropping the shift.
				int color = 0;
				try {
					color = Integer.parseInt(colorstr);
				} catch (Exception e) {
					//Do nothing
				}
				
				int date = 0;
				try {
					date = Integer.parseInt(datestr);
				} catch (Exception e) {
					//Do nothing
				}
				
				CloudShift cshift = new CloudShift(date, shiftname, color, userid);
				shifts.add(cshift);
			} catch (Exception e) {
				//Do nothing here, continue adding
			}
		}
		return shifts;
	}

}
