/*
 * Sends a changed friend relation to the server and, on success, moves the matching view between
 * the screen's lists. The caller passes the entry whose relation already holds the new types, the
 * view that showed it, and the type it had before. showFriendView uses that earlier type to pick
 * the container the view is removed from. A shared progress indicator is shown for the whole
 * request through setViewVisibilityOnUi and hidden again on every outcome.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.friends.FriendType;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

/**
 * Friend: update relation
 */
public class FriendUpdateTask extends Thread {
	private CloudFriendActivity activity;
	private FriendEntry entry;
	private View view;
	/**
	 * The type on the other person's side before the change; it picks which list the old view is
	 * removed from.
	 */
	private int previousType;

	FriendUpdateTask(CloudFriendActivity context, FriendEntry entry, View view, int previousType) {
		this.activity = context;
		this.entry = entry;
		this.view = view;
		this.previousType = previousType;
	}

	private void showFriendView(final FriendRelation relation) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the type on the other person's side: role 1 means the current user is
				// userId1, so type2 applies.
				int friendType = relation.type2;
				if (entry.role == 2) {
					friendType = relation.type1;
				}

				// Only views from the search result or the waiting-for-you list are removed; other
				// previous types leave the old view in place.
				switch (previousType) {
				case FriendType.NONE: // from the search result
					activity.searchResultLayout.removeView(view);
					break;
				case FriendType.WAITYOU: // from the list waiting for you
					activity.waitYouListLayout.removeView(view);
					// Once the last pending request is removed, the empty-list text comes back.
					if (activity.waitYouListLayout.getChildCount() == 0) {
						activity.emptyWaitYouText.setVisibility(View.VISIBLE);
					}
					break;
				}

				switch (friendType) {
				case FriendType.WAITFRIEND:
					// Sending an invitation to someone already waiting adds no second view, but
					// the toast still confirms it.
					if (previousType != FriendType.WAITFRIEND) {
						FriendEntry newEntry = new FriendEntry(relation, "", entry.role);
						View friendView = CloudFriendViews.buildFriendView(activity, newEntry, "", false);
						activity.emptyWaitFriendText.setVisibility(View.GONE);
						activity.waitFriendListLayout.addView(friendView);
						CloudFriendViews.refreshFriendList(activity, newEntry);
					}
					CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.invitewassent), Toast.LENGTH_SHORT);
					break;
				case FriendType.FRIEND:
					FriendEntry newEntry = new FriendEntry(relation, "", entry.role);
					View friendView = CloudFriendViews.buildFriendView(activity, newEntry, "", false);
					activity.emptyFriendText.setVisibility(View.GONE);
					activity.friendListLayout.addView(friendView);
					CloudFriendViews.refreshFriendList(activity, newEntry);
					// A new friend's nickname is fetched asynchronously into the view's nickname
					// field.
					new NicknameTask(activity, newEntry,
							(TextView) friendView
									.findViewById(R.id.tv_retrievenickname))
							.start();
					break;
				}
			}
		});
	}

	@Override
	public void run() {
		CloudFriendViews.setViewVisibilityOnUi(activity, View.VISIBLE);

		FriendRelation relation = entry.relation;

		// update the relation of userid1 and userid2
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid1", relation.userId1);
			obj.put("userid2", relation.userId2);
			obj.put("friendtype1", relation.type1);
			obj.put("friendtype2", relation.type2);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/friend_update.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("ok")) {
					// relation updated successfully
					showFriendView(entry.relation);
					CloudFriendViews.setViewVisibilityOnUi(activity, View.GONE);
					return;

				} else if (status.equals("updateapp")) {
					String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					CloudFriendViews.setViewVisibilityOnUi(activity, View.GONE);
					return;

				} else if (status.equals("error")) {
					String message = activity.getString(R.string.failupdate);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					CloudFriendViews.setViewVisibilityOnUi(activity, View.GONE);
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		String message = activity.getString(R.string.failupdate);
		CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
		CloudFriendViews.setViewVisibilityOnUi(activity, View.GONE);
	}

}
