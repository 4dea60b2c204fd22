/*
 * Runs the friends screen: searching other users by id and showing three lists, friends, requests
 * waiting on you and requests you are waiting on. onCreate loads the stored profile through
 * CloudFriendViews.loadAccount, wires the search button, leaves it disabled and starts a
 * FriendListTask. A search click checks the typed id and starts a FriendSearchTask with the user's
 * id, the target id and a language code. The refresh item empties the three list layouts and
 * starts the list task again. Many view fields are package-private, so classes in this package can
 * reach them.
 */
package dormerix.shifttable.cloud;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class CloudFriendActivity extends Activity {

    // Root scrollview
    private ScrollView scrollView;
    // 狀態列
    LinearLayout searchStateLayout;
    private EditText searchEditText;
    Button searchButton;
    TextView searchResultText;
    // 結果
    private CloudUser userProfile;
    /**
     * Cleared to null in onCreate before the list task starts.
     */
    ArrayList<FriendEntry> friends;
    // 顯示結果的佈局
    LinearLayout searchResultLayout;
    LinearLayout friendListLayout;
    LinearLayout waitYouListLayout;
    LinearLayout waitFriendListLayout;
    TextView emptyFriendText;
    TextView emptyWaitYouText;
    TextView emptyWaitFriendText;
    /**
     * Language code derived from the saved language index and passed to each search.
     */
    String language;
    // 預設參數
    private SharedPreferences prefs;
    // Actionbar
    private boolean hasActionBar;
    private final int RETURN_MENU_ID = 1;
    private final int REFRESH_MENU_ID = 2;

    private void applyTextColors() {
        // 首行狀態
        ((TextView) findViewById(R.id.tv_state)).setTextColor(Color.GRAY);
        // 搜尋說明
        ((TextView) findViewById(R.id.tv_searchfriend)).setTextColor(Color.GRAY);
        // 搜尋結果
        searchResultText.setTextColor(Color.parseColor("#EEAEEE"));
        // 尋找輸入
        searchEditText.setTextColor(Color.GRAY);
        // 按鈕
        searchButton.setTextColor(Color.WHITE);
        // 朋友名單
        ((TextView) findViewById(R.id.tv_friends)).setTextColor(Color.GRAY);
        // 空:朋友
        emptyFriendText.setTextColor(Color.GRAY);
        // 等你
        ((TextView) findViewById(R.id.tv_waityou)).setTextColor(Color.GRAY);
        // 空:等你
        emptyWaitYouText.setTextColor(Color.GRAY);
        // 待友
        ((TextView) findViewById(R.id.tv_waitfriend)).setTextColor(Color.GRAY);
        // 空：待友
        emptyWaitFriendText.setTextColor(Color.GRAY);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasActionBar stays false when no action bar exists, which makes the menu add its own
        // return item.
        hasActionBar = false;
        // Android 3.0後提供標題動作列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 取得標題動作列物件
            ActionBar actionbar = getActionBar();
            if (actionbar != null) {
                hasActionBar = true;
                // 設定為標準導覽模式
                actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                // 顯示Home健為返回鍵
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowHomeEnabled(false);
            }
        }
        // for prefs
        prefs = getSharedPreferences("PREF_FILE", Activity.MODE_PRIVATE);
        // With no saved values, theme 3 and language index 0 are used.
        int theme = prefs.getInt("PREF_BACKGROUND", 3);
        int lang = prefs.getInt("PREF_LANGUAGE", 0);
        language = ShiftUtils.getLanguageCode(this, lang);
        // Device UI
        ShiftUtils.applyOrientation(this, prefs);
        setContentView(R.layout.activity_cloudfriend);

        // 搜尋的人
        userProfile = CloudFriendViews.loadAccount(this, prefs);
        // 狀態首行
        searchStateLayout = (LinearLayout) findViewById(R.id.ll_state);
        // 搜尋id
        searchEditText = (EditText) findViewById(R.id.et_search);
        searchButton = (Button) findViewById(R.id.btn_search);
        // The listener reads searchResultText and searchResultLayout, which are assigned further
        // down; clicks can only arrive after onCreate returns, when both are set.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 狀態列與狀態結果不顯示
                searchResultText.setVisibility(View.GONE);
                // Each search first hides the previous result text and removes the previous result
                // views.
                searchResultLayout.removeAllViews();
                // 搜尋狀態
                searchStateLayout.setVisibility(View.VISIBLE);
                // 永遠保持想搜尋的id
                String searchFor = searchEditText.getEditableText().toString();
                // 空字串別搜尋
                if (searchFor.length() == 0) {
                    // 消失狀態
                    searchStateLayout.setVisibility(View.GONE);
                    // 顯示搜尋結果
                    searchResultText.setVisibility(View.VISIBLE);
                    searchResultText.setText(R.string.emptyid);
                    return;
                } else if (searchFor.equals(userProfile.userId)) {
                    // 消失狀態
                    searchStateLayout.setVisibility(View.GONE);
                    // 不能搜尋自己
                    searchResultText.setVisibility(View.VISIBLE);
                    searchResultText.setText(R.string.searchhint);
                    Toast.makeText(CloudFriendActivity.this,
                            R.string.searchhint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 顯示搜尋中資訊
                new FriendSearchTask(CloudFriendActivity.this, userProfile.userId, searchFor,
                        language).start();
            }
        });
        // 尚無法搜尋
        searchButton.setEnabled(false);
        // 搜尋結果
        searchResultText = (TextView) findViewById(R.id.tv_searchresult);
        // 搜尋結果
        friends = null;
        // 顯示搜尋結果
        searchResultLayout = (LinearLayout) findViewById(R.id.ll_searchresult);
        // 朋友列表
        friendListLayout = (LinearLayout) findViewById(R.id.ll_friendlist);
        // 等你名單
        waitYouListLayout = (LinearLayout) findViewById(R.id.ll_waityoulist);
        // 待友名單
        waitFriendListLayout = (LinearLayout) findViewById(R.id.ll_waitfriendlist);
        // 空:朋友
        emptyFriendText = (TextView) findViewById(R.id.tv_empty_friend);
        // 空:等你
        emptyWaitYouText = (TextView) findViewById(R.id.tv_empty_waityou);
        // 空:待友
        emptyWaitFriendText = (TextView) findViewById(R.id.tv_empty_waitfriend);
        // 朋友名冊
        friends = null;
        // The first friend list load starts as soon as the views are bound.
        new FriendListTask(this, userProfile).start();

        // Scrollview
        scrollView = (ScrollView) findViewById(R.id.cloudaccount);
        // Only the dark theme needs the text colour changes.
        ShiftUtils.setBackgroundTheme(scrollView, theme);
        if (theme == Constant.BACKGROUND_DARKTHEME) {
            // 套用黑色背景
            applyTextColors();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 沒有動作列則顯示返回選項目
        if (!hasActionBar) {
            menu.addSubMenu(0, RETURN_MENU_ID, 0, R.string.returntopreviouspage);
        }
        // Unlike the account screen, refresh is always offered here.
        menu.addSubMenu(0, REFRESH_MENU_ID, 0, R.string.refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 取得項目 id
        int id = item.getItemId();
        switch (id) {
            case RETURN_MENU_ID:
                finish();
                break;
            case android.R.id.home:
                if (!hasActionBar) {
                    return true;
                }
                finish();
                break;
            case REFRESH_MENU_ID:
                // 搜尋狀態
                searchStateLayout.setVisibility(View.VISIBLE);
                // 顯示空資訊
                emptyFriendText.setVisibility(View.VISIBLE);
                // Empty markers are shown again and the list layouts cleared so no stale rows
                // remain while the list task reloads.
                emptyWaitYouText.setVisibility(View.VISIBLE);
                emptyWaitFriendText.setVisibility(View.VISIBLE);
                // 保留標題，其他刪除
                friendListLayout.removeAllViews();
                waitYouListLayout.removeAllViews();
                waitFriendListLayout.removeAllViews();
                // 再重尋一次
                new FriendListTask(this, userProfile).start();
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
