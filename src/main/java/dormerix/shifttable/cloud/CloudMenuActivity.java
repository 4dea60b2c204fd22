/*
 * Shows a menu of cloud features as inflated rows stacked in one vertical layout: account, sync
 * (which expands an upload/download panel) and friends, plus underlined usage and terms links.
 * onCreate builds the rows, registers a local broadcast receiver and then starts
 * CloudNotificationTask, whose broadcast either reveals the menu or shows a server notice.
 * onResume reloads the signed-in account into mCloudUser or clears the stored account preferences,
 * and the sync and friends rows read mCloudUser on click. Upload and download each ask for
 * confirmation in a dialog, then hand the state bar, state text and pressed button to a worker
 * thread.
 */
package dormerix.shifttable.cloud;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.backuprecover.BackupRecoverActivity;
import dormerix.shifttable.firebase.GoogleLoginActivity;

import org.json.JSONObject;

public class CloudMenuActivity extends Activity {

	private SharedPreferences mPref;
	private ScrollView mMainScreen;
	private LinearLayout mMenuLayout;
	private View mAccountView;
	private View mSyncView;
	private View mFriendView;

	private View mUploadDownloadView;
	/**
	 * True while the upload/download panel is open; flipped by the sync row and forced back to
	 * false on creation and whenever onResume finds no signed-in user.
	 */
	private boolean mSyncExpand;

	/**
	 * Replaced on every onResume; an empty userId means no signed-in user and makes the sync and
	 * friends rows show a toast instead of acting.
	 */
	private CloudUser mCloudUser;
	private TextView mCloudUsage, mCloudTerms, mCloudNotice;
	private LinearLayout mStateBar, mProcessingBar;
	private TextView mCloudState, mServerNotice;
	private Button mUploadButton, mDownloadButton;
	private CloudImportThread mImportTask;
	private CloudUploadThread mUploadTask;

	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Handles the broadcast sent for CloudNotificationTask: the processing bar is hidden in every
	 * case, then the status decides between showing the menu and showing a server notice.
	 */
	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mProcessingBar.setVisibility(View.GONE);

			// A missing extra reads as 1, which is treated like a normal status and only makes the
			// menu visible; any other value shows the notice and leaves the menu layout's
			// visibility untouched.
			int status = intent.getIntExtra("EXTRA_SERVERSTATUS", 1);
			if (status != 1) {
				String message = intent.getStringExtra("EXTRA_MESSAGE");

				String displayMessage = "";
				// Failures are swallowed, so a message that is not JSON or has no "msg" leaves an
				// empty notice; with {"msg":"x"} and no "hour", getString has already set "x"
				// before getInt throws, so "x" is still shown.
				try {
					JSONObject messageObject = new JSONObject(message);
					displayMessage = messageObject.getString("msg");
					messageObject.getInt("hour");
				} catch (Exception e) {
				}
				mServerNotice.setText(displayMessage);
				mServerNotice.setVisibility(View.VISIBLE);
			} else {
				mMenuLayout.setVisibility(View.VISIBLE);
			}

