/*
 * Background thread that downloads the signed-in account's shifts and writes them to the local
 * database, reporting progress through ll_state and tv_state. It first shows a connecting message,
 * then stops with a toast if no email account is found; otherwise it follows the same status
 * handling as DownloadFriend. All screen updates go through UIThread, and every finishing path
 * passes gone as true to hide the status panel and re-enable the download button.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.CustomizedDB;
import dormerix.shifttable.db.ShiftDB;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadThread extends Thread {
	Activity activity;
	SharedPreferences pref;
	LinearLayout ll_state;
	TextView tv_state;
	Button btn_download;
	CloudAccount account;
	
	DownloadThread(Activity activity, SharedPreferences pref, CloudAccount account,
			LinearLayout ll_state, TextView tv_state, Button btn_download) {
		this.activity = activity;
		this.pref = pref;
		this.ll_state = ll_state;
		this.tv_state = tv_state;
		this.btn_download = btn_download;
		this.account = account;
	}
	
	@Override
	public void run() {
		// Progress-only call: a null toast with -1 duration shows no toast, and gone false keeps
		// the panel visible.
		UIThread(null, -1, activity.getString(R.string.connecttoserver), false);
		
		String email = AccountMgr.getGmailAccount(activity, pref);
		if (email == null || email.length() == 0)
			UIThread(activity.getString(R.string.emailfail), Toast.LENGTH_SHORT, null, true);
		else {
			String result = Download.getShifts(account.userid);
			if (result == null) {
				UIThread(activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG, null, true);
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");

					// Execution status
					if (status.equals("ok")) {
						JSONArray array = jo.getJSONArray("shifts");
						ArrayList<CloudShift> shifts = Download.getShifts(account.userid, array);
						checkDownloadData(shifts);
						// Returns so the connection-error toast below is skipped.
						return;
					} else if (status.equals("error")) {
						// Falls through to the connection error message
					} else if (status.equals("updateapp")) {
						UIThread(activity.getString(R.string.updateapp), Toast.LENGTH_LONG, null, true);
						return;
					}
				} catch (Exception e) {
					//Do nothing here
				}
				UIThread(activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG, null, true);
			}
		}
	}
	
	
	/**
 	 * Check shifts downloaded and store to local database
 	 * @param cloudlist shift list downloaded from cloud
 	 */
	private void checkDownloadData(ArrayList<CloudShift> cloudlist) {
		if (cloudlist.size() != 0) {
			// Updates the status text before the writes start; the loop itself runs on this worker
			// thread.
			UIThread(null, -1,
					activity.getString(R.string.writedatatodb), false);
			
			//For each data in download list, store it to database
			for (int i = 0; i < cloudlist.size(); i++) {
				CloudShift clouditem = cloudlist.get(i);
				int shift = Util.getShiftByName(activity, clouditem.shiftname);
				if (shift == -1) {
					int color = clouditem.color;
					shift = CustomizedDB.storeRecord(activity, clouditem.shiftname, color, -1);
				}

				// The user-id argument is empty here, whereas DownloadFriend passes the downloaded
				// user's id.
				ShiftDB.storeRecord(activity, clouditem.date, shift, "");
			}
			
			//Inform user that download completed
			UIThread(activity.getString(R.string.downloadcompleted), Toast.LENGTH_SHORT, null, true);
		} else {
			//Inform user that no data to download
			UIThread(activity.getString(R.string.nothingdownload), Toast.LENGTH_SHORT, null, true);
		}
	}
	
	/**
	 * A null toastmsg shows no toast and a null progressmsg leaves the status text unchanged. gone
	 * hides the panel and re-enables the button, but only when ll_state is not null; otherwise the
	 * button is not re-enabled either.
	 */
	private void UIThread(final String toastmsg, final int duration, final String progressmsg, final boolean gone) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toastmsg != null)
					Toast.makeText(activity, toastmsg, duration).show();
				if (gone && ll_state != null) {
					ll_state.setVisibility(View.GONE);
					btn_download.setEnabled(true);
				}
				if (progressmsg != null)
					tv_state.setText(progressmsg);
			}
		});
	}
}
