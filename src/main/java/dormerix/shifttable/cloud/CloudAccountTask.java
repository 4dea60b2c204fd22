/*
 * Runs one account operation against the cloud server off the UI thread: looking up the user id
 * for an email, registering a new id, or changing the nickname, chosen by an action code of 1, 2
 * or 3 in run. Each operation builds a small JSON object, encrypts it with ParamCodec into a
 * form-encoded params field, posts it with HttpClient, then decrypts the reply and branches on its
 * status string. View changes are posted to the activity through runOnUiThread or
 * CloudFriendViews.showToastOnUi. A successful result is also stored as activity.userProfile and
 * persisted in SharedPreferences. A non-200 response, an unhandled status or a parse exception
 * falls through to a generic connection-error toast.
 */
package dormerix.shifttable.cloud;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONObject;

/**
 * User Id: create/update/retrieve/show
 */
public class CloudAccountTask extends Thread {
	private CloudAccountActivity activity;
	private CloudUser account;
	/**
	 * Action code: 1 retrieve, 2 create, 3 update; any other value makes run do nothing.
	 */
	private int action;
	private SharedPreferences prefs;
	/**
	 * When false, a retrieve for an account that already has a userId just redisplays it instead
	 * of asking the server.
	 */
	private boolean forceRetrieve;

	CloudAccountTask(CloudAccountActivity context, SharedPreferences prefs,
			CloudUser account, int action) {
		this.activity = context;
		this.prefs = prefs;
		this.action = action;
		this.account = account;
		this.forceRetrieve = false;
	}

	/**
	 * Constructor for a retrieve; passing true makes run query the server even if the account
	 * already has a userId.
	 */
	CloudAccountTask(CloudAccountActivity context, SharedPreferences prefs,
			CloudUser account, boolean forceRetrieve) {
		this.activity = context;
		this.prefs = prefs;
		this.action = 1; // force to retrieve
		this.account = account;
		this.forceRetrieve = forceRetrieve;
	}

	/**
	 * Looks the account up by email. On ok it fills userId, nickname and userType from the reply,
	 * shows them, publishes the account as activity.userProfile and saves it. notexist shows the
	 * not-registered layout, and updateapp and error show a toast plus an error text.
	 */
	private void retrieveAccount() {
		// retrieve the userid from account database.
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", account.email);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/account_retrieve.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("ok")) {
					// server has such an email, so have the userid now.
					activity.loading = true;
					JSONObject accountObj = replyObj.getJSONObject("account");
					account.userId = accountObj.getString("userid");
					account.nickname = accountObj.getString("nickname");
					String typeStr = accountObj.getString("type");
					// A missing or non-numeric type string leaves userType at 0, e.g. "abc" gives
					// 0 while "2" gives 2.
					int type = 0;
					try {
						type = Integer.parseInt(typeStr);
					} catch (Exception ee) {
					}
					account.userType = type;
					// showAccount only queues UI work, so the fields set above are in place before
					// it runs; saveAccount then writes them on this worker thread.
					showAccount(account, account.userId);
					activity.userProfile = account;
					saveAccount(account);
					return;

				} else if (status.equals("notexist")) {
					// server does not have such an email
					showNotExist();
					return;

				} else if (status.equals("updateapp")) {
					String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;

				} else if (status.equals("error")) {
					String message = activity
							.getString(R.string.failretrieveuserid);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		// Reached on a non-200 reply, on an exception while decrypting or parsing, or on a status
		// that none of the branches above handle.
		showError(activity.getString(R.string.failretrieveuserid));
	}

