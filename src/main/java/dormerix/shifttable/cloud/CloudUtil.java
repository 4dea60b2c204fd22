/*
 * Static helpers for the cloud screens: reading the saved cloud account from preferences, posting
 * toasts and the connection-state panel onto the UI thread, merging an updated friend into
 * CloudFriendActivity's list and saving it to FriendDB, and inflating a friend row whose buttons
 * rewrite the friend's type fields and hand the item to a CloudFriendOperationThread. The UI
 * helpers go through runOnUiThread, so worker threads can call them. The friend code uses
 * userindex to pick the friend's half of the user pair: 1 selects userid2 and friendtype2, and 2
 * selects userid1 and friendtype1.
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
import dormerix.shifttable.db.FriendDB;

public class CloudUtil {
	/**
	 * 讀取Preference檔裡對應到Cloud的相關資料。
	 * 在可確定該檔存在時才可使用，否則會回傳空的CloudAccount物件。
	 * @param context 活動內容
	 * @param pref Preference檔案
	 * @return CloudAccount物件
	 */
	static CloudAccount readAccountFromPreference(Context context, SharedPreferences pref) {
		// Missing keys fall back to an empty user id and nickname and user type 1, which is how
		// the empty account comes about.
		String userid = pref.getString("PREF_CLOUD_USERID", "");
		String email = AccountMgr.getGmailAccount(context, pref);
		String nickname = pref.getString("PREF_NICKNAME", "");
		int usertype = pref.getInt("PREF_CLOUD_USERTYPE", 1);
		CloudAccount account = new CloudAccount(userid, email, nickname, usertype);
		return account;
	}

	/**
	 * Show a toast message on the UI thread
	 * @param toastmsg message to show
	 * @param duration time duration to show
	 */
	static void showToastMessage(final Activity activity, final String toastmsg, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null message still posts the runnable but shows nothing.
				if (toastmsg != null)
					Toast.makeText(activity, toastmsg, duration).show();
			}
		});
	}
	
	/**
	 * 寫入新的好友名單，並比對舊的修改到裝置資料庫中
	 * @param newfriend 新的好友資料
	 */
	static void modifyFriendList(CloudFriendActivity activity, CloudFriendExtend newfriend) {
		//比對好友是否存在，存在則先移除後再加入
		for (int i = 0; i < activity.friendlist.size(); i++) {
			CloudFriendExtend tmp = activity.friendlist.get(i);
			// A pair matches only when both userid1 and userid2 are equal; the first match is
			// removed and the loop stops, so an existing entry is replaced and the new one goes to
			// the end.
			if (tmp.friend.userid1.equals(newfriend.friend.userid1) && tmp.friend.userid2.equals(newfriend.friend.userid2)) {
				activity.friendlist.remove(i);
				break;
			}
		}
		activity.friendlist.add(newfriend);
		
		//重新配置好之後寫入本機資料庫
		for (int i = 0; i < activity.friendlist.size(); i++) {
			// Every entry, not just the new one, is written again using the friend's half of the
			// pair.
			CloudFriendExtend tmp = activity.friendlist.get(i);
			int friendtype = tmp.friend.friendtype2;
			String friendid = tmp.friend.userid2;
			if (tmp.userindex == 2) {
				friendtype = tmp.friend.friendtype1;
				friendid = tmp.friend.userid1;
			}
			
			FriendDB.storeRecord(activity, friendid, "", friendtype, 0);
		}
	}
	
	/**
	 * 顯示或隱藏連線狀態
	 * @param visibility 狀態
	 */
	static void connectionState(final CloudFriendActivity activity, final int visibility) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				activity.ll_state.setVisibility(visibility);
			}
		});
	}
	
	/**
	 * 產生一個好友物件元件
	 * @param activity CloudFriendActivity
	 * @param item 好友物件
	 * @return 好友物件元件
	 */
	static View generateFriendItem(final CloudFriendActivity activity, final CloudFriendExtend item) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.listitem_friend, null);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		// Defaults to side 1 of the pair and switches to side 2 for userindex 1. This friendtype
		// is fixed when the row is built and drives the switch below, while the click handlers
		// reread the item's fields at click time.
		String friendid = item.friend.userid1;
		int friendtype = item.friend.friendtype1;
		if (item.userindex == 1) {
			friendid = item.friend.userid2;
			friendtype = item.friend.friendtype2;
		}
		
		TextView tv_friendid = (TextView) view.findViewById(R.id.tv_friendid);
		//若查詢窗格已存在暱稱則優先使用
		if (item.nickname != null && item.nickname.length() != 0)
			tv_friendid.setText(item.nickname);
		else
			tv_friendid.setText(friendid);
		
		//加入好友按鈕
		Button btn_invite = (Button) view.findViewById(R.id.btn_invite);
		btn_invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Invites and accepts are refused once friendcount reaches 5; declining has no
				// such check.
				if (activity.friendcount >= 5) {
					String msg = activity.getString(R.string.fivefriends);
					CloudUtil.showToastMessage(activity, msg, Toast.LENGTH_LONG);
				} else {
					// The friend-side type is read before the fields change, so the thread gets
					// the old value. Example with userindex 1: friendtype2 becomes 3, shown as
					// waiting for friend, and friendtype1 becomes 2; with any other userindex the
					// two values swap sides.
					int friendtype = item.friend.friendtype1;
					if (item.userindex == 1) {
						friendtype = item.friend.friendtype2;
						item.friend.friendtype1 = 2;
						item.friend.friendtype2 = 3;
					} else {
						item.friend.friendtype1 = 3;
						item.friend.friendtype2 = 2;
					}
					CloudFriendOperationThread invitethread = new CloudFriendOperationThread(activity, item, view, friendtype);
					invitethread.start();
				}
			}
		});
		
		//顯示接受或拒絕按鈕
		LinearLayout ll_response = (LinearLayout) view.findViewById(R.id.ll_response);
		Button btn_accept = (Button) view.findViewById(R.id.btn_accept);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.friendcount >= 5) {
					String msg = activity.getString(R.string.fivefriends);
					CloudUtil.showToastMessage(activity, msg, Toast.LENGTH_LONG);
				} else {
					int friendtype = item.friend.friendtype1;
					if (item.userindex == 1)
						friendtype = item.friend.friendtype2;
					
					// Accepting sets both halves to 1, the connected state, whatever the
					// userindex.
					item.friend.friendtype1 = 1;
					item.friend.friendtype2 = 1;
					CloudFriendOperationThread acceptthread = new CloudFriendOperationThread(activity, item, view, friendtype);
					acceptthread.start();
				}
			}
		});
		Button btn_decline = (Button) view.findViewById(R.id.btn_decline);
		btn_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the friend's half is set to 4; no case in the switch below handles 4, so a
				// row built from that state keeps the layout's default icon and visibility.
				int friendtype = item.friend.friendtype1;
				if (item.userindex == 1) {
					friendtype = item.friend.friendtype2;
					item.friend.friendtype2 = 4;
				} else {
					item.friend.friendtype1 = 4;
				}
				
				CloudFriendOperationThread declinethread = new CloudFriendOperationThread(activity, item, view, friendtype);
				declinethread.start();
			}
		});
		
		//依照不同狀態來標記相關訊息
		TextView tv_retrievenickname = (TextView) view.findViewById(R.id.tv_retrievenickname);
		// Each case hides the controls that don't apply; for example, a pending invite from the
		// friend (2) keeps the accept and decline panel but hides the invite button and the
		// nickname lookup.
		switch (friendtype) {
		case 1: // connected
			icon.setImageResource(R.drawable.friendconnect);
			ll_response.setVisibility(View.GONE);
			btn_invite.setVisibility(View.GONE);
			break;
		case 2: // waiting for you
			icon.setImageResource(R.drawable.waityou);
			btn_invite.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			break;
		case 3: // waiting for friend
			icon.setImageResource(R.drawable.waitfriend);
			ll_response.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			btn_invite.setText(R.string.resendinvitation);
			break;
		case 0: // no relation
			icon.setImageResource(R.drawable.account);
			ll_response.setVisibility(View.GONE);
			tv_retrievenickname.setVisibility(View.GONE);
			btn_invite.setText(R.string.sendinvitation);
			break;
		}
		
		return view;
	}
}
