/*
 * Asks the update-status endpoint for a server status code and broadcasts the outcome locally as a
 * shifttable.CLOUDNOTIFICATION intent. The request URL carries the selected language code, the
 * installed version code when it is known, and whether non-personalized ads are in effect.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import dormerix.shifttable.AdManager;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

/**
 * Get Cloud Notification
 */
public class CloudNotificationTask extends Thread {
	private Activity activity;
	private String message;
	private int serverStatus;

	public CloudNotificationTask(Activity activity) {
		this.activity = activity;
	}

	private boolean fetchStatus() {
		SharedPreferences prefs = activity.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
		int lang = prefs.getInt("PREF_LANGUAGE", 0);
		String langCode = ShiftUtils.getLanguageCode(activity, lang);

		// The base URL can be overridden through the shifttable.updates system property.
		String url = System.getProperty("shifttable.updates", "https://updates.example/") + "status?lang="
				+ langCode;

		// add current version code
		int versionCode = -1;
		PackageInfo pinfo = ShiftUtils.getPackageInfo(activity);
		if (pinfo != null) {
			versionCode = pinfo.versionCode;
		}

		// -1 marks an unknown version, and then the ver parameter is left out.
		if (versionCode != -1) {
			url += "&ver=" + versionCode;
		}

		url += "&eea=" + (AdManager.nonPersonalizedAds ? 1 : 0);

		HttpResult result = HttpClient.get(url);
		if (result.statusCode == 200) {
			try {
				JSONObject json = new JSONObject(result.body);
				serverStatus = Integer.parseInt(json.getString("status"));
				// Only status 2 keeps the whole JSON body as the message for receivers; other
				// statuses leave message null.
				if (serverStatus == 2) {
					message = result.body;
				}
				return true;

			} catch (Exception ee) {
			}
		}

		return false;
	}

	@Override
	public void run() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		Intent passedIntent = new Intent(
				"shifttable.CLOUDNOTIFICATION");

		boolean result = fetchStatus();
		// On failure the intent is still sent, but without extras, so receivers find neither a
		// status nor a message.
		if (result == true) {
			passedIntent.putExtra("EXTRA_SERVERSTATUS", serverStatus);
			passedIntent.putExtra("EXTRA_MESSAGE", message);
		}
		manager.sendBroadcast(passedIntent);
	}
}
