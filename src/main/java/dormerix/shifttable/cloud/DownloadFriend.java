/*
 * Background thread that downloads the shifts of the user id it was given, parses the JSON reply
 * and stores each shift locally under that id. A reply with status ok goes through
 * checkDownloadData; a null reply, status error, any other status or any exception gives the
 * connection-error toast, and updateapp gives its own toast. Every path ends in UIThread, which on
 * the UI thread reloads the customized shift list, redraws the calendar and restores the download
 * button and progress bar.
 */
package dormerix.shifttable.cloud;

import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dormerix.shifttable.CalendarInfo;
import dormerix.shifttable.Day;
import dormerix.shifttable.LoadCalendarThread;
import dormerix.shifttable.MainActivity;
import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.CustomizedDB;
import dormerix.shifttable.db.ShiftDB;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadFriend extends Thread {
	private MainActivity activity;
	private SharedPreferences pref;
	/**
	 * Calendar, animation, calendar info, day cells, title view and nickname are only passed
	 * through to LoadCalendarThread when the calendar is redrawn.
	 */
	private Calendar calendar;
	private Animation anim;
	private CalendarInfo cinfo;
	private Day[] days;
	private TextView tv_calendartitle;
	private String nickname;
	private String userid;
	private Button btn_download;
	private ProgressBar pb_download;
	
	public DownloadFriend(MainActivity activity, SharedPreferences pref, Calendar calendar, Animation anim, CalendarInfo cinfo,
			Day[] days, String userid, TextView tv_calendartitle, String nickname, Button btn_download, ProgressBar pb_download) {
		this.activity = activity;
		this.pref = pref;
		this.calendar = calendar;
		this.anim = anim;
		this.cinfo = cinfo;
		this.days = days;
		this.tv_calendartitle = tv_calendartitle;
		this.nickname = nickname;
		this.userid = userid;
		this.btn_download = btn_download;
		this.pb_download = pb_download;
	}
	
	@Override
	public void run() {
		String result = Download.getShifts(userid);
		if (result == null) {
			CloudUtil.showToastMessage(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_SHORT);
			UIThread();
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");

				// Execution status
				if (status.equals("ok")) {
					JSONArray array = jo.getJSONArray("shifts");
					ArrayList<CloudShift> shifts = Download.getShifts(userid, array);
					checkDownloadData(shifts);
					// Returning here skips the error message below; checkDownloadData shows its
					// own result and calls UIThread itself.
					return;
				} else if (status.equals("error")) {
					// Falls through to the connection error message
				} else if (status.equals("updateapp")) {
					CloudUtil.showToastMessage(activity, activity.getString(R.string.updateapp), Toast.LENGTH_LONG);
					UIThread();
					return;
				}
			} catch (Exception e) {
				//Do nothing here
			}
			// Reached for status error, an unrecognized status, or any exception in the try block,
			// including one thrown while shifts are being stored.
			CloudUtil.showToastMessage(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_SHORT);
			UIThread();
		}
	}
	
	/**
 	 * Check shifts downloaded and store to local database
 	 * @param cloudlist shift list downloaded from cloud
 	 */
	private void checkDownloadData(final List<CloudShift> cloudlist) {
		if (cloudlist.size() != 0) {
			//For each data in download list, store it to database
			for (int i = 0; i < cloudlist.size(); i++) {
				CloudShift clouditem = cloudlist.get(i);
				// getShiftByName returns -1 for a name not known locally; the shift is then
				// created in CustomizedDB with the downloaded color, and the value it returns is
				// used as the shift.
				int shift = Util.getShiftByName(activity, clouditem.shiftname);
				if (shift == -1) {
					int color = clouditem.color;
					shift = CustomizedDB.storeRecord(activity, clouditem.shiftname, color, -1);
				}

				// Shifts are stored under the downloaded user's id, unlike DownloadThread.
				ShiftDB.storeRecord(activity, clouditem.date, shift, userid);
			}
			
			//Inform user that download completed
			CloudUtil.showToastMessage(activity, activity.getString(R.string.downloadcompleted), Toast.LENGTH_SHORT);
			UIThread();
		} else {
			//Inform user that no data to download
			CloudUtil.showToastMessage(activity, activity.getString(R.string.nothingdownload), Toast.LENGTH_SHORT);
			UIThread();
		}
	}
	
	private void UIThread() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Refresh the calendar
				activity.customizedlist = CustomizedDB.getAllRecords(activity);
				LoadCalendarThread thread = new LoadCalendarThread(activity, pref, calendar, anim,
						cinfo, days, null, userid, tv_calendartitle, nickname, activity.customizedlist, false);
				// threadKernel is called directly instead of starting the thread, so the redraw
				// runs here on the UI thread before the button is re-enabled.
				thread.threadKernel();
				pb_download.setVisibility(View.GONE);
				btn_download.setEnabled(true);
			}
		});
	}
}