	/**
	 * Puts a nickname on the button and hides the nickname progress layout. null keeps the
	 * button's current text, which is how failed updates use it; an empty string shows the
	 * not-set-yet label.
	 */
	private void showStatus(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					if (message.length() == 0) {
						activity.nicknameButton.setText(R.string.notsetyet);
					} else {
						activity.nicknameButton.setText(message);
					}
				}
				activity.nicknameStateLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Persists the four account fields under fixed preference keys; commit blocks until written,
	 * here on the worker thread rather than the UI thread.
	 */
	private void saveAccount(CloudUser account) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("PREF_CLOUD_USERID", account.userId);
		prefsEditor.putString("PREF_NICKNAME", account.nickname);
		prefsEditor.putString("PREF_EMAIL", account.email);
		prefsEditor.putInt("PREF_CLOUD_USERTYPE", account.userType);
		prefsEditor.commit();
	}

	/**
	 * Replaces the loading and not-registered layouts with the user id text and enables the
	 * nickname button, labelled with the nickname or with the not-set-yet text when it is empty.
	 * account.nickname must be non-null, or the length check throws on the UI thread.
	 */
	private void showAccount(final CloudUser account, final String userId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.useridStateLayout.setVisibility(View.GONE);
				activity.useridNotRegisteredLayout.setVisibility(View.GONE);
				activity.useridContentText.setText(userId);
				activity.useridContentText.setVisibility(View.VISIBLE);

				if (account.nickname.length() > 0) {
					activity.nicknameButton.setText(account.nickname);
				} else {
					activity.nicknameButton.setText(R.string.notsetyet);
				}
				activity.nicknameButton.setEnabled(true);
			}
		});
	}

	/**
	 * Sends the email and the new nickname. On ok it confirms, updates the nickname button,
	 * publishes and saves the account. error and connection failures only reset the nickname
	 * status through showStatus(null) and leave the user id display untouched, while notexist and
	 * updateapp change the id layout.
	 */
	private void updateAccount() {
		// update the nickname of the account with this email
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", account.email);
			obj.put("nickname", account.nickname);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/account_update.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("ok")) {
					// update account successfully
					CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.successfully), Toast.LENGTH_SHORT);
					showStatus(account.nickname);
					activity.userProfile = account;
					saveAccount(account);
					return;

				} else if (status.equals("notexist")) {
					showNotExist();
					return;

				} else if (status.equals("updateapp")) {
					String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;

				} else if (status.equals("error")) {
					String message = activity.getString(R.string.failupdate);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					// null keeps the previous nickname on the button while hiding the progress
					// indicator.
					showStatus(null);
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		showStatus(null);
	}

	/**
	 * Shows the not-registered layout with the error text in place of the user id.
	 */
	private void showError(final String errorMsg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.useridStateLayout.setVisibility(View.GONE);
				activity.useridNotRegisteredLayout.setVisibility(View.VISIBLE);
				activity.useridContentText.setText(errorMsg);
				activity.useridContentText.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Registers the chosen userId together with the email and nickname. idbeenused means the id is
	 * already taken; existing or duplicate means the email already has an account. The suffixes on
	 * the error text tell a server-reported error apart from a connection failure.
	 */
	private void createAccount() {
		// register the userid, if not registered yet.
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", account.email);
			obj.put("nickname", account.nickname);
			obj.put("userid", account.userId);
		} catch (Exception ee) {
		}

		HttpResult result = HttpClient.post(Linode.SERVER + "v2/account_create.php",
				"params=" + ParamCodec.encrypt("ShiftCalendar", obj.toString()));
		if (result.statusCode == 200) {
			try {
				String reply = ParamCodec.decrypt("ShiftCalendar", result.body);
				JSONObject replyObj = new JSONObject(reply);
				String status = replyObj.getString("status");
				if (status.equals("ok")) {
					// account created, so have the userid now.
					CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.successfully), Toast.LENGTH_SHORT);
					showAccount(account, account.userId);
					activity.userProfile = account;
					saveAccount(account);
					return;

				} else if (status.equals("idbeenused")) {
					String message = activity.getString(R.string.usedid);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;

				} else if (status.equals("existing")
						|| status.equals("duplicate")) {
					String message = activity.getString(R.string.emailregistered);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;

				} else if (status.equals("updateapp")) {
					String message = activity.getString(R.string.updateapp);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message);
					return;

				} else if (status.equals("error")) {
					String message = activity
							.getString(R.string.failcreateuserid);
					CloudFriendViews.showToastOnUi(activity, message, Toast.LENGTH_LONG);
					showError(message + " (Server Return Error)");
					return;
				}
			} catch (Exception ee) {
			}
		}

		// else (for just in case).
		CloudFriendViews.showToastOnUi(activity, activity.getString(R.string.cloudconnerror), Toast.LENGTH_LONG);
		showError(activity.getString(R.string.failcreateuserid)
				+ " (Fail to Connect)");
	}

	/**
	 * Like showError, but hides the id text entirely and leaves only the not-registered layout
	 * visible.
	 */
	private void showNotExist() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.useridStateLayout.setVisibility(View.GONE);
				activity.useridNotRegisteredLayout.setVisibility(View.VISIBLE);
				activity.useridContentText.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void run() {
		// A plain retrieve for an account that already has a userId redisplays it with no network
		// call; userId must be non-null here.
		if (action == 1 && forceRetrieve == false && account.userId.length() > 0) {
			showAccount(account, account.userId);
			return;
		}

		switch (action) {
		case 1: // retrieve
			retrieveAccount();
			break;
		case 2: // create
			createAccount();
			break;
		case 3: // update
			updateAccount();
			break;
		}
	}
}
