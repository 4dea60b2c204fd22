/*
 * Looks up another user id and shows the result in the search result area, as a single friend view
 * or as a text message. It first checks the already loaded activity.friends, ignoring case, and
 * reuses a matching entry without any network call. Otherwise it asks the server for the relation
 * between the searched id and the current user. A found relation, or a placeholder relation of
 * type NONE when there is none, becomes a view built on this worker thread and added on the UI
 * thread. Other outcomes show a text message instead.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.Toast;

import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.friends.FriendType;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

/**
 * Friend: Search
 */
public class FriendSearchTask extends Thread {
	private CloudFriendActivity activity;
	private String searchedUserId;
	private String myUserId;
	private String language;

	FriendSearchTask(CloudFriendActivity context, String myUserId, String searchedUserId, String language) {
		this.activity = context;
		this.searchedUserId = searchedUserId;
		this.myUserId = myUserId;
		this.language = language;
	}

	/**
	 * Hides the progress layout and shows the message in the result text.
	 */
	private void showMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.searchStateLayout.setVisibility(View.GONE);
				activity.searchResultText.setVisibility(View.VISIBLE);
				activity.searchResultText.setText(message);
			}
		});
	}

	@Override
	public void run() {
		// first, we need to check whether they are registered friend list
		// first.
		if (activity.friends != null) {
			for (int i = 0; i < activity.friends.size(); i++) {
				FriendEntry entry = activity.friends.get(i);
				// The other person's id depends on role: role 1 means the viewer is userId1, so
				// the friend is userId2.
				String friendId = entry.relation.userId1;
				if (entry.role == 1) {
					friendId = entry.relation.userId2;
				}

				// found!!! same as the existing friend
				if (searchedUserId.equalsIgnoreCase(friendId)) {
					final View view = CloudFriendViews.buildFriendView(activity, entry, language, true);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.searchStateLayout.setVisibility(View.GONE);
							activity.searchResultText.setVisibility(View.GONE);
							activity.searchResultLayout.addView(view);
						}
					});

					return;
				}
			}
		}

		// find the relation of userid1 and userid2.
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid1", searchedUserId);
			obj.put("userid2", myUserId);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/friend_search.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("hasrelation")) {
					JSONObject relationObj = replyObj.getJSONObject("relation");
					String userid1 = relationObj.getString("userid1");
					String userid2 = relationObj.getString("userid2");
					String type1Str = relationObj.getString("type1");
					String type2Str = relationObj.getString("type2");
					int type1 = Integer.parseInt(type1Str);
					int type2 = Integer.parseInt(type2Str);
					FriendRelation relation = new FriendRelation(userid1,
							userid2, type1, type2);
					int role = 1;
					// Role records which side of the relation the current user is on, the same way
					// FriendListTask does; myUserId is compared case-sensitively.
					if (myUserId.equals(userid2)) {
						role = 2;
					}
					FriendEntry entry = new FriendEntry(relation, "", role);
					final View view = CloudFriendViews.buildFriendView(activity, entry, language, true);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.searchStateLayout.setVisibility(View.GONE);
							activity.searchResultText.setVisibility(View.GONE);
							activity.searchResultLayout.addView(view);
						}
					});

					return;

				} else if (status.equals("norelation")) {
					// no relation at all.
					FriendRelation relation = new FriendRelation(searchedUserId,
							myUserId, FriendType.NONE,
							FriendType.NONE);
					FriendEntry entry = new FriendEntry(relation, "",
							2);
					final View view = CloudFriendViews.buildFriendView(activity,
							entry, language, true);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.searchStateLayout.setVisibility(View.GONE);
							activity.searchResultText.setVisibility(View.GONE);
							activity.searchResultLayout.addView(view);
						}
					});

					return;

				} else if (status.equals("nosuchuser")) {
					// e.g. a search for "x1" shows "x1 " followed by the not-registered text.
					showMessage(searchedUserId + " " + activity.getString(R.string.notregisteryet));
					return;

				} else if (status.equals("updateapp")) {
					final String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showMessage(message);
					return;

				} else if (status.equals("error")) {
					showMessage(activity.getString(R.string.failsearch));
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		showMessage(activity.getString(R.string.failsearch));
	}

}
