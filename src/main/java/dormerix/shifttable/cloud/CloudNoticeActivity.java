/*
 * Shows the cloud terms of service and records the user's agreement in shared preferences. When
 * agreement is already stored and the screen was not opened just to view the terms, it forwards
 * straight to CloudMenuActivity and finishes. Otherwise it shows the terms with two agree buttons
 * that share one listener, which stores the agreement and then forwards. Opening it with
 * EXTRA_VIEWTERMS hides both buttons, so the terms can be read but not agreed to.
 */
package dormerix.shifttable.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudNoticeActivity extends Activity {

	private SharedPreferences mPref;
	private LinearLayout mMainScreen;
	private int mAgreeState;
	/**
	 * The only stored value that counts as agreed; a missing preference reads as 0.
	 */
	private final int agreeValue = 1;
	private TextView[] mTermsList;
	/**
	 * Ids of the ten terms text views; applyTextColors walks all of them in this order.
	 */
	private int[] mTermsViewID = { R.id.tv_1_1, R.id.tv_1_2, R.id.tv_2_1, R.id.tv_2_2,
			R.id.tv_3_1, R.id.tv_3_2, R.id.tv_4_1, R.id.tv_4_2, R.id.tv_5_1, R.id.tv_5_2 };
	private Button mAgreeButton1, mAgreeButton2;
	/**
	 * Both agree buttons use this listener, so either one saves agreement with commit before the
	 * menu is opened.
	 */
	private OnClickListener mAgreeListener = new OnClickListener() {
		public void onClick(View v) {
			mAgreeState = agreeValue;
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt("PREF_CLOUDAGREE", mAgreeState);
			editor.commit();

			// open CloudMenuActivity
			openCloudMenu();
		}
	};

	private boolean homeUpEnabled;

	/**
	 * Finishing after the start keeps this screen out of the back stack once the menu opens.
	 */
	private void openCloudMenu() {
		Intent intent = new Intent();
		intent.setClass(CloudNoticeActivity.this, CloudMenuActivity.class);
		startActivity(intent);

		finish();
	}

	/**
	 * Used only for the dark background: the terms and title turn grey and both agree buttons
	 * white; the buttons must already be looked up.
	 */
	private void applyTextColors() {
		mTermsList = new TextView[mTermsViewID.length];
		for (int i = 0; i < mTermsViewID.length; i++) {
			mTermsList[i] = (TextView) findViewById(mTermsViewID[i]);
			mTermsList[i].setTextColor(0xFF888888);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_termstitle);
		tvTitle.setTextColor(0xFF888888);
		mAgreeButton1.setTextColor(Color.WHITE);
		mAgreeButton2.setTextColor(Color.WHITE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		homeUpEnabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				homeUpEnabled = true;
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		mPref = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);

		mAgreeState = mPref.getInt("PREF_CLOUDAGREE", 0);

		Intent intent = getIntent();
		boolean viewMode = intent.getBooleanExtra("EXTRA_VIEWTERMS", false);
		// openCloudMenu only requests finishing, so the rest of onCreate still runs and sets up
		// the layout.
		if (mAgreeState == agreeValue && !viewMode) {
			openCloudMenu();
		}

		int background = mPref.getInt("PREF_BACKGROUND", 3);

		ShiftUtils.applyOrientation(this, mPref);
		setContentView(R.layout.activity_cloudagree);
		mAgreeButton1 = (Button) findViewById(R.id.btn_agree1);
		mAgreeButton1.setOnClickListener(mAgreeListener);
		mAgreeButton2 = (Button) findViewById(R.id.btn_agree2);
		mAgreeButton2.setOnClickListener(mAgreeListener);
		if (viewMode) {
			mAgreeButton1.setVisibility(View.GONE);
			mAgreeButton2.setVisibility(View.GONE);
		}
		mMainScreen = (LinearLayout) findViewById(R.id.cloudagree_mainscreen);
		ShiftUtils.setBackgroundTheme(mMainScreen, background);
		if (background == Constant.BACKGROUND_DARKTHEME) {
			applyTextColors();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an action bar, a "return" entry with id Menu.FIRST is added as the way back, and
		// onOptionsItemSelected finishes on it.
		if (!homeUpEnabled) {
			menu.addSubMenu(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.returntopreviouspage);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			finish();
			return true;
		case android.R.id.home:
			if (homeUpEnabled) {
				finish();
			}
			return true;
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
	}
}
