/*
 * Fetches a user's shifts from the server as an encrypted POST and turns a JSON array of shifts
 * into ShiftRecord objects. fetchShifts returns the decrypted reply text, and parseShifts takes an
 * already-parsed JSONArray, so the caller must parse that text in between.
 */
package dormerix.shifttable.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

public class CloudShiftApi {

	public static String fetchShifts(String userId) {
		String url = Linode.SERVER + "v2/shift_retrieve.php";

		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("userid", userId);
		} catch (Exception e) {
		}

		// The JSON parameters are encrypted under the name "ShiftCalendar" and sent as the single
		// form field params; the reply is decrypted with the same name.
		String encrypted = ParamCodec.encrypt("ShiftCalendar",
				paramJson.toString());
		String postBody = "params=" + encrypted;
		HttpResult result = HttpClient.post(url, postBody);
		if (result.statusCode == 200) {
			return ParamCodec.decrypt("ShiftCalendar",
					result.body);
		}
		// Any status other than 200 gives null, so callers must check before parsing.
		return null;
	}

	public static ArrayList<ShiftRecord> parseShifts(String userId,
			JSONArray shifts) {
		ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
		for (int i = 0; i < shifts.length(); i++) {
			try {
				// An element that is not an object, or lacks any of the four fields, throws and is
				// silently skipped, so the list can be shorter than the array.
				JSONObject shiftObj = shifts.getJSONObject(i);

				String label = shiftObj.getString("shiftname");
				String colorStr = shiftObj.getString("color");
				String dateStr = shiftObj.getString("date");
				String cidStr = shiftObj.getString("cid");

				// Unparseable numbers fall back: color and date become 0 and cid becomes 1, so a
				// cid of "x" gives 1.
				int color = 0;
				try {
					color = Integer.parseInt(colorStr);
				} catch (Exception e) {
				}

				int date = 0;
				try {
					date = Integer.parseInt(dateStr);
				} catch (Exception e) {
				}

				int cid = 1;
				try {
					cid = Integer.parseInt(cidStr);
				} catch (Exception e) {
				}

				shiftList.add(new ShiftRecord(date, label, color, userId, cid));
			} catch (Exception e) {
			}
		}
		return shiftList;
	}
}
