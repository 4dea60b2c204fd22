/*
 * Loads every friend relation of the signed-in user from friend.php and rebuilds the friend screen
 * from them. The JSON array is parsed into CloudFriend objects on this thread, and the lists,
 * counters and local FriendDB cloud-friend records are then rebuilt inside one runnable on the UI
 * thread. The search button is enabled only after a successful load. On failure the state row
 * shows the reason and the progress bar is hidden.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.db.FriendDB;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudFriendRetrievalThread extends Thread
{
	private CloudFriendActivity activity;
	private CloudAccount account;
	
	CloudFriendRetrievalThread(CloudFriendActivity activity, CloudAccount account)
	{
		this.activity = activity;
		this.account = account;
	}
	
	/**
	 * The list is built in full before any UI change, so a bad entry leaves the screen as it was.
	 */
	private void retrieveKernel()
	{
		String getstring = "http://203.0.113.10/friend.php?userid1=" + account.userid + "&action=retrieve";
		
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
				
				ArrayList<CloudFriend> list = new ArrayList<CloudFriend>();
				if (status.equals("ok"))
				{
					JSONArray array = jo.getJSONArray("friends");
					for (int i=0;i<array.length();i++)
					{
						JSONObject item = array.getJSONObject(i);
						String userid1 = item.getString("userid1");
						String userid2 = item.getString("userid2");
						String type1 = item.getString("friendtype1");
						String type2 = item.getString("friendtype2");
						// A friendtype that is not an integer throws into the catch below, and the
						// whole load then fails with the retrieve-failed message.
						int usertype1 = Integer.parseInt(type1);
						int usertype2 = Integer.parseInt(type2);
						CloudFriend f = new CloudFriend(userid1, userid2, usertype1, usertype2);
						list.add(f);
					}
					
					// Runnables posted with runOnUiThread from this thread run in posting order,
					// so the state row is hidden before the lists fill and the search button is
					// enabled last.
					writeState(false, "", false);
					initFriendList(list);
					
					activity.runOnUiThread(new Runnable()
					{
					    public void run()
					    {
					    	activity.btn_search.setEnabled(true);
					    }
					});
					
					return;
				}
				else if (status.equals("updateapp"))
				{
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					writeState(true, updateapp, false);
					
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
		
		String failtoretrieve = activity.getString(R.string.failtoretrievefriendlist);
		CloudUtil.showToastMessage(activity, failtoretrieve, Toast.LENGTH_LONG);
		writeState(true, failtoretrieve, false);
	}
	
	@Override
	public void run()
	{	
		retrieveKernel();
	}
	
	/**
	 * Resets friendlist and friendcount and clears the stored cloud friends before adding
	 * anything, so a repeated load does not duplicate entries. When the account is userid2,
	 * userindex becomes 2 and the other side's id and type come from the "1" fields. For example,
	 * the relation ("a","b",1,3) seen by user "b" gives friendid "a" and type 1.
	 */
	private void initFriendList(final ArrayList<CloudFriend> list)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	activity.friendlist = new ArrayList<CloudFriendExtend>();
				activity.friendcount = 0;
		    	
		    	FriendDB.clearCloudFriends(activity);
		    	
				for (int i=0;i<list.size();i++)
				{
					CloudFriend friend = list.get(i);
					
					int userindex = 1;
					int friendtype = friend.friendtype2;
					String friendid = friend.userid2;
					if (account.userid.equals(friend.userid2))
					{
						userindex = 2;
						friendtype = friend.friendtype1;
						friendid = friend.userid1;
					}
					
					CloudFriendExtend friendextend = new CloudFriendExtend(friend, "", userindex);
					// Every relation goes into friendlist, but only types 1 to 3 get a visible
					// row.
					activity.friendlist.add(friendextend);
					View view = CloudUtil.generateFriendItem(activity, friendextend);
					switch (friendtype)
					{
					case 1:
						// Only accepted friends are stored locally, and each one also starts a
						// thread that fills in its nickname.
						FriendDB.storeRecord(activity, friendid, "", 1, 0);
						CloudNicknameThread nicknamethread = new CloudNicknameThread(activity, friendextend, (TextView) view.findViewById(R.id.tv_retrievenickname));
						nicknamethread.start();
						
						activity.tv_empty_friend.setVisibility(TextView.GONE);
						activity.ll_friendlist.addView(view);
						++activity.friendcount;
						break;
					case 2:
						activity.tv_empty_waityou.setVisibility(TextView.GONE);
						activity.ll_waityoulist.addView(view);
						break;
					case 3:
						activity.tv_empty_waitfriend.setVisibility(TextView.GONE);
						activity.ll_waitfriendlist.addView(view);
						break;
					}
				}
		    }
		});
	}
	
	/**
	 * showstate false hides the state row; otherwise the message and progress-bar visibility are
	 * set without changing the row's own visibility.
	 */
	private void writeState(final boolean showstate, final String statemsg, final boolean showprogressbar)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	LinearLayout state = activity.ll_state;
				if (!showstate)
					state.setVisibility(LinearLayout.GONE);
				else
				{
					ProgressBar progressbar = (ProgressBar) state.findViewById(R.id.progressbar);
					TextView tv_state = (TextView) state.findViewById(R.id.tv_state);
					tv_state.setText(statemsg);
					if (showprogressbar)
						progressbar.setVisibility(ProgressBar.VISIBLE);
					else
						progressbar.setVisibility(ProgressBar.GONE);
				}
		    }
		});
	}
}
