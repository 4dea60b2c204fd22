/*
 * Runs one cloud account request off the UI thread: retrieve, create or update, each sent as an
 * HTTP GET to account.php and answered with a JSON object whose "status" field picks the outcome.
 * Every UI change is posted back to the activity through runOnUiThread, because this thread must
 * not touch views directly. On success the account is written to activity.account and to shared
 * preferences so later screens see the same data. A caller builds the thread with an action or a
 * refresh flag and then calls start(). A connection failure, a non-200 reply or an unmatched
 * status falls through to a connection-error toast.
 */
package dormerix.shifttable.cloud;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;

import dormerix.shifttable.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudAccountThread extends Thread
{
	/**
	 * Action codes passed to the first constructor; run() switches on them, and any other value
	 * makes run() do nothing.
	 */
	static final int ACTION_RETRIEVE = 1;
	static final int ACTION_CREATE = 2;
	static final int ACTION_UPDATE = 3;
	private int action;
	/**
	 * Set only by the second constructor; when true, a retrieve goes to the server even if a
	 * userid is already cached.
	 */
	private boolean refresh;
	private CloudAccountActivity activity;
	private CloudAccount account;
	private SharedPreferences pref;
	
	/**
	 * Leaves refresh false, so a retrieve with a non-empty cached userid only redisplays the
	 * cached data without a request.
	 */
	CloudAccountThread(CloudAccountActivity activity, SharedPreferences pref, CloudAccount account, int action)
	{
		this.activity = activity;
		this.pref = pref;
		this.action = action;
		this.account = account;
		this.refresh = false;
	}
	
	/**
	 * Always a retrieve; refresh decides whether the cached userid is bypassed.
	 */
	CloudAccountThread(CloudAccountActivity activity, SharedPreferences pref, CloudAccount account, boolean refresh)
	{
		this.activity = activity;
		this.pref = pref;
		this.action = ACTION_RETRIEVE;
		this.account = account;
		this.refresh = refresh;
	}
	
	/**
	 * Looks the account up by email. On "ok" it fills userid, URL-decoded nickname and usertype
	 * from the nested "account" object, sets activity.refreshflag, shows the data and saves it;
	 * "notexist" shows the registration row, and "updateapp" or "error" ask for re-entry with a
	 * message.
	 */
	private void retrieveKernel()
	{
		String getstring = "http://203.0.113.10/account.php?email=" + URLEncoder.encode(account.email) + "&action=retrieve";
	
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet request = new HttpGet(getstring);
			HttpResponse response = client.execute(request);
			int statecode = response.getStatusLine().getStatusCode();
			if (statecode == HttpStatus.SC_OK)
			{
				String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");
				if (status.equals("ok"))
				{
					activity.refreshflag = true;
					JSONObject jaccount = jo.getJSONObject("account");
					account.userid = jaccount.getString("userid");
					String nickname = jaccount.getString("nickname");
					nickname = URLDecoder.decode(nickname);
					account.nickname = nickname;
					String type = jaccount.getString("type");
					// A "type" value that does not parse as an integer, such as "x", leaves
					// usertype at 0 instead of failing the whole retrieve.
					int usertype = 0;
					try
					{
						usertype = Integer.parseInt(type);
					}
					catch (Exception e)
					{}
					account.usertype = usertype;
					
					useridContent(account, account.userid);
					activity.account = account;
					
					saveAccount(account);
					return;
				}
				else if (status.equals("notexist"))
				{
					notRegisterYet();
					return;
				}
				else if (status.equals("updateapp"))
				{
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					
					reenterID(updateapp);
					return;
				}
				else if (status.equals("error"))
				{
					String failtoretrieve = activity.getString(R.string.failretrieveuserid);
					CloudUtil.showToastMessage(activity, failtoretrieve, Toast.LENGTH_LONG);
					
					reenterID(failtoretrieve);
					return;
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			// This runs even after the returns inside try, so every path shuts down the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		
		// Reached on a non-200 reply, on any exception (network, bad JSON, missing key) or on a
		// status none of the branches matched.
		CloudUtil.showToastMessage(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		
		reenterID(activity.getString(R.string.failcreateuserid));
	}
	
	/**
	 * Sends the email and the URL-encoded nickname. On "ok" it shows a success toast, puts the new
	 * nickname on the button and saves the account; on "error" or any failure it only hides the
	 * nickname progress row.
	 */
	private void updateKernel()
	{
		String nickname = account.nickname;
		nickname = URLEncoder.encode(nickname);
		String getstring = "http://203.0.113.10/account.php?email=" + URLEncoder.encode(account.email) + "&nickname=" + nickname + "&action=update";
		
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet request = new HttpGet(getstring);
			HttpResponse response = client.execute(request);
			
			int statecode = response.getStatusLine().getStatusCode();
			if (statecode == HttpStatus.SC_OK)
			{
				String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");
				if (status.equals("ok"))
				{
					CloudUtil.showToastMessage(activity, activity.getString(R.string.successfully), Toast.LENGTH_SHORT);

					// Passing the saved value updates the button text, and an empty nickname shows
					// the not-set label instead.
					resetNickname(account.nickname);
					
					activity.account = account;
					
					saveAccount(account);
					
					return;
				}
				else if (status.equals("notexist"))
				{
					notRegisterYet();
					return;
				}
				else if (status.equals("updateapp"))
				{
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					
					reenterID(updateapp);
					return;
				}
				else if (status.equals("error"))
				{
					String failtoupdate = activity.getString(R.string.failupdate);
					CloudUtil.showToastMessage(activity, failtoupdate, Toast.LENGTH_LONG);
					
					// Null leaves the button text as it was and only hides the nickname progress
					// row.
					resetNickname(null);
					return;
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		
		CloudUtil.showToastMessage(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		
		resetNickname(null);
	}
	
	/**
	 * Registers the userid the user typed together with email and nickname. "idbeenused",
	 * "existing", "duplicate", "updateapp" and "error" each show a toast and send the user back to
	 * the userid entry with that message.
	 */
	private void createKernel()
	{
		String nickname = account.nickname;
		nickname = URLEncoder.encode(nickname);
		String getstring = "http://203.0.113.10/account.php?userid=" + URLEncoder.encode(account.userid) + "&email=" + URLEncoder.encode(account.email) + "&nickname=" + nickname + "&action=create";
		
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet request = new HttpGet(getstring);
			HttpResponse response = client.execute(request);
			
			int statecode = response.getStatusLine().getStatusCode();
			if (statecode == HttpStatus.SC_OK)
			{
				String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");
				if (status.equals("ok"))
				{
					CloudUtil.showToastMessage(activity, activity.getString(R.string.successfully), Toast.LENGTH_SHORT);

					useridContent(account, account.userid);
					activity.account = account;
					
					saveAccount(account);
					
					return;
				}
				else if (status.equals("idbeenused"))
				{
					String usedid = activity.getString(R.string.usedid);
					CloudUtil.showToastMessage(activity, usedid, Toast.LENGTH_LONG);
					
					reenterID(usedid);
					return;
				}
				else if (status.equals("existing") || status.equals("duplicate"))
				{
					String emailregistered = activity.getString(R.string.emailregistered);
					CloudUtil.showToastMessage(activity, emailregistered, Toast.LENGTH_LONG);
					
					reenterID(emailregistered);
					return;
				}
				else if (status.equals("updateapp"))
				{
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					
					reenterID(updateapp);
					return;
				}
				else if (status.equals("error"))
				{
					String failtocreate = activity.getString(R.string.failcreateuserid);
					CloudUtil.showToastMessage(activity, failtocreate, Toast.LENGTH_LONG);
					
					reenterID(failtocreate);
					return;
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		
		CloudUtil.showToastMessage(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		
		reenterID(activity.getString(R.string.failcreateuserid));
	}
	
	@Override
	public void run()
	{
		// For example, a retrieve with refresh false and userid "abc" only shows "abc", while
		// userid "" goes to retrieveKernel; userid must be non-null here.
		if (action == ACTION_RETRIEVE && !refresh && account.userid.length() > 0)
			useridContent(account, account.userid);
		else
		{
		    switch (action)
		    {
		    case ACTION_RETRIEVE:
		    	retrieveKernel();
		    	break;
		    case ACTION_CREATE:
		    	createKernel();
		    	break;
		    case ACTION_UPDATE:
		    	updateKernel();
		    	break;
		    }
		}
	}
	
	/**
	 * Swaps the progress row for the registration row and hides the userid text.
	 */
	private void notRegisterYet()
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	activity.ll_userid_state.setVisibility(LinearLayout.GONE);
		    	activity.ll_userid_notregister.setVisibility(LinearLayout.VISIBLE);
		    	activity.tv_userid_content.setVisibility(TextView.GONE);
		    }
		});
	}
	
	/**
	 * Posted to the UI thread; null skips the text change, "" shows the not-set label, and any
	 * other value is shown as is.
	 */
	private void resetNickname(final String nickname)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	if (nickname != null && nickname.length() == 0)
		    		activity.btn_nickname.setText(R.string.notsetyet);
		    	else if (nickname != null)
		    		activity.btn_nickname.setText(nickname);
		    	
		    	activity.ll_nickname_state.setVisibility(LinearLayout.GONE);
		    }
		});
	}
	
	/**
	 * Like notRegisterYet, but shows msg in the userid text so the user sees why the entry must be
	 * redone.
	 */
	private void reenterID(final String msg)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	activity.ll_userid_state.setVisibility(LinearLayout.GONE);
		    	activity.ll_userid_notregister.setVisibility(LinearLayout.VISIBLE);
		    	activity.tv_userid_content.setText(msg);
		    	activity.tv_userid_content.setVisibility(TextView.VISIBLE);		    	
		    }
		});
	}
	
	/**
	 * Shows msg in the userid text, shows the nickname or the not-set label on the button, and
	 * enables the button, which the other paths leave as they found it.
	 */
	private void useridContent(final CloudAccount account, final String msg)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	activity.ll_userid_state.setVisibility(LinearLayout.GONE);
		    	activity.ll_userid_notregister.setVisibility(LinearLayout.GONE);
		    	
		    	activity.tv_userid_content.setText(msg);
		    	activity.tv_userid_content.setVisibility(TextView.VISIBLE);
		    	
		    	if (account.nickname.length() > 0)
		    		activity.btn_nickname.setText(account.nickname);
		    	else
		    		activity.btn_nickname.setText(R.string.notsetyet);
		    	
		    	activity.btn_nickname.setEnabled(true);
		    }
		});
	}
	
	/**
	 * Writes userid, nickname, email and usertype under their preference keys; commit() writes
	 * synchronously on this background thread.
	 */
	private void saveAccount(CloudAccount account)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("PREF_CLOUD_USERID", account.userid);
		editor.putString("PREF_NICKNAME", account.nickname);
		editor.putString("PREF_EMAIL", account.email);
		editor.putInt("PREF_CLOUD_USERTYPE", account.usertype);
		editor.commit();
	}
}
