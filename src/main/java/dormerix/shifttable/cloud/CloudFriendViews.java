/*
 * Builds one list row per cloud friend relation and supplies the shared helpers that the cloud
 * screens use. The row's icon, buttons and nickname text are chosen from the relation type in the
 * friend's slot. Each button rewrites the type fields of the shared FriendEntry in place, then
 * starts a FriendUpdateTask with the row view and the type the entry had before. The other helpers
 * read the saved account from preferences, post toasts or visibility changes from worker threads
 * to the UI thread, and merge a changed entry into the activity's friend list before writing every
 * entry to the local friend table.
 */
package dormerix.shifttable.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dormerix.shifttable.R;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.friends.FriendType;

public class CloudFriendViews {

	// Relation types: 0 none, 1 friends, 2 waiting for this user,
	// 3 waiting for the friend, 4 declined.
	// Roles: 1 this user is user1, 2 this user is user2.
	static View buildFriendView(final CloudFriendActivity activity,
			final FriendEntry entry, String language, boolean showNickname) {
		final View view;
		LayoutInflater inflater = LayoutInflater.from(activity);
		view = inflater.inflate(R.layout.listitem_friend, null);
		ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		// Role 1 means this user is user1, so the friend is user2 and the type in slot 2 decides
		// the display; any other role reads slot 1.
		String friendId = entry.relation.userId1;
		int type = entry.relation.type1;
		if (entry.role == 1) {
			friendId = entry.relation.userId2;
			type = entry.relation.type2;
		}

		TextView tv_friendid = (TextView) view.findViewById(R.id.tv_friendid);
		tv_friendid.setText(friendId);

		final Button btn_invite = (Button) view.findViewById(R.id.btn_invite);
		btn_invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get current value
				int currentValue = entry.relation.type1;
				if (entry.role == 1) {
					currentValue = entry.relation.type2;
					entry.relation.type1 = FriendType.WAITYOU;
					entry.relation.type2 = FriendType.WAITFRIEND;
				} else {
					entry.relation.type1 = FriendType.WAITFRIEND;
					entry.relation.type2 = FriendType.WAITYOU;
				}
				new FriendUpdateTask(activity,
						entry, view, currentValue).start();
			}
		});

		final LinearLayout ll_response = (LinearLayout) view
				.findViewById(R.id.ll_response);
		Button btn_accept = (Button) view.findViewById(R.id.btn_accept);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get current value
				int currentValue = entry.relation.type1;
				if (entry.role == 1) {
					currentValue = entry.relation.type2;
				}

				// Accepting sets both slots to FRIEND, whatever the role.
				entry.relation.type1 = FriendType.FRIEND;
				entry.relation.type2 = FriendType.FRIEND;
				new FriendUpdateTask(activity,
						entry, view, currentValue).start();
			}
		});

		Button btn_decline = (Button) view.findViewById(R.id.btn_decline);
		btn_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get current value
				int currentValue = entry.relation.type1;
				if (entry.role == 1) {
					currentValue = entry.relation.type2;
					// Declining changes only one slot, chosen by the role, and leaves the other
					// side's value as it was.
					entry.relation.type2 = FriendType.DECLINEBYME;
				} else {
					entry.relation.type1 = FriendType.DECLINEBYME;
				}
				new FriendUpdateTask(activity,
						entry, view, currentValue).start();
			}
		});

		TextView tv_retrievenickname = (TextView) view
				.findViewById(R.id.tv_retrievenickname);
		// Types without a case here, such as a decline, keep the layout's default icon and
		// visibility for every widget.
		switch (type) {
		case FriendType.NONE:
			iv_icon.setImageResource(R.drawable.cloud_norelation);
			ll_response.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			btn_invite.setText(R.string.sendinvitation);
			break;
		case FriendType.FRIEND:
			iv_icon.setImageResource(R.drawable.cloud_friendconnect);
			btn_invite.setVisibility(View.GONE);
			ll_response.setVisibility(View.GONE);
			// Without showNickname the text view keeps its layout default; for the "zh" language
			// code the name and label are joined without a space.
			if (showNickname) {
				if (language.equals("zh")) {
					tv_retrievenickname.setText(entry.nickname
							+ activity.getString(R.string.isfriend));
				} else {
					tv_retrievenickname.setText(entry.nickname + " "
							+ activity.getString(R.string.isfriend));
				}
			}

			break;
		case FriendType.WAITYOU:
			iv_icon.setImageResource(R.drawable.cloud_waityou);
			btn_invite.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			break;
		case FriendType.WAITFRIEND:
			iv_icon.setImageResource(R.drawable.cloud_waitfriend);
			ll_response.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			btn_invite.setText(R.string.resendinvitation);
			break;
		}

		return view;
	}

	static CloudUser loadAccount(Context context, SharedPreferences prefs) {
		// Missing keys give empty strings and a FREE user type, so a user who never signed in
		// still yields a CloudUser with an empty id.
		String userId = prefs.getString("PREF_CLOUD_USERID", "");
		String userEmail = prefs.getString("PREF_EMAIL", "");
		String userNickname = prefs.getString("PREF_NICKNAME", "");
		int userType = prefs.getInt("PREF_CLOUD_USERTYPE", UserType.FREE);
		return new CloudUser(userId, userNickname, userEmail, userType);
	}

	static void showToastOnUi(final Activity activity, final String message,
			final int duration) {
		// Can be called from a worker thread; a null message still posts a runnable, but it shows
		// nothing.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					Toast toast = Toast.makeText(activity, message, duration);
					toast.show();
				}
			}
		});
	}

	static void setViewVisibilityOnUi(final CloudFriendActivity activity,
			final int visibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.searchStateLayout.setVisibility(visibility);
			}
		});
	}

	static void refreshFriendList(final CloudFriendActivity activity,
			FriendEntry entry) {
		// remove old relation and update new relation
		for (int i = 0; i < activity.friends.size(); i++) {
			FriendEntry tmpEntry = activity.friends.get(i);
			if (tmpEntry.relation.userId1.equals(entry.relation.userId1)
					&& tmpEntry.relation.userId2.equals(entry.relation.userId2)) {
				activity.friends.remove(i);
				break;
			}

		}
		activity.friends.add(entry);
		// save to local db
		for (int i = 0; i < activity.friends.size(); i++) {
			FriendEntry tmpEntry = activity.friends.get(i);

			// Every entry in the list is written again, not only the changed one, each with an
			// empty string and 0 as the last arguments; the id and type come from the friend's
			// slot, by the same rule buildFriendView uses (role 2 reads slot 1).
			int type = tmpEntry.relation.type2;
			String friendId = tmpEntry.relation.userId2;
			if (tmpEntry.role == 2) {
				type = tmpEntry.relation.type1;
				friendId = tmpEntry.relation.userId1;
			}

			FriendDao.saveFriend(activity, friendId, "", type, 0);
		}
	}
}
