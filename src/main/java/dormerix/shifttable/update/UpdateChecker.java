/*
 * Background thread that asks an update server about the latest version for the saved language. If
 * that version is newer than the running one, it shows a dialog on the UI thread. A server reply
 * can also set the shared static ad-free flag. Callers only need start(), which keeps the network
 * call off the main thread.
 */
package dormerix.shifttable.update;

import android.app.Activity;
import android.content.SharedPreferences;

import dormerix.shifttable.AdManager;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

public class UpdateChecker extends Thread {
    Activity activity;
    int currentVersion;

    public UpdateChecker(Activity activity, int currentVersion) {
        this.activity = activity;
        this.currentVersion = currentVersion;
    }

    private void checkVersion() {
        SharedPreferences prefs = activity.getSharedPreferences("PREF_FILE", 0);
        int language = prefs.getInt("PREF_LANGUAGE", 0);
        String lang = ShiftUtils.getLanguageCode(activity, language);
        // The shifttable.updates system property can replace the base address; the version and
        // language code go in as query parameters.
        HttpResult result = HttpClient.get(System.getProperty("shifttable.updates", "https://updates.example/") + "latest?ver=" + currentVersion + "&lang=" + lang);
        if (result.statusCode == 200) {
            try {
                JSONObject root =  new JSONObject(result.body);
                int lastVer = Integer.parseInt(root.getString("ver"));
                // For example, a server ver of 12 with currentVersion 11 shows the message, while
                // 11 or lower shows nothing.
                if (lastVer > currentVersion) {
                    String msg = root.getString("msg");
                    showUpdateMessage(msg + "\n\n" + activity.getString(R.string.updatesite));
                }
                // This runs whatever the version result was; if the field is missing or not a
                // number, the catch skips it.
                int sa = Integer.parseInt(root.getString("sa"));
                if (sa == 0) {
                    AdManager.adFree = true;
                }
            } catch (Exception e) {
            }
        }
    }

    public void showUpdateMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ShiftUtils.showMessage(activity, R.string.newversionavailable, message);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void run() {
        checkVersion();
    }
}
