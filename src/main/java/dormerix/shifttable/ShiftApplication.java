/*
 * At process start, reads the saved language index from PREF_FILE (default 0) and applies it
 * through ShiftUtils.applyLanguage.
 */
package dormerix.shifttable;

import android.app.Application;
import android.content.SharedPreferences;

public class ShiftApplication extends Application
{	
	@Override
	public void onCreate()
	{
		super.onCreate();		
		
		SharedPreferences prefs = this.getSharedPreferences("PREF_FILE", 0);
		int language = prefs.getInt("PREF_LANGUAGE", 0);		
		ShiftUtils.applyLanguage(this, language);		
	}
}
