/*
 * Runs on a worker thread to copy the signed-in user's shifts from the cloud into the local shift
 * table. It checks that an email is saved, fetches the shift list, and on an "ok" reply parses and
 * saves each day, creating any shift type not yet known locally. Each outcome ends with one
 * finishing showStatus call, which runs on the UI thread to toast, hide the progress layout and
 * re-enable the action button.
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
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudImportThread extends Thread
{

Activity activity;
SharedPreferences prefs;

LinearLayout progressLayout;
TextView statusView;
Button actionButton;

CloudUser account;
CloudImportThread(Activity activity,SharedPreferences prefs,CloudUser user,LinearLayout progressLayout,TextView statusView,Button actionButton)
{
	this.activity=activity;
	this.prefs=prefs;
	this.progressLayout=progressLayout;
	this.statusView=statusView;
	this.actionButton=actionButton;
	this.account=user;
}

/**
 * A null toast or status text skips that part; finished is what hides the progress layout and
 * re-enables the button, and only when a progress layout was given.
 */
private void showStatus(final String toastMessage,final int toastDuration,final String statusMessage,final boolean finished)
{
	activity.runOnUiThread(new Runnable()
	{

		@Override
		public void run(){
			if(toastMessage!=null){
				Toast toast = Toast.makeText(activity, toastMessage,toastDuration);
				toast.show();			 
			}
			if(finished){
				if(progressLayout!=null){
					progressLayout.setVisibility(View.GONE);
					actionButton.setEnabled(true);
				}
			}
			if(statusMessage!=null){
				statusView.setText(statusMessage);
			}
		}});
}

private void saveDownloadedShifts(ArrayList<ShiftRecord> records) {
	int messageId;
	// An empty list only reports nothingdownload and leaves the database untouched.
	if (records.size()==0) {
		// no workday
		messageId=R.string.nothingdownload;
	} else {

		String message=activity.getString(R.string.writedatatodb);
		showStatus(null,-1,message,false);
		for (int i = 0; i <records.size(); i++) {

			ShiftRecord workday=records.get(i);
			String shiftname=workday.shiftName ;
			int id = ShiftUtils.getShiftTypeId(activity, shiftname);
			// A name with no local type (-1) gets a new type using the downloaded color, and that
			// new id is stored for the day.
			if (id == -1) {
				id = ShiftEntryDao.addShift(activity, shiftname, workday.color, -1);
			}
			// Days are stored with an empty user id, unlike the retrieve thread, which stores them
			// under the fetched user's id.
			ShiftDao.saveOrUpdateShift(activity, workday.date,
					id, "",workday.categoryId);
		}

		messageId=R.string.downloadcompleted;
	}
	showStatus(activity.getString(messageId),Toast.LENGTH_SHORT,null,true);
}

@Override
public void run()
{
	String message=activity.getString(R.string.connecttoserver);
	showStatus(null,-1,message,false);
	String email = prefs.getString("PREF_EMAIL", "");
	// A missing or empty saved email stops the import before any network call.
	if(email.length()==0){
		showStatus(activity.getString(R.string.emailfail),Toast.LENGTH_SHORT,null,true);
		return;
	}

	String response=CloudShiftApi.fetchShifts(account.userId);
	if(response==null){
		showStatus(activity.getString(R.string.cloudconnerror),Toast.LENGTH_LONG,null,true);
		return;
	}

	try{

		JSONObject json = new JSONObject(response);
		String status = json.getString("status");

		if (status.equals("ok")) {
		JSONArray downloads = json.getJSONArray("shifts");

		ArrayList<ShiftRecord> downloadShifts=CloudShiftApi.parseShifts(account.userId, downloads);
		saveDownloadedShifts(downloadShifts);
		return;

		} else if (status.equals("error")) {
		} else if (status.equals("updateapp")) {
		showStatus(activity.getString(R.string.updateapp),Toast.LENGTH_LONG,null,true);
		return;
		}
	}catch(Exception e){
	}
	// An "error" status, any other unknown status and any JSON or parse exception all fall through
	// to this connection-error message.
	showStatus(activity.getString(R.string.cloudconnerror),Toast.LENGTH_LONG,null,true);
}

}
