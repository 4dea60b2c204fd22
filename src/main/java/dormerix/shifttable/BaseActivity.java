/*
 * Base screen whose onCreate, after super.onCreate, opens the app's private preferences file,
 * keeps itself as the context, and turns the stored PREF_LANGUAGE index (0 when unset) into a
 * language code.
 */
package dormerix.shifttable;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Common fields of the app's screens: preferences, context, language code and action bar.
 */
public class BaseActivity extends Activity {
	protected SharedPreferences prefs;
	protected Context context;
	protected String language;
	protected ActionBar actionBar;
	protected boolean hasActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		prefs = getSharedPreferences(Constant.PREF_FILE, 0);
		language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
		actionBar = getActionBar();
		// getActionBar gives null when the window has no action bar, so subclasses should check
		// hasActionBar before using actionBar.
		hasActionBar = actionBar != null;
	}
}
