/*
 * Checks in the background for a newer app version: the thread requests an update endpoint with
 * the installed version code and device language, reads a JSON reply, and when its version is
 * higher posts a dialog on the activity's UI thread. Errors end the check silently.
 */
package dormerix.shifttable.versioncontrol;

import android.app.Activity;

import java.util.Locale;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckVersionThread extends Thread {
	Activity activity;
	int installedVersionCode;

	public CheckVersionThread(Activity activity, int installedVersionCode) {
		this.activity = activity;
		this.installedVersionCode = installedVersionCode;
	}

	@Override
	public void run() {
		checkVersionConnect();
	}

	public void showUpdateDialog(final String msg) {
		// Dialogs must be created on the UI thread, not on this worker thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Util.showSingleTextViewDialog(activity,
							R.string.newversionavailable, msg);
				} catch (Exception e) {
					// failures showing the dialog are ignored
				}
			}
		});
	}

	public void checkVersionConnect() {
		String language = java.util.Locale.getDefault().getLanguage();
		String url = "http://update-service.example/check?ver="
				+ installedVersionCode + "&lang=" + language;

		HttpGet request;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			request = new HttpGet(url);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resStr = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String strVer = jo.getString("ver");
				// "ver" must be a decimal string; with "12" against installed 11 the dialog shows,
				// while an equal or lower value shows nothing.
				int intVer = Integer.parseInt(strVer);

				if (intVer > installedVersionCode) {
					String msg = jo.getString("msg");
					msg += "\n\n" + activity.getString(R.string.updatesite);
					showUpdateDialog(msg);
				}
			}
		} catch (Exception e) {
			// the version check is best-effort; errors are ignored
		} finally {
			// Runs even after failures so the client's connections are released.
			client.getConnectionManager().shutdown();
		}
	}
}
