/*
 * Pushes the local shifts of the current month to the cloud from a worker thread. run first
 * fetches what the server already holds; uploadShifts compares each local day with it through
 * buildUpload; uploadPending then sends one insert or update per differing day as an HTTP GET.
 * Uploads stop at the first failure. Once the loop ends, clearServerData is requested with the
 * snapshot's clear date whatever the upload outcome, and progress and results go through
 * showStatus on the UI thread.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudUploadThread extends Thread
{

Activity activity;

LinearLayout progressLayout;
TextView statusView;
Button actionButton;
SharedPreferences prefs;

CloudUser account;
CloudUploadThread(Activity activity,SharedPreferences prefs,CloudUser user,LinearLayout progressLayout,TextView statusView,Button actionButton)
{
	this.activity=activity;
	this.prefs=prefs;
	this.account=user;
	this.progressLayout=progressLayout;
	this.statusView=statusView;
	this.actionButton=actionButton;
}

// Compares a local shift with the downloaded ones: 1 = insert, 2 = update, null = unchanged.
ArrayList<PendingUpload> pendingUploads;
/**
 * A server record matches when both date and category id equal the local ones, and the first match
 * wins. Example: local "Day" with color 5 against a matching download "Day" with color 7 gives
 * action 2, with the downloaded record set to color 5; if both colors were 5 the result would be
 * null.
 */
private PendingUpload buildUpload(dormerix.shifttable.database.ShiftRecord local, ArrayList<ShiftRecord> downloadShifts, String userId) {
	ShiftRecord existingRecord = null;
	for (int i = 0; i < downloadShifts.size(); i++) {
		ShiftRecord downloaded = downloadShifts.get(i);
		if (downloaded.date == local.date && downloaded.categoryId== local.categoryId ) {
			// found
			existingRecord = downloaded;
			break;
		}
	}

	// With no match, a new record with the local label, color and category under the given user id
	// is queued as an insert.
	if (existingRecord == null) {
		// not found
		ShiftRecord workday = new ShiftRecord(local.date,local.label,
				local.shiftColor,userId, local.categoryId);
		return  new PendingUpload(workday, 1);

	}

	if (existingRecord.shiftName.equals(local.label)
			&& existingRecord.color == local.shiftColor) {
		// ignore old data
		return null;
	} else {
		// update to server
		existingRecord.shiftName=local.label;
		existingRecord.color=local.shiftColor;
		return  new PendingUpload(existingRecord, 2);
	}

}



private void clearServerData(int date) {
	
	// The response and any exception are ignored, so a failed clear is never reported.
	String urlString = Linode.SERVER + "shift.php?userid=" + account.userId
			+ "&cleardate=" + date
			+ "&action=clearolddata";
	try {
		HttpClient.get(urlString);
	}
	catch (Exception e) {
	}
}

private void showStatus(final String toastMessage,final int toastDuration, final String statusMessage, final boolean finished)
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

private void uploadShifts(ArrayList<ShiftRecord> downloadShifts,
		String userId) {


	 showStatus(null,-1,activity.getString(R.string.connected),false);

	 //Get upload data
	 int firstDay = prefs.getInt("PREF_FIRSTDAY", 1);
	 ShiftSnapshot snapshot = ShiftDao.getMonthShifts(activity,firstDay);

	// collect all pending updates
	pendingUploads= new ArrayList<PendingUpload>();
	for (int i = 0; i < snapshot.shifts.size(); i++) {
		dormerix.shifttable.database.ShiftRecord local = snapshot.shifts.get(i);
		// Label and color are filled in from the local shift type before the comparison, because
		// buildUpload matches on these two fields.
		local.label = ShiftUtils.getShiftName(activity, local.shift);  
		local.shiftColor = ShiftUtils.getShiftColor(activity, local.shift);
		
		PendingUpload upload = buildUpload(local,downloadShifts, userId);
		if (upload != null) {
			pendingUploads.add(upload);
		} 
	}

	// exec updates
	int total=pendingUploads.size();
	if(total>0){
		for (int i = 0; i < total; i++) {
			boolean succ = uploadPending(pendingUploads.get(i));
			if (succ == false) {
				//show string to the toast..
				showStatus(activity.getString(R.string.failupload),Toast.LENGTH_LONG,null,true);
				break;
			}else{
				// The counter is 1-based, so the second of five uploads shows "(2/5)"; the
				// finishing status follows the last success or the first failure.
				String message=activity.getString(R.string.uploading)+" ("+(i+1)+"/"+total+")";
				showStatus(null,-1,message,false);
				//show string to status text
				if (i == pendingUploads.size() - 1) {
					showStatus(activity.getString(R.string.uploadcompleted),Toast.LENGTH_LONG,null,true);
					break;
				}
			}
		}
	}else{
		showStatus(activity.getString(R.string.noupdateisrequired),Toast.LENGTH_SHORT,null,true);
	}
	
	clearServerData(snapshot.clearDate);
	
}

private boolean uploadPending(PendingUpload pending) {
	ShiftRecord record = pending.shift;
	String uploadAction = "update";
	if (pending.action == 1) {
		uploadAction = "insert";
	}

	String shiftName = record.shiftName;
	try {
		// The single-argument encode is only a fallback if the UTF-8 call throws, and it uses the
		// platform default encoding.
		shiftName = URLEncoder.encode(record.shiftName, "UTF-8");
	} catch (Exception e) {
		shiftName = URLEncoder.encode(record.shiftName);
	}
	
	String urlString = Linode.SERVER + "shift.php?userid=" + record.userId
			+ "&shiftname=" + shiftName
			+ "&date=" + record.date
			+  "&cid=" + record.categoryId
			+ "&color=" + record.color + "&action="
			+ uploadAction;
	
	HttpResult result = HttpClient.get(urlString);
	// Only an HTTP 200 whose JSON status is "ok" counts as success; an update-app reply shows its
	// message and still returns false.
	if (result.statusCode == 200) {
		try {
			JSONObject json = new JSONObject(result.body);
			String status = json.getString("status");
			if (status.equals("ok")) {
				return true;
			} else if (status.equals("error")) {
			} else if (status.equals("updateapp")) {
			showStatus(activity.getString(R.string.updateapp),Toast.LENGTH_LONG,null,true);
			}
		} catch (Exception e) {
		}

	}
	return false;
}

@Override
public void run()
{
	showStatus(null,-1,activity.getString(R.string.connecttoserver),false);
	
	String response=CloudShiftApi.fetchShifts(account.userId);
	// A null response means the fetch failed before any reply could be read.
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

			uploadShifts(downloadShifts, account.userId);
			return;
		} else if (status.equals("error")) {
		} else if (status.equals("updateapp")) {
		showStatus(activity.getString(R.string.updateapp),Toast.LENGTH_LONG,null,true);
		return;
		}
	}catch(Exception e){
	}
	// An "error" status, any unknown status and any parse exception all end here.
	showStatus(activity.getString(R.string.cloudconnerror),Toast.LENGTH_LONG,null,true);
}

}
