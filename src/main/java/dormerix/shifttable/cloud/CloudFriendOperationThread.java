/*
 * Sends one friendship change (both user ids and both friend types) to friend.php and, on an "ok"
 * status, moves the friend's row between the activity's lists on the UI thread. originaltype names
 * the list the row came from, so it can be removed there before being added where the new type
 * belongs. connectionState shows a progress indicator at the start and hides it on every exit
 * path. Every failure, from the network to the JSON parse to an unmatched status, ends in the same
 * update-failed toast.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dormerix.shifttable.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudFriendOperationThread extends Thread
{
	private CloudFriendActivity activity;
	private CloudFriendExtend friend;
	private View view;
	private int originaltype;
	
	CloudFriendOperationThread(CloudFriendActivity activity, CloudFriendExtend friend, View view, int originaltype)
	{
		this.activity = activity;
		this.friend = friend;
		this.view = view;
		this.originaltype = originaltype;
	}
	
	/**
	 * Reads friendtype2, or friendtype1 when this user is at index 2, and uses that value to
	 * choose the destination list.
	 */
	private void uichangeKernel(final CloudFriend entity)
	{
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	int friendtype = entity.friendtype2;
		    	if (friend.userindex == 2)
		    		friendtype = entity.friendtype1;
		    	
		    	// 0 removes the row from the search results, and 2 removes it from the
		    	// waiting-for-you list and shows that list's empty label once the last row is
		    	// gone; any other value keeps the row where it is.
		    	switch (originaltype)
		    	{
		    	case 0:
		    		activity.ll_searchresult.removeView(view);
		    		break;
		    	case 2:
		    		activity.ll_waityoulist.removeView(view);
		    		if (activity.ll_waityoulist.getChildCount() == 0)
		    			activity.tv_empty_waityou.setVisibility(TextView.VISIBLE);
		    		break;
		    	}
		    	
		    	switch (friendtype)
		    	{
		    	// An accepted friend gets a new row in the friend list, the count goes up, and a
		    	// nickname thread fills in the row's nickname text later.
		    	case 1:
			    	CloudFriendExtend friendextend = new CloudFriendExtend(entity, "", friend.userindex);
			    	View view = CloudUtil.generateFriendItem(activity, friendextend);
			    	activity.tv_empty_friend.setVisibility(TextView.GONE);
			    	activity.ll_friendlist.addView(view);
			    	CloudUtil.modifyFriendList(activity, friendextend);
			    	
			    	++activity.friendcount;
			    	
		    		CloudNicknameThread nicknamethread = new CloudNicknameThread(activity, friendextend, (TextView) view.findViewById(R.id.tv_retrievenickname));
		    		nicknamethread.start();
		    		
			    	break;
		    	// A pending invite adds a row to the waiting-for-friend list unless the row
		    	// already came from there, and the sent toast shows either way; other types add
		    	// nothing.
		    	case 3:
		    		if (originaltype != 3)
		    		{
				    	friendextend = new CloudFriendExtend(entity, "", friend.userindex);
				    	view = CloudUtil.generateFriendItem(activity, friendextend);
				    	activity.tv_empty_waitfriend.setVisibility(TextView.GONE);
				    	activity.ll_waitfriendlist.addView(view);
				    	CloudUtil.modifyFriendList(activity, friendextend);
		    		}
		    		
		    		CloudUtil.showToastMessage(activity, activity.getString(R.string.invitewassent), Toast.LENGTH_SHORT);
		    		break;
		    	}
		    }
		});
	}
	
	@Override
	public void run()
	{
		// Shown before the request so the user sees activity during the blocking network call.
		CloudUtil.connectionState(activity, View.VISIBLE);

		CloudFriend f = friend.friend;
		String getstring = "http://203.0.113.10/friend.php?userid1=" + f.userid1 + "&userid2=" + f.userid2 + "&friendtype1=" + f.friendtype1 + "&friendtype2=" + f.friendtype2 + "&action=update";
		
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
					uichangeKernel(friend.friend);
					CloudUtil.connectionState(activity, View.GONE);
					return;
				}
				else if (status.equals("updateapp"))
				{
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					CloudUtil.connectionState(activity, View.GONE);
					return;
				}
				else if (status.equals("error"))
				{
					String failtoupdate = activity.getString(R.string.failupdate);
					CloudUtil.showToastMessage(activity, failtoupdate, Toast.LENGTH_LONG);
					CloudUtil.connectionState(activity, View.GONE);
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
		
		// Reached on a non-200 reply, on any exception or on an unmatched status; the progress
		// indicator is still hidden here.
		String failtoupdate = activity.getString(R.string.failupdate);
		CloudUtil.showToastMessage(activity, failtoupdate, Toast.LENGTH_LONG);
		CloudUtil.connectionState(activity, View.GONE);
	}
}
