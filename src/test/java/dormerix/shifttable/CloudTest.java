/*
 * Robolectric tests run the cloud screens and their worker threads against a backend stub reached
 * over HTTP. They cover the notice and menu, account sign-in, user id and nickname, uploading and
 * downloading shifts, the friend lists, a friend's calendar on the main screen, and the server's
 * refusals. Setup talks to the server directly through call(), which encrypts a JSON body with
 * ParamCodec, posts it and decrypts the reply, and each test then checks the screen, the local
 * database or the server. Background work is awaited with until(), which idles the main looper
 * between sleeps. Stub fields that a test changes are put back in a finally block.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.cloud.AccountMgr;
import dormerix.shifttable.cloud.CloudAccountActivity;
import dormerix.shifttable.cloud.CloudFriendActivity;
import dormerix.shifttable.cloud.CloudMenuActivity;
import dormerix.shifttable.cloud.CloudNoticeActivity;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.network.HttpClient;

/** J24-J29: the cloud screens and tasks against the backend stub (stub.BackendServer). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	Application app;
	String server;

	@Before
	public void setUp() {
		app = Host.prepare();
		// Base URL of the backend stub, used for the direct shift requests.
		server = Host.server();
		// Signs out of Firebase so no user carries over from an earlier test.
		FirebaseAuth.getInstance().signOut();
	}

	// ---- J24 / J29: notice, menu, server status ----

	@Test
	public void agreeingOpensTheMenuWhichClosesWithAnOrdinaryCertificate() {
		Activity notice = Robolectric.buildActivity(CloudNoticeActivity.class).setup().get();
		// Agreeing stores the agreement flag, starts the menu and closes the notice.
		tap(notice.findViewById(R.id.btn_agree1));
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals(CloudMenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(notice.isFinishing());
		assertEquals(1, prefs().getInt("PREF_CLOUDAGREE", 0));
		// Built from the notice's intent, the menu is already finishing once setup returns.
		Activity menu = Robolectric.buildActivity(CloudMenuActivity.class, next).setup().get();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void serverStatusShowsTheMenuOrTheServersMessage() {
		Activity menu = Robolectric.buildActivity(CloudMenuActivity.class).setup().get();
		// With the stub's default status the menu body appears.
		until(() -> menu.findViewById(R.id.ll_cloudmenu).getVisibility() == View.VISIBLE);
		// Status 2 with a message makes the screen show the message instead of the menu body.
		Host.server.serverStatus = 2;
		Host.server.statusMessage = "Maintenance until 22:00";
		try {
			Activity menu2 = Robolectric.buildActivity(CloudMenuActivity.class).setup().get();
			TextView notice = menu2.findViewById(R.id.tv_servernotification);
			until(() -> notice.getVisibility() == View.VISIBLE);
			assertEquals("Maintenance until 22:00", notice.getText().toString());
			assertTrue(menu2.findViewById(R.id.ll_cloudmenu).getVisibility() != View.VISIBLE);
		} finally {
			// Restores the default status even when an assertion fails, because later tests share
			// the server object.
			Host.server.serverStatus = 1;
		}
	}

	// ---- J25: account ----

	@Test
	public void signInCreateUserIdAndChangeNickname() throws Exception {
		// Another account already holds the user id "taken", so creating that id from the screen
		// must be refused.
		call("account_create.php", "{\"email\":\"other@example.com\",\"nickname\":\"O\",\"userid\":\"taken\"}");
		CloudAccountActivity activity = Robolectric.buildActivity(CloudAccountActivity.class).setup().get();
		tap(activity.findViewById(R.id.btn_signin));
		// The sign-in result carries the account's email, which the screen shows once loaded.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
		TextView email = activity.findViewById(R.id.tv_email_content);
		until(() -> "ann@example.com".equals(email.getText().toString()));

		EditText id = activity.findViewById(R.id.et_userid);
		id.setText("taken");
		// The create button appears only after an id is typed, and tap() asserts that it is shown.
		until(() -> activity.findViewById(R.id.btn_create).isShown());
		tap(activity.findViewById(R.id.btn_create));
		// The id is refused as already used, and the screen stays so another id can be tried.
		until(() -> app.getString(R.string.usedid).equals(ShadowToast.getTextOfLatestToast()));
		id.setText("ann");
		tap(activity.findViewById(R.id.btn_create));
		TextView userId = activity.findViewById(R.id.tv_userid_content);
		until(() -> "ann".equals(userId.getText().toString()));
		// The created id and the email are stored in the preferences.
		assertEquals("ann", prefs().getString("PREF_CLOUD_USERID", ""));
		assertEquals("ann@example.com", prefs().getString("PREF_EMAIL", ""));

		Button nickname = activity.findViewById(R.id.btn_nickname);
		tap(nickname);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Ann Lee");
		// Confirming the dialog sends the new nickname; it is saved locally, shown on the button
		// and stored on the server.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "Ann Lee".equals(prefs().getString("PREF_NICKNAME", "")));
		assertEquals("Ann Lee", nickname.getText().toString());
		assertTrue(nickname.isShown());
		// The server's account record is read back to confirm that both the id and the nickname
		// reached it.
		JSONObject account = call("account_retrieve.php", "{\"email\":\"ann@example.com\"}").getJSONObject("account");
		assertEquals("ann", account.getString("userid"));
		assertEquals("Ann Lee", account.getString("nickname"));
	}

	@Test
	public void aNameWithoutAnAtSignIsItsOwnUserName() {
		// The part before @ is the user name, and a name with no @ is returned whole.
		assertEquals("ann", AccountMgr.getUsernameFromEmail("ann@example.com"));
		assertEquals("ann", AccountMgr.getUsernameFromEmail("ann"));
	}

	// ---- J26: upload and download my shifts ----

	@Test
	public void uploadMyShiftsThenDownloadThemIntoShiftDb() throws Exception {
		signedUp("ulla");
		int day = dateKey(0);
		// A shift type with a Chinese name checks that non-ASCII names survive the round trip.
		int early = ShiftEntryDao.addShift(app, "早班", 0xFF2196F3, -1);
		ShiftDao.saveOrUpdateShift(app, day, early, "", 1);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TextView status = new TextView(host);
		// The upload thread runs on its own, and success shows as the completed toast.
		cloudTask("CloudUploadThread", host, status);
		until(() -> app.getString(R.string.uploadcompleted).equals(ShadowToast.getTextOfLatestToast()));
		// The server then holds exactly this one shift for today.
		JSONArray shifts = call("shift_retrieve.php", "{\"userid\":\"ulla\"}").getJSONArray("shifts");
		assertEquals(1, shifts.length());
		assertEquals("早班", shifts.getJSONObject(0).getString("shiftname"));
		assertEquals("" + day, shifts.getJSONObject(0).getString("date"));

		// A second shift for tomorrow, with job 2, goes onto the server directly; its name is
		// percent-encoded by hand because the query string is built as plain text.
		HttpClient.get(server + "shift.php?userid=ulla&shiftname=%E5%A4%9C%E7%8F%AD&date=" + dateKey(1)
				+ "&cid=2&color=-16777216&action=insert");
		cloudTask("CloudImportThread", host, status);
		until(() -> app.getString(R.string.downloadcompleted).equals(ShadowToast.getTextOfLatestToast()));
		// Downloading creates the shift type locally, so its id is looked up by name.
		int night = ShiftUtils.getShiftTypeId(app, "夜班");
		assertTrue(night != -1);
		ShiftRecord saved = only(ShiftDao.getShiftsInRange(app, dateKey(1), dateKey(1), ""));
		assertEquals(night, saved.shift);
		// The category id of 2 sent with the shift is kept.
		assertEquals(2, saved.categoryId);
	}

	@Test
	public void uploadSendsOnlyChangesByDateAndJobAndClearsOldData() throws Exception {
		signedUp("uwe");
		int early = ShiftEntryDao.addShift(app, "Early", 0xFF2196F3, -1);
		int late = ShiftEntryDao.addShift(app, "Late", 0xFFFF9800, -1);
		int color = ShiftUtils.getShiftColor(app, early);
		// Three local rows: today with job 1, equal to the server; today with job 2, new; tomorrow
		// with job 1 as Late, where the server has Early.
		ShiftDao.saveOrUpdateShift(app, dateKey(0), early, "", 1); // on the server as it is
		ShiftDao.saveOrUpdateShift(app, dateKey(0), late, "", 2); // same date, other job: new
		ShiftDao.saveOrUpdateShift(app, dateKey(1), late, "", 1); // changed
		upload("uwe", dateKey(0), "Early", color, 1);
		upload("uwe", dateKey(1), "Early", color, 1);
		// A server row older than any date kept locally.
		upload("uwe", 20000101, "Early", color, 1); // older than any local window
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TextView status = new TextView(host);
		cloudTask("CloudUploadThread", host, status);
		until(() -> app.getString(R.string.uploadcompleted).equals(ShadowToast.getTextOfLatestToast()));
		// Only the two differing rows are sent, so the status ends at (2/2); the unchanged row for
		// today and job 1 is not counted.
		assertEquals(app.getString(R.string.uploading) + " (2/2)", status.getText().toString());
		assertEquals("Early", serverShift("uwe", dateKey(0), 1));
		assertEquals("Late", serverShift("uwe", dateKey(0), 2));
		assertEquals("Late", serverShift("uwe", dateKey(1), 1));
		// The upload removes the old row from the server, and the test waits for that.
		until(() -> serverShift("uwe", 20000101, 1) == null);

		// The old row is put back and the upload runs again with nothing changed locally.
		upload("uwe", 20000101, "Early", color, 1);
		cloudTask("CloudUploadThread", host, status);
		// The toast says no update is required, yet the old row is cleared again and tomorrow's
		// Late row remains.
		until(() -> app.getString(R.string.noupdateisrequired).equals(ShadowToast.getTextOfLatestToast()));
		until(() -> serverShift("uwe", 20000101, 1) == null);
		assertEquals("Late", serverShift("uwe", dateKey(1), 1));
	}

	// ---- J27: friends ----

	@Test
	public void friendListAcceptSearchAndInvite() throws Exception {
		signedUp("fay");
		account("fred", "Fred");
		account("fox", "Fox");
		account("fen", "Fen");
		account("flo", "Flo");
		// relate(user1, user2, type1, type2); as the notes show, each of the three relations puts
		// fay in a different list.
		relate("fay", "fred", 1, 1); // friends
		relate("fox", "fay", 2, 3); // fox invited fay: fay (user2) sees 2
		relate("fay", "fen", 2, 3); // fay invited fen: fay (user1) sees 3
		CloudFriendActivity activity = Robolectric.buildActivity(CloudFriendActivity.class).setup().get();
		LinearLayout friends = activity.findViewById(R.id.ll_friendlist);
		LinearLayout waitYou = activity.findViewById(R.id.ll_waityoulist);
		LinearLayout waitFriend = activity.findViewById(R.id.ll_waitfriendlist);
		// One row in each list: friends, those waiting for fay, and those fay is waiting for.
		until(() -> friends.getChildCount() == 1 && waitYou.getChildCount() == 1 && waitFriend.getChildCount() == 1);
		assertEquals("fred", text(friends.getChildAt(0), R.id.tv_friendid));
		assertEquals("fox", text(waitYou.getChildAt(0), R.id.tv_friendid));
		assertEquals("fen", text(waitFriend.getChildAt(0), R.id.tv_friendid));
		// The nicknames of loaded friends are stored on the device.
		until(() -> FriendDao.getFriend(app, "fred") != null && "Fred".equals(FriendDao.getFriend(app, "fred").friendnickname));

		// Accepting moves fox from the waiting list to friends and sets both types to 1 on the
		// server.
		tap(waitYou.getChildAt(0).findViewById(R.id.btn_accept));
		until(() -> friends.getChildCount() == 2 && waitYou.getChildCount() == 0);
		// relation(searched, me) lists userid1, userid2, type1 and type2 in the order the server
		// returns them.
		assertEquals("[fox, fay, 1, 1]", relation("fay", "fox"));
		until(() -> FriendDao.getFriend(app, "fox") != null && "Fox".equals(FriendDao.getFriend(app, "fox").friendnickname));

		((EditText) activity.findViewById(R.id.et_search)).setText("flo");
		tap(activity.findViewById(R.id.btn_search));
		LinearLayout result = activity.findViewById(R.id.ll_searchresult);
		// Searching for the id finds one account, shown with an invite button.
		until(() -> result.getChildCount() == 1);
		tap(result.getChildAt(0).findViewById(R.id.btn_invite));
		until(() -> waitFriend.getChildCount() == 2);
		// After the invite, the server holds types 3 and 2, the device stores flo with type 3, and
		// flo joins the list of those fay is waiting for.
		assertEquals("[flo, fay, 3, 2]", relation("fay", "flo"));
		assertEquals(3, FriendDao.getFriend(app, "flo").friendtype);
	}

	@Test
	public void eachSideSeesTheRelationByItsRoleAndCanDecline() throws Exception {
		account("ida", "Ida");
		signedUp("ivo");
		// ivo is signed in, so ida's invitation appears on ivo's waiting list and nothing appears
		// on the other list.
		relate("ida", "ivo", 2, 3); // ida (user1) invited ivo (user2)
		CloudFriendActivity activity = Robolectric.buildActivity(CloudFriendActivity.class).setup().get();
		LinearLayout waitYou = activity.findViewById(R.id.ll_waityoulist);
		until(() -> waitYou.getChildCount() == 1);
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_waitfriendlist)).getChildCount());
		tap(waitYou.getChildAt(0).findViewById(R.id.btn_decline));
		// Declining sets ida's side to 4 and leaves ivo's side at 3.
		until(() -> "[ida, ivo, 4, 3]".equals(relation("ida", "ivo")));

		((EditText) activity.findViewById(R.id.et_search)).setText("nobody");
		tap(activity.findViewById(R.id.btn_search));
		TextView result = activity.findViewById(R.id.tv_searchresult);
		// An unknown id gives the id followed by the not-registered text.
		until(() -> result.getText().toString().equals("nobody " + app.getString(R.string.notregisteryet)));
	}

	// ---- J28: a cloud friend's calendar on the main screen ----

	@Test
	public void aCloudFriendsCalendarIsDownloadedOnTheMainScreen() throws Exception {
		account("gil", "Gil");
		// A shift is placed on the server for a day in March 2030, and the main screen opens on
		// that month.
		upload("gil", 20300314, "Night", 0xFF3F51B5, 1);
		// gil is saved as a local friend with type 1.
		FriendDao.saveFriend(app, "gil", "Gil", 1, 0);
		SettingDao.saveValue(app, "GOTOOPTION", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("EXTRA_YEAR", 2030).putExtra("EXTRA_MONTH", 3)).setup().get();
		// Selecting navigation item 1 brings up the download bar, which the test waits for.
		main.getActionBar().setSelectedNavigationItem(1);
		until(() -> main.findViewById(R.id.ll_download).getVisibility() == View.VISIBLE);
		tap(main.findViewById(R.id.btn_download));
		// The download button becomes enabled again when the download ends, and the test takes
		// that as the signal to read the database.
		until(() -> main.findViewById(R.id.btn_download).isEnabled());
		ShiftRecord saved = only(ShiftDao.getShiftsInRange(app, 20300314, 20300314, "gil"));
		assertEquals(ShiftUtils.getShiftTypeId(app, "Night"), saved.shift);
		// The downloaded shift's name appears in that day's cell.
		until(() -> texts(HolidayTest.cell(main, 20300314).root).contains("Night"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_gototoday).getVisibility());
	}

	// ---- rules: server answers, no server ----

	@Test
	public void serverErrorAndUpdateAppAnswersAreShown() throws Exception {
		signedUp("rae");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TextView status = new TextView(host);
		// With refusal set to updateapp the import task shows the update-app toast; with error it
		// shows the connection-error toast.
		Host.server.refusal = "updateapp";
		try {
			cloudTask("CloudImportThread", host, status);
			until(() -> app.getString(R.string.updateapp).equals(ShadowToast.getTextOfLatestToast()));
			Host.server.refusal = "error";
			cloudTask("CloudImportThread", host, status);
			until(() -> app.getString(R.string.cloudconnerror).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Reset so later tests reach a working server.
			Host.server.refusal = null;
		}
	}

	@Test
	public void withoutTheStatusServerTheMenuIsStillShown() {
		// Points the status lookup at port 9 on this machine; the menu must still appear when no
		// status can be read.
		System.setProperty("shifttable.updates", "http://127.0.0.1:9/");
		try {
			Activity menu = Robolectric.buildActivity(CloudMenuActivity.class).setup().get();
			until(() -> menu.findViewById(R.id.ll_cloudmenu).getVisibility() == View.VISIBLE);
		} finally {
			Host.server();
		}
	}

	// ---- helpers ----

	SharedPreferences prefs() {
		// The preferences file that the cloud screens and tasks read.
		return app.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
	}

	/** Registers the user on the server and on this device (as CloudAccountActivity leaves it). */
	void signedUp(String userId) throws Exception {
		// The nickname is the id in upper case, e.g. ulla becomes ULLA.
		account(userId, userId.toUpperCase());
		// The same three keys CloudAccountActivity writes, so screens and tasks treat this user as
		// signed in.
		prefs().edit().putString("PREF_CLOUD_USERID", userId).putString("PREF_EMAIL", userId + "@example.com")
				.putString("PREF_NICKNAME", userId.toUpperCase()).commit();
	}

	static void account(String userId, String nickname) throws Exception {
		call("account_create.php", new JSONObject().put("email", userId + "@example.com").put("nickname", nickname)
				.put("userid", userId).toString());
	}

	static void relate(String u1, String u2, int type1, int type2) throws Exception {
		// friend_update sets both sides of the relation between the two ids in one request.
		call("friend_update.php", new JSONObject().put("userid1", u1).put("userid2", u2).put("friendtype1", type1)
				.put("friendtype2", type2).toString());
	}

	static String relation(String searched, String me) {
		try {
			// Any failure, including a missing relation, returns null, so until() keeps polling.
			JSONObject r = call("friend_search.php",
					new JSONObject().put("userid1", searched).put("userid2", me).toString()).getJSONObject("relation");
			return "[" + r.getString("userid1") + ", " + r.getString("userid2") + ", " + r.getString("type1") + ", "
					+ r.getString("type2") + "]";
		} catch (Exception e) {
			return null;
		}
	}

	void upload(String userId, int date, String name, int color, int cid) {
		// Names go into the query string unencoded, so callers pass ASCII names; action=insert
		// adds the row.
		HttpClient.get(server + "shift.php?userid=" + userId + "&shiftname=" + name + "&date=" + date + "&cid=" + cid
				+ "&color=" + color + "&action=insert");
	}

	static String serverShift(String userId, int date, int cid) {
		try {
			JSONArray shifts = call("shift_retrieve.php", "{\"userid\":\"" + userId + "\"}").getJSONArray("shifts");
			// Looks for the row with the given date and job id, and returns null when none matches
			// or the request fails.
			for (int i = 0; i < shifts.length(); i++) {
				JSONObject s = shifts.getJSONObject(i);
				if (s.getInt("date") == date && s.getInt("cid") == cid)
					return s.getString("shiftname");
			}
		} catch (Exception e) {
		}
		return null;
	}

	static JSONObject call(String path, String json) throws Exception {
		// The JSON body is encrypted with the fixed key and sent as the params form field; the
		// reply is decrypted with the same key before parsing.
		String reply = HttpClient.post(Host.server() + "v2/" + path, "params=" + ParamCodec.encrypt("ShiftCalendar", json)).body;
		return new JSONObject(ParamCodec.decrypt("ShiftCalendar", reply));
	}

	/** Starts the cloud menu's upload/download task (CloudUploadThread, CloudImportThread) for the signed-up user. */
	void cloudTask(String name, Activity host, TextView status) throws Exception {
		SharedPreferences p = prefs();
		// Builds a CloudUser from the stored id, nickname and email, then the named thread with
		// the host, preferences, user, a fresh layout, the status view and a button, and starts
		// it.
		Object user = make("CloudUser", p.getString("PREF_CLOUD_USERID", ""), p.getString("PREF_NICKNAME", ""),
				p.getString("PREF_EMAIL", ""), 1);
		((Thread) make(name, host, p, user, new LinearLayout(host), status, new Button(host))).start();
	}

	static Object make(String name, Object... args) throws Exception {
		// Takes the first declared constructor and assumes it accepts these arguments in this
		// order, otherwise newInstance throws; setAccessible also lets non-public constructors be
		// called.
		Constructor<?> c = Class.forName("dormerix.shifttable.cloud." + name).getDeclaredConstructors()[0];
		c.setAccessible(true);
		return c.newInstance(args);
	}

	static int dateKey(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		// Calendar months count from 0, so 1 is added before the key is built.
		return ShiftUtils.toDateKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	static <T> T only(java.util.List<T> list) {
		// Fails unless the list holds exactly one item.
		assertEquals(1, list.size());
		return list.get(0);
	}

	/** Taps a view a user can see. */
	static void tap(View v) {
		// Fails if the view or any parent is hidden, so a test cannot click something a user could
		// not see.
		assertTrue(v.isShown());
		v.performClick();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String texts(View v) {
		// Joins the texts of a view tree depth first, with a space after each child, so a cell's
		// text can be searched with contains.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
		return b.toString();
	}

	static void until(BooleanSupplier ok) {
		// Up to 300 rounds of idle followed by a 20 ms sleep, about six seconds in all;
		// interruptions are ignored.
		for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// A last idle runs any work posted after the final check, before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.getAsBoolean());
	}
}
