/*
 * Fetches the shifts of one user id from the cloud on a worker thread, stores them locally under
 * that id and then rebuilds the main calendar on the UI thread. Most fields hold the main screen's
 * widgets and calendar state so that refreshMainScreen can pass them to a new CalendarLoader. Each
 * path that run handles ends in refreshMainScreen, which also hides the progress bar and
 * re-enables the refresh button, so the screen leaves its loading state after each fetch.
 */
package dormerix.shifttable.cloud;

import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import dormerix.shifttable.CalendarLoader;
import dormerix.shifttable.CalendarState;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.DayIndexListener;
import dormerix.shifttable.MainActivity;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRetrieveThread extends Thread {

	private DayCell[] dayCells;
	private CalendarState calendarState;
	private MainActivity activity;
	private SharedPreferences prefs;
	private TextView statusView;
	private ImageView iconView;
	private String userName;
	private String userId;
	private Animation animation;
	private Calendar calendar;
	private Button refreshButton;
	private ProgressBar progressBar;
	private TextView[] dayViews;

	public CloudRetrieveThread(MainActivity activity,
			SharedPreferences prefs, Calendar calendar,
			Animation animation, CalendarState calendarState,
			DayCell[] dayCells, String userId, TextView statusView,
			ImageView iconView, String userName, Button refreshButton,
			ProgressBar progressBar, TextView[] dayViews) {
		this.activity = activity;
		this.prefs = prefs;
		this.calendar = calendar;
		this.animation = animation;
		this.calendarState = calendarState;
		this.dayCells = dayCells;
		this.statusView = statusView;
		this.iconView = iconView;
		this.userName = userName;
		this.userId = userId;
		this.refreshButton = refreshButton;
		this.progressBar = progressBar;
		this.dayViews = dayViews;
	}

	private void refreshMainScreen() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Refresh main screen.
				activity.shiftList = ShiftEntryDao.getShifts(activity);
				
				// The listener makes the status view visible whenever the loader reports a new day
				// index.
				DayIndexListener listener = new DayIndexListener(){
					@Override
					public void onIndexChanged(int index) {
						statusView.setVisibility(View.VISIBLE);
					}};
					
					
				CalendarLoader calendarLoader = new CalendarLoader(
						activity, prefs, calendar, animation, calendarState,
						dayCells, userId, statusView, iconView, userName,
						activity.shiftList, false, listener, Integer.MAX_VALUE,
						dayViews);
				calendarLoader.buildCalendar();

				// The progress bar and button are reset only after the calendar is built, within
				// the same UI-thread runnable.
				progressBar.setVisibility(View.GONE);
				refreshButton.setEnabled(true);
			}
		});
	}

	private void saveDownloadedShifts(List<ShiftRecord> records) {

		int messageId;
		// no workday
		if (records.size() == 0) {
			messageId = R.string.nothingdownload;
		} else {
			// get shift id using shift name
			for (int i = 0; i < records.size(); i++) {
				ShiftRecord shiftObj = records.get(i);
				String shiftname = shiftObj.shiftName;
				int id = ShiftUtils.getShiftTypeId(activity, shiftname);
				if (id == -1) {
					id = ShiftEntryDao.addShift(activity, shiftname , shiftObj.color, -1);
				}

				// With an empty user id no days are saved, although any unknown shift types found
				// above are still created.
				if (userId.length() > 0) {
					ShiftDao.saveOrUpdateShift(activity,
							shiftObj.date, id, userId,
							shiftObj.categoryId);
				}
			}

			messageId = R.string.downloadcompleted;
		}

		// toast download message.
		CloudFriendViews.showToastOnUi(activity,
				activity.getString(messageId), Toast.LENGTH_SHORT);
		// update UI and refresh calendar
		refreshMainScreen();

	}

	@Override
	public void run() {
		String response = CloudShiftApi.fetchShifts(userId);
		// success stays false for a null response, an "error" or unknown status, or any exception,
		// including one thrown while saving, and each of these leads to the short error toast
		// below.
		boolean success = false;
		if (response != null) {
			try {

				JSONObject json = new JSONObject(response);
				String status = json.getString("status");

				if (status.equals("ok")) {
					JSONArray shifts = json.getJSONArray("shifts");
					List<ShiftRecord> downloadShifts = CloudShiftApi
							.parseShifts(userId, shifts);
					saveDownloadedShifts(downloadShifts);
					success = true;
				} else if (status.equals("error")) {
				} else if (status.equals("updateapp")) {
					// The update-app reply returns early, so it does not also show the connection
					// error.
					CloudFriendViews.showToastOnUi(activity,
							activity.getString(R.string.updateapp),
							Toast.LENGTH_LONG);
					refreshMainScreen();
					return;
				}
			} catch (Exception e) {
			}
		}

		if (!success) {
			CloudFriendViews.showToastOnUi(activity,
					activity.getString(R.string.cloudconnerror),
					Toast.LENGTH_SHORT);
			refreshMainScreen();
		}

	}
}
