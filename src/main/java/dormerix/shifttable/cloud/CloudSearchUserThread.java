/*
 * Searches for a user by id on a background thread and puts one result into CloudFriendActivity's
 * search panel. run first scans the activity's loaded friend list, and on a case-insensitive id
 * match it shows that entry without contacting the server. Otherwise it asks the friend script
 * about the relation between the searched id and the current user. For a found user it builds a
 * CloudFriendExtend and adds its item view; for any other outcome it writes a text message through
 * writeSearchresult. Every UI change is posted with runOnUiThread.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.Toast;

import java.net.URLEncoder;

import dormerix.shifttable.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudSearchUserThread extends Thread {
	private CloudFriendActivity activity;
	private String searchid;
	private String userid;
	
	CloudSearchUserThread(CloudFriendActivity activity, String userid, String searchid) {
		this.activity = activity;
		this.searchid = searchid;
		this.userid = userid;
	}
	
	@Override
	public void run() {
		//先從好友名單中搜尋，若已有該名單則顯示並結束搜尋
		if (activity.friendlist != null) {
			for (int i = 0; i < activity.friendlist.size(); i++) {
				CloudFriendExtend friend = activity.friendlist.get(i);
				// As in the nickname lookup, userindex 1 means the current user is userid1, so the
				// other party's id is userid2.
				String friendid = friend.friend.userid1;
				if (friend.userindex == 1)
					friendid = friend.friend.userid2;
				
				if (searchid.equalsIgnoreCase(friendid)) {
					final View view = CloudUtil.generateFriendItem(activity, friend);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.ll_state.setVisibility(View.GONE);
							activity.tv_searchresult.setVisibility(View.GONE);
							activity.ll_searchresult.addView(view);
						}
					});
					return;
				}
			}
		}

		// Only the searched id is URL-encoded; the current user's id is appended as is.
		String url = Linode.SERVER + "friend.php?userid1=" + URLEncoder.encode(searchid) + "&userid2=" + userid + "&action=search";

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// Only a 200 response is parsed
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");

				// Execution status
				if (status.equals("hasrelation")) {
					JSONObject relation = jo.getJSONObject("relation");
					String userid1 = relation.getString("userid1");
					String userid2 = relation.getString("userid2");
					String type1 = relation.getString("type1");
					String type2 = relation.getString("type2");
					// A non-numeric type throws NumberFormatException, which the outer catch turns
					// into the generic search failure.
					int friendtype1 = Integer.parseInt(type1);
					int friendtype2 = Integer.parseInt(type2);
					CloudFriend friend = new CloudFriend(userid1, userid2, friendtype1, friendtype2);
					// Example: a relation with userid1 "A" and userid2 equal to the current user
					// gives userindex 2, so by the rule used in the list scan the friend is "A".
					int userindex = 1;
					if (userid.equals(userid2))
						userindex = 2;
					
					CloudFriendExtend friendextend = new CloudFriendExtend(friend, "", userindex);
					final View view = CloudUtil.generateFriendItem(activity, friendextend);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.ll_state.setVisibility(View.GONE);
							activity.tv_searchresult.setVisibility(View.GONE);
							activity.ll_searchresult.addView(view);
						}
					});
					return;
				} else if (status.equals("norelation")) {
					// With no relation yet, the searched id goes in slot 1 and the current user in
					// slot 2, both types 0, so userindex 2 marks the current user's slot.
					CloudFriend friend = new CloudFriend(searchid, userid, 0, 0);
					final CloudFriendExtend friendextend = new CloudFriendExtend(friend, "", 2);
					final View view = CloudUtil.generateFriendItem(activity, friendextend);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.ll_state.setVisibility(View.GONE);
							activity.tv_searchresult.setVisibility(View.GONE);
							activity.ll_searchresult.addView(view);
						}
					});
					return;
				} else if (status.equals("nosuchuser")) {
					String msg = searchid + " " + activity.getString(R.string.notregisteryet);
					writeSearchresult(msg);
					return;
				} else if (status.equals("updateapp")) {
					String updateapp = activity.getString(R.string.updateapp);
					CloudUtil.showToastMessage(activity, updateapp, Toast.LENGTH_LONG);
					writeSearchresult(updateapp);
					return;
				} else if (status.equals("error")) {
					writeSearchresult(activity.getString(R.string.failsearch));
					return;
				}
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Reached on a non-200 reply, an unrecognised status or any exception, after the
		// connection manager is shut down.
		writeSearchresult(activity.getString(R.string.failsearch));
	}
	
	/**
	 * Shows a text-only outcome: it hides the state view and reveals tv_searchresult with msg,
	 * leaving ll_searchresult untouched.
	 */
	private void writeSearchresult(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.ll_state.setVisibility(View.GONE);
				activity.tv_searchresult.setVisibility(View.VISIBLE);
				activity.tv_searchresult.setText(msg);
			}
		});
	}
}
