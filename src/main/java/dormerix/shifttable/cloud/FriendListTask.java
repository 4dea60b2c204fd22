/*
 * Downloads the current user's friend relations from the server and rebuilds the friend screen
 * from them. fetchFriends posts the encrypted user id, parses each returned relation into a
 * FriendRelation, then hands the list to showFriends. On the UI thread, showFriends replaces
 * activity.friends, clears the local friend table and files each entry under friends,
 * waiting-for-you or waiting-for-friend. Accepted friends are saved locally again and get a
 * NicknameTask started to fill in their name. setLoadingState drives the shared search state
 * layout for progress and error text.
 */
package dormerix.shifttable.cloud;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.friends.FriendType;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friend ID: friend list
 */
public class FriendListTask extends Thread {
	private CloudFriendActivity activity;
	private CloudUser account;

	FriendListTask(CloudFriendActivity context, CloudUser account) {
		this.activity = context;
		this.account = account;
	}

	private void fetchFriends() {
		// retrieve the friend list from friend server.
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid1", account.userId);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/friend_retrieve.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				// Created before the status check but only filled when the status is ok.
				ArrayList<FriendRelation> relations = new ArrayList<FriendRelation>();
				if (status.equals("ok")) {
					// obtain the friend lists successfully
					JSONArray array = replyObj.getJSONArray("friends");
					for (int i = 0; i < array.length(); i++) {
						JSONObject friendObj = array.getJSONObject(i);
						String userid1 = friendObj.getString("userid1");
						String userid2 = friendObj.getString("userid2");
						String type1Str = friendObj.getString("friendtype1");
						String type2Str = friendObj.getString("friendtype2");
						// A non-numeric type throws, and the catch below then treats the whole
						// reply as a failure.
						int type1 = Integer.parseInt(type1Str);
						int type2 = Integer.parseInt(type2Str);
						relations.add(new FriendRelation(userid1, userid2,
								type1, type2));
					}
					// Hides the state layout before the lists are drawn; this is the only path
					// here that enables the search button.
					setLoadingState(false, "", false);
					showFriends(relations);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.searchButton.setEnabled(true);
						}
					});
					return;

				} else if (status.equals("updateapp")) {
					String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					setLoadingState(true, message,
							false);
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.failtoretrievefriendlist), Toast.LENGTH_LONG);
		setLoadingState(
				true,
				activity.getString(R.string.failtoretrievefriendlist),
				false);
	}

	private void showFriends(final ArrayList<FriendRelation> relations) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.friends = new ArrayList<FriendEntry>();
				// The local table is cleared before saving, so only FRIEND relations from this
				// reply are written back here.
				FriendDao.clearFriends(activity);
				for (int i = 0; i < relations.size(); i++) {
					FriendRelation relation = relations.get(i);
					// we check the relation to see whether we exist in
					// userid1 or userid2, and set the friendType
					// accordingly.
					int friendType = relation.type2;
					String friendId = relation.userId2;
					int role = 1;
					if (account.userId.equals(relation.userId2)) {
						role = 2;
						friendType = relation.type1;
						friendId = relation.userId1;
					}

					FriendEntry entry = new FriendEntry(relation, "", role);
					activity.friends.add(entry);
					View friendView = CloudFriendViews.buildFriendView(activity,
							entry, "", false);

					// Entries with any other type are kept in activity.friends but get no view.
					switch (friendType) {
					case FriendType.FRIEND:
						// put this user into local db.
						FriendDao.saveFriend(activity, friendId,
								"",
								FriendType.FRIEND,
								0);
						// retrieve nickname
						new NicknameTask(activity, entry,
								(TextView) friendView
										.findViewById(R.id.tv_retrievenickname))
								.start();
						activity.emptyFriendText.setVisibility(View.GONE);
						activity.friendListLayout.addView(friendView);
						break;
					case FriendType.WAITYOU:
						activity.emptyWaitYouText.setVisibility(View.GONE);
						activity.waitYouListLayout.addView(friendView);
						break;
					case FriendType.WAITFRIEND:
						activity.emptyWaitFriendText.setVisibility(View.GONE);
						activity.waitFriendListLayout.addView(friendView);
						break;
					}
				}
			}
		});
	}

	/**
	 * false hides the whole state layout and ignores the other arguments; true sets the message
	 * and shows or hides the progress bar. It never makes a hidden layout visible again.
	 */
	private void setLoadingState(final boolean setLayoutVisible,
			final String message, final boolean setProgressBarVisible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout stateLayout = activity.searchStateLayout;
				if (setLayoutVisible == false) {
					stateLayout.setVisibility(View.GONE);
				} else {
					ProgressBar progressBar = (ProgressBar) stateLayout
							.findViewById(R.id.progressbar);
					TextView stateText = (TextView) stateLayout
							.findViewById(R.id.tv_state);
					stateText.setText(message);
					if (setProgressBarVisible) {
						progressBar.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void run() {
		fetchFriends();
	}
}
