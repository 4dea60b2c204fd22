/*
 * Resolves the user's email identity: one helper keeps the text before '@', and the other returns
 * the email cached under "PREF_EMAIL" or, when none is cached, the first "com.google" account on
 * the device, saving it so later calls skip the account lookup.
 */
package dormerix.shifttable.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

public class AccountMgr
{
	public static String getUsernameFromEmail(String email)
	{
	    int at_position = email.indexOf('@');
	    String username = at_position < 0 ? email : email.substring(0, at_position);

	    return username;
	}
	
	public static String getGmailAccount(Context context, SharedPreferences pref) {
		String email = null;
		
		try
		{
			email = pref.getString("PREF_EMAIL", "");
			if (email.length() == 0) {
				AccountManager am = AccountManager.get(context);
				Account[] accounts = am.getAccountsByType("com.google");
				// Null means the device has no Google account or some step threw.
				if (accounts.length == 0)
					email = null;
				else
				{
					email = accounts[0].name;
					if (email != null && email.length() > 0)
					{
			    		SharedPreferences.Editor editor = pref.edit();
				    	editor.putString("PREF_EMAIL", email);
			    		editor.commit();	
					}
					
					if (email == null)
						email = "";
				}
			}
		}
		catch (Exception e)
		{
			email = null;
		}
		
		return email;
	}
}