			if (mBroadcastManager != null) {
				mBroadcastManager = LocalBroadcastManager.getInstance(CloudMenuActivity.this);
			}
			// The receiver removes itself, so only the first notification after onCreate is
			// handled.
			mBroadcastManager.unregisterReceiver(this);
		}
	};

	/**
	 * Ids for options-menu items; onOptionsItemSelected maps the first to closing and the second
	 * to GoogleLoginActivity.
	 */
	private final int actionClose = Menu.FIRST;
	private final int actionLogin = Menu.FIRST + 1;
	private boolean homeUpEnabled;

	/**
	 * Fills one menu row from a CloudMenuItem; the state icon is hidden only for STATE_GONE,
	 * otherwise it stays so the sync row can swap its open and close drawables.
	 */
	private View createMenuItem(CloudMenuItem item, int layoutId) {
		View itemView = LayoutInflater.from(this).inflate(layoutId, null);

		// set resources
		ImageView iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
		iconView.setImageResource(item.icon);

		TextView title = (TextView) itemView.findViewById(R.id.tv_title);
		title.setText(item.title);
		TextView subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
		subtitle.setText(item.subtitle);

		// hide the state icon when the item has no state
		ImageView stateIcon = (ImageView) itemView.findViewById(R.id.iv_state);
		if (item.state == CloudMenuItem.STATE_GONE) {
			stateIcon.setVisibility(View.GONE);
		}

		return itemView;
	}

	/**
	 * Besides returning the panel, this assigns mUploadButton, mDownloadButton, mCloudState and
	 * mStateBar, which the upload and download dialogs later pass to their threads, so it must run
	 * in onCreate before either dialog can open.
	 */
	private View inflateUploadDownload(int layoutId) {
		View itemView = LayoutInflater.from(this).inflate(layoutId, null);

		mUploadButton = (Button) itemView.findViewById(R.id.btn_upload);
		mUploadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showUploadDialog();
			}
		});
		mDownloadButton = (Button) itemView.findViewById(R.id.btn_download);
		mDownloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showDownloadDialog();
			}
		});

		mCloudState = (TextView) itemView.findViewById(R.id.tv_state);
		mStateBar = (LinearLayout) itemView.findViewById(R.id.ll_state);

		return itemView;
	}

	/**
	 * Changes colors only for the dark background; it reads mCloudTerms, mCloudUsage and
	 * mCloudNotice, so it must be called after onCreate has looked all three up.
	 */
	private void applyStatusColors(int background) {
		if (background == Constant.BACKGROUND_DARKTHEME) {
			TextView statusView = (TextView) findViewById(R.id.tv_processing);
			statusView.setTextColor(0xFF888888);
			mCloudTerms.setTextColor(Color.parseColor("#B0E2FF"));
			mCloudUsage.setTextColor(Color.parseColor("#B0E2FF"));
			mCloudNotice.setTextColor(Color.parseColor("#EEAEEE"));
		}
	}

	/**
	 * On confirm, the state bar is shown and the upload button disabled before CloudUploadThread
	 * starts, so a second upload cannot be started from the same button meanwhile; cancel does
	 * nothing.
	 */
	private void showUploadDialog() {
		Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mStateBar.setVisibility(View.VISIBLE);
				mUploadButton.setEnabled(false);
				mUploadTask = new CloudUploadThread(CloudMenuActivity.this, mPref, mCloudUser,
						mStateBar, mCloudState, mUploadButton);
				mUploadTask.start();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = dialog.create();
		View customDialog = LayoutInflater.from(this).inflate(R.layout.dialog_cloud, null);
		TextView message = (TextView) customDialog.findViewById(R.id.tv_notice);
		message.setText(R.string.upload_notice);
		((Button) customDialog.findViewById(R.id.btn_backuprecover))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(CloudMenuActivity.this, BackupRecoverActivity.class);
						startActivity(intent);

						finish();
					}
				});
		alert.setView(customDialog);
		alert.show();
	}

	/**
	 * Same flow as the upload dialog, but confirming disables the download button and starts
	 * CloudImportThread with the download notice shown.
	 */
	private void showDownloadDialog() {
		Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mStateBar.setVisibility(View.VISIBLE);
				mDownloadButton.setEnabled(false);
				mImportTask = new CloudImportThread(CloudMenuActivity.this, mPref, mCloudUser,
						mStateBar, mCloudState, mDownloadButton);
				mImportTask.start();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = dialog.create();
		View customDialog = LayoutInflater.from(this).inflate(R.layout.dialog_cloud, null);
		TextView message = (TextView) customDialog.findViewById(R.id.tv_notice);
		message.setText(R.string.download_notice);
		((Button) customDialog.findViewById(R.id.btn_backuprecover))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(CloudMenuActivity.this, BackupRecoverActivity.class);
						startActivity(intent);

						finish();
					}
				});
		alert.setView(customDialog);
		alert.show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// homeUpEnabled is true only when an action bar exists, and onOptionsItemSelected uses it
		// to decide whether the home item closes the screen.
		homeUpEnabled = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			homeUpEnabled = true;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		mPref = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
		if (!ShiftUtils.isDeveloperSigned(this)) {
			finish();
		}
		// Falls back to 3 when no background is stored; only a match with
		// Constant.BACKGROUND_DARKTHEME changes text colors below.
		int background = mPref.getInt("PREF_BACKGROUND", 3);

		ShiftUtils.applyOrientation(this, mPref);
		setContentView(R.layout.activity_cloudmenu);
		mMainScreen = (ScrollView) findViewById(R.id.cloudmenu_mainscreen);
		ShiftUtils.setBackgroundTheme(mMainScreen, background);
		mMenuLayout = (LinearLayout) findViewById(R.id.ll_cloudmenu);
		mProcessingBar = (LinearLayout) findViewById(R.id.ll_processing);
		mServerNotice = (TextView) findViewById(R.id.tv_servernotification);

		// Account
		CloudMenuItem menuItem = new CloudMenuItem(R.drawable.cloud_account,
				getString(R.string.accountsetting), getString(R.string.betatesting), "", 0);
		mAccountView = createMenuItem(menuItem, R.layout.listitem_cloudmenulist);
		mAccountView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CloudMenuActivity.this, CloudAccountActivity.class);
				startActivity(intent);
			}
		});
		mMenuLayout.addView(mAccountView);

		// Sync (upload/download)
		menuItem = new CloudMenuItem(R.drawable.cloud_sync, getString(R.string.cloudshift),
				getString(R.string.betatesting), "", 0);
		mSyncView = createMenuItem(menuItem, R.layout.listitem_cloudmenulist);
		mSyncView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Without a signed-in account the panel is not toggled and a toast explains that
				// an account is required.
				if (mCloudUser.userId.length() == 0) {
					Toast.makeText(CloudMenuActivity.this, R.string.cloudaccountisrequired,
							Toast.LENGTH_SHORT).show();
					return;
				}
				ImageView stateIcon = (ImageView) mSyncView.findViewById(R.id.iv_state);
				if (mSyncExpand) {
					mUploadDownloadView.setVisibility(View.GONE);
					stateIcon.setImageResource(R.drawable.list_close);
				} else {
					mUploadDownloadView.setVisibility(View.VISIBLE);
					stateIcon.setImageResource(R.drawable.list_open);
				}
				mSyncExpand = !mSyncExpand;
			}
		});
		mMenuLayout.addView(mSyncView);

		mSyncExpand = false;
		// The panel is added right after the sync row so it opens directly beneath it, and starts
		// hidden to match mSyncExpand being false.
		mUploadDownloadView = inflateUploadDownload(R.layout.view_clouduploaddownload);
		mUploadDownloadView.setVisibility(View.GONE);
		mMenuLayout.addView(mUploadDownloadView);

		// Friends
		menuItem = new CloudMenuItem(R.drawable.cloud_friend, getString(R.string.friendmgr),
				getString(R.string.betatesting), "", 0);
		mFriendView = createMenuItem(menuItem, R.layout.listitem_cloudmenulist);
		mFriendView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mCloudUser.userId.length() == 0) {
					Toast.makeText(CloudMenuActivity.this, R.string.cloudaccountisrequired,
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent();
				intent.setClass(CloudMenuActivity.this, CloudFriendActivity.class);
				startActivity(intent);
			}
		});
		mMenuLayout.addView(mFriendView);

		// Usage
		mCloudUsage = (TextView) findViewById(R.id.tv_cloudusage);
		SpannableString spanText = new SpannableString(getString(R.string.howtouse));
		// The underline spans the whole text, from 0 to its length.
		spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
		mCloudUsage.setText(spanText);
		mCloudUsage.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The stored language index is turned into a code; any code containing "zh" opens
				// the Chinese help page and every other code opens the English one.
				int language = mPref.getInt("PREF_LANGUAGE", 0);
				String languageCode = ShiftUtils.getLanguageCode(CloudMenuActivity.this, language);

				String addr;
				if (languageCode.contains("zh")) {
					addr = "http://docs.example/cloudshift-zh.html";
				} else {
					addr = "http://docs.example/cloudshift-en.html";
				}
				Uri uri = Uri.parse(addr);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Terms of service
		mCloudTerms = (TextView) findViewById(R.id.tv_terms);
		spanText = new SpannableString(getString(R.string.cloud_terms));
		spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
		mCloudTerms.setText(spanText);
		mCloudTerms.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(CloudMenuActivity.this, CloudNoticeActivity.class);
				// With EXTRA_VIEWTERMS set, CloudNoticeActivity shows the terms read-only and does
				// not forward back here.
				intent.putExtra("EXTRA_VIEWTERMS", true);
				startActivity(intent);
			}
		});

		mCloudNotice = (TextView) findViewById(R.id.tv_notice);

		if (background == Constant.BACKGROUND_DARKTHEME) {
			applyStatusColors(background);
		}

		// The receiver is registered before the notification task starts, so its broadcast cannot
		// arrive before anything is listening.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mNotificationReceiver, new IntentFilter(
				"shifttable.CLOUDNOTIFICATION"));

		// load cloud notification
		CloudNotificationTask notificationTask = new CloudNotificationTask(this);
		notificationTask.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true still lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// When home-up is enabled this case falls through into actionClose and finishes; otherwise
		// it breaks and the home press is ignored.
		case android.R.id.home:
			if (!homeUpEnabled) {
				break;
			}
		case actionClose:
			finish();
			break;
		case actionLogin:
			Intent intent = new Intent();
			intent.setClass(CloudMenuActivity.this, GoogleLoginActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A current Firebase user loads the stored account; otherwise the four account keys are
		// removed, an empty user with type -1 is set and the sync panel is collapsed.
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			mCloudUser = CloudFriendViews.loadAccount(this, mPref);
		} else {
			SharedPreferences.Editor editor = mPref.edit();
			editor.remove("PREF_CLOUD_USERID");
			editor.remove("PREF_NICKNAME");
			editor.remove("PREF_EMAIL");
			editor.remove("PREF_CLOUD_USERTYPE");
			editor.commit();
			mCloudUser = new CloudUser("", "", "", -1);

			// close sync list
			ImageView stateIcon = (ImageView) mSyncView.findViewById(R.id.iv_state);
			mUploadDownloadView.setVisibility(View.GONE);
			stateIcon.setImageResource(R.drawable.list_close);
			mSyncExpand = false;
		}
		TextView userId = (TextView) mUploadDownloadView.findViewById(R.id.tv_userid);
		// Shows the account id in the panel, which is empty after sign-out.
		userId.setText(mCloudUser.userId);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the notification receiver before the activity is destroyed.
		mBroadcastManager.unregisterReceiver(mNotificationReceiver);
		super.onDestroy();
	}
}
