/*
 * Fetches the nickname of the other person in a friend relation and writes it into a given
 * TextView. run picks the friend's id from the entry's role, posts it encrypted to the nickname
 * endpoint and passes the outcome to setNickname, which updates the view on the UI thread. Only a
 * successful reply is stored, both on the entry and in the local friend table. Every failure shows
 * a fixed failure text without saving.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.widget.TextView;

import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.friends.FriendType;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

/**
 * Friend: retrieve nickname
 */
public class NicknameTask extends Thread {
	private Activity activity;
	private TextView nicknameView;
	/**
	 * Set at the start of run and read later by setNickname's UI runnable.
	 */
	private String friendId;
	private FriendEntry entry;

	NicknameTask(Activity context, FriendEntry entry, TextView nicknameView) {
		this.activity = context;
		this.entry = entry;
		this.nicknameView = nicknameView;
	}

	private void setNickname(final String newName, final boolean save) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty nickname falls back to showing the friend's id.
				if (newName.length() == 0) {
					nicknameView.setText(friendId);
				} else {
					nicknameView.setText(newName);
				}

				if (save) {
					entry.nickname = newName;
					// Overwrites the friend's local row with the fetched nickname under type
					// FRIEND.
					FriendDao.saveFriend(activity, friendId, newName, FriendType.FRIEND, 0);
				}
			}
		});
	}

	@Override
	public void run() {
		// the friend is the other side of the relation
		friendId = entry.relation.userId1;
		if (entry.role == 1) {
			friendId = entry.relation.userId2;
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", friendId);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/account_getnickname.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("ok")) {
					String newName = replyObj.getString("nickname");
					setNickname(newName, true);
					return;

				} else if (status.equals("notexist")) {
					String newName = activity.getString(R.string.failretrievenickname);
					setNickname(newName, false);
					return;

				} else if (status.equals("updateapp")) {
					String newName = activity.getString(R.string.failretrievenickname);
					setNickname(newName, false);
					return;

				} else if (status.equals("error")) {
					String newName = activity.getString(R.string.failretrievenickname);
					setNickname(newName, false);
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		String newName = activity.getString(R.string.failretrievenickname);
		setNickname(newName, false);
	}
}
