/*
 * Runs off the main thread to push the device's local shifts to a remote server using HTTP GET
 * requests. It first fetches the user's cloud shifts and compares each local shift against them by
 * date, which yields a list of inserts and updates. That list is sent one item at a time and stops
 * at the first failure, after which the server is asked to clear data older than the local start
 * date. All screen changes go through UIThread, which posts work to the activity's UI thread; any
 * call with gone set ends the visible progress.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.Shift;
import dormerix.shifttable.db.ShiftDB;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadThread extends Thread {
	Activity activity;
	SharedPreferences pref;
	CloudAccount account;
	ArrayList<UploadItem> uploadlist;
	
	LinearLayout ll_state;
	TextView tv_state;
	Button btn_upload;
	
	/**
	 * ll_state may be null, in which case finishing calls leave the status bar and the upload
	 * button untouched.
	 */
	UploadThread(Activity activity, SharedPreferences pref, CloudAccount account,
			LinearLayout ll_state, TextView tv_state, Button btn_upload) {
		this.activity = activity;
		this.pref = pref;
		this.account = account;
		this.ll_state = ll_state;
		this.tv_state = tv_state;
		this.btn_upload = btn_upload;
	}
	
	@Override
	public void run() {
		UIThread(null, -1, activity.getString(R.string.connecttoserver), false);
		// A null result is treated as a connection failure.
		String result = Download.getShifts(account.userid);
		if (result == null) {
			UIThread(activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG, null, true);
			return;
		} else {
			try {
				// The reply must carry a status. "ok" continues, and "updateapp" shows its own
				// message. "error", any other status, or a parse exception falls through to the
				// generic error below.
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");
				if (status.equals("ok")) {
					JSONArray array = jo.getJSONArray("shifts");
					ArrayList<CloudShift> shifts = Download.getShifts(account.userid, array);
					// checkUploadData reports its own outcome, so the generic error must be
					// skipped.
					checkUploadData(shifts, account.userid);
					return;
				} else if (status.equals("error")) {
					
				} else if (status.equals("updateapp")) {
					UIThread(activity.getString(R.string.updateapp), Toast.LENGTH_LONG, null, true);
					return;
				}
			} catch (Exception e) {
				
			}
			UIThread(activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG, null, true);
			return;
		}
	}
	
	private void checkUploadData(ArrayList<CloudShift> cloudlist, String userid) {
		UIThread(null, -1, activity.getString(R.string.connected), false);
		// The first-day preference defaults to 1. It shapes the UploadData whose startdate is
		// later used as the clearing cutoff.
		int firstday = pref.getInt("PREF_FIRSTDAY", 1);
		UploadData uploaddata = ShiftDB.getUploadData(activity, firstday);
		uploadlist = new ArrayList<UploadItem>();
		for (int i=0; i<uploaddata.locallist.size(); i++) {
			Shift shift = uploaddata.locallist.get(i);
			// Name and color are filled in before the comparison so they match the form stored in
			// the cloud list.
			shift.shiftname = Util.getShiftName(activity, shift.shift);
			shift.color = Util.getShiftColorForCloud(activity, shift.shift);
			UploadItem uploaditem = checkLocalItem(shift, cloudlist, userid);
			if (uploaditem != null) {
				uploadlist.add(uploaditem);
			}
		}
		int uploadsize = uploadlist.size();
		if (uploadsize > 0) {
			for (int i=0; i<uploadsize; i++) {
				// Progress shows the count after each success; with five items, the second success
				// shows "(2/5)".
				boolean succflag = upload(uploadlist.get(i));
				if (!succflag) {
					UIThread(activity.getString(R.string.failupload), Toast.LENGTH_LONG, null, true);
					break;
				} else {
					UIThread(null, -1, activity.getString(R.string.uploading)+" ("+(i+1)+"/"+uploadsize+")", false);
				}
				// Only the last item ends the loop with the completion toast; with three items
				// this happens at i == 2.
				if (i == uploadlist.size()-1) {
					UIThread(activity.getString(R.string.uploadcompleted), Toast.LENGTH_LONG, null, true);
					break;
				}
			}
		} else {
			UIThread(activity.getString(R.string.noupdateisrequired), Toast.LENGTH_SHORT, null, true);
		}
		// Runs whether the uploads succeeded, failed partway or were not needed.
		clearOldData(uploaddata.startdate);
	}
	
	/**
	 * Returns true only on HTTP 200 with status "ok". On "updateapp" it shows that message and
	 * still returns false, so the caller also reports a failed upload.
	 */
	private boolean upload(UploadItem uploaditem) {
		CloudShift shift = uploaditem.shift;
		int flag = uploaditem.flag;
		String action = "update";
		if (flag == UploadItem.FLAG_INSERT) {
			action = "insert";
		}
		String shiftname = shift.shiftname;
		try {
			// Only the shift name is URL-encoded; if UTF-8 encoding throws, the single-argument
			// encode is used instead.
			shiftname = URLEncoder.encode(shift.shiftname, "UTF-8");
		} catch (Exception e) {
			shiftname = URLEncoder.encode(shift.shiftname);
		}
		String url = "http://203.0.113.10/shift.php?userid="+shift.userid+"&"+
				"shiftname="+shiftname+"&"+"date="+shift.date+"&"+"color="+shift.color+"&"+
				"action="+action;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String resStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");
				if (status.equals("ok")) {
					return true;
				} else if (status.equals("error")) {
					
				} else if (status.equals("updateapp")) {
					UIThread(activity.getString(R.string.updateapp), Toast.LENGTH_LONG, null, true);
				}
			}
		} catch (Exception e) {
		} finally {
			// Shutting down in finally releases the client's connections on every path, including
			// early returns.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
	
	/**
	 * The response and any exception are ignored, so clearing failures are never reported.
	 */
	private void clearOldData(int cleardate) {
		String url = "http://203.0.113.10/shift.php?userid="+account.userid+"&cleardate="+
				cleardate+"&action=clearolddata";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			httpClient.execute(request);
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Uses the first cloud shift with the same date. No match gives an insert. A match whose name
	 * or color differs is overwritten with the local values and queued as an update. An identical
	 * match returns null, so nothing is uploaded.
	 */
	private UploadItem checkLocalItem(Shift shift, ArrayList<CloudShift> cloudlist, String userid) {
		CloudShift clouditem = null;
		for (int i=0; i<cloudlist.size(); i++) {
			CloudShift tmp = cloudlist.get(i);
			if (tmp.date == shift.date) {
				clouditem = tmp;
				break;
			}
		}
		UploadItem item = null;
		if (clouditem == null) {
			CloudShift item1 = new CloudShift(shift.date, shift.shiftname, shift.color, userid);
			item = new UploadItem(item1, UploadItem.FLAG_INSERT);
		} else {
			if (!clouditem.shiftname.equals(shift.shiftname) || clouditem.color != shift.color) {	
				clouditem.shiftname = shift.shiftname;
				clouditem.color = shift.color;
				item = new UploadItem(clouditem, UploadItem.FLAG_UPDATE);
			}
		}
		return item;
	}
	
	/**
	 * A null toastmsg skips the toast, which makes the -1 duration harmless. gone hides the status
	 * bar and re-enables the button, and progressmsg replaces the status text.
	 */
	private void UIThread(final String toastmsg, final int duration, final String progressmsg, final boolean gone) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toastmsg != null) {
					Toast.makeText(activity, toastmsg, duration).show();
				}
				if (gone && ll_state != null) {
					ll_state.setVisibility(LinearLayout.GONE);
					btn_upload.setEnabled(true);
				}
				if (progressmsg != null) {
					tv_state.setText(progressmsg);
				}
			}
		});
	}

}
