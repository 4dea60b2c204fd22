/*
 * Looks up a friend's nickname on a background thread and shows it in a TextView. run picks the
 * friend's id from the shared CloudFriendExtend and asks the server's account script for that id's
 * nickname. It then hands the outcome to writeNickname, which switches to the UI thread. A found
 * nickname is shown and also saved to the friend object and the local friend database; any other
 * outcome shows a failure string.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.widget.TextView;

import dormerix.shifttable.R;
import dormerix.shifttable.db.FriendDB;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudNicknameThread extends Thread {
	private Activity activity;
	private CloudFriendExtend friend;
	/**
	 * Set in run and read later by the UI-thread runnable, so it must be assigned before
	 * writeNickname is called.
	 */
	private String friendid;
	private TextView tv_nickname;
	
	CloudNicknameThread(Activity activity, CloudFriendExtend friend, TextView tv_nickname) {
		this.activity = activity;
		this.friend = friend;
		this.tv_nickname = tv_nickname;
	}
	
	@Override
	public void run() {
		// userindex names the slot the current user holds, so index 1 means the friend is userid2;
		// any other index keeps userid1.
		friendid = friend.friend.userid1;
		if (friend.userindex == 1)
			friendid = friend.friend.userid2;

		String url = Linode.SERVER + "account.php?userid=" + friendid + "&action=getnickname";

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// Only a 200 response is parsed
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jo = new JSONObject(resStr);
				String status = jo.getString("status");

				// Execution status
				if (status.equals("ok")) {
					String nickname = jo.getString("nickname");
					writeNickname(nickname, true);
					return;
				} else if (status.equals("notexist")) {
					writeNickname(activity.getString(R.string.failretrievenickname), false);
					return;
				} else if (status.equals("updateapp")) {
					writeNickname(activity.getString(R.string.failretrievenickname), false);
					return;
				} else if (status.equals("error")) {
					writeNickname(activity.getString(R.string.failretrievenickname), false);
					return;
				}
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Reached on a non-200 reply, an unrecognised status or any exception, after the finally
		// block has shut down the connection manager.
		writeNickname(activity.getString(R.string.failretrievenickname), false);
	}
	
	private void writeNickname(final String msg, final boolean succflag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// msg could be retrieved nickname or failed message
				if (msg.length() == 0)
					tv_nickname.setText(friendid);
				else
					tv_nickname.setText(msg);
				
				//若查詢到暱稱，則記入資料庫
				if (succflag) {
					friend.nickname = msg;
					FriendDB.storeRecord(activity, friendid, msg, 1, 0);
				}
			}
		});
	}
}
