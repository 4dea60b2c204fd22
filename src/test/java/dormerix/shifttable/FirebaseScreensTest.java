/*
 * Robolectric tests that drive the Google sign-in, cloud menu, account and friend screens against
 * FirebaseAuth and FirebaseDatabase, then check both the views and what was written under
 * accounts, publicinfo and friends. setUp signs out of both sign-in paths and empties the three
 * top-level branches, so each test starts with no user and an empty tree. signIn plays the sign-in
 * round trip by catching the screen's result request and answering it with a made-up result
 * intent. read and idle turn the database's listener callbacks into plain return values by
 * draining the main looper after each call.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.firebase.CloudAccountActivity;
import dormerix.shifttable.firebase.CloudFriendActivity;
import dormerix.shifttable.firebase.CloudMenuActivity;
import dormerix.shifttable.firebase.GoogleLoginActivity;

/** J34: the firebase/ screens on the Google sign-in and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseScreensTest {
	/**
	 * Set by Host.prepare in setUp; used for string resources and the GoogleSignIn client.
	 */
	Application app;

	@Before
	public void setUp() {
		app = Host.prepare();
		// Both sign-outs are needed: a user left over from an earlier test would break the first
		// test's assertNull after a failed sign-in.
		FirebaseAuth.getInstance().signOut();
		GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		// A null value passed to updateChildren deletes that child, so this single update removes
		// all three branches at once; the null completion listener means nothing waits for it.
		Map<String, Object> empty = new HashMap<String, Object>();
		for (String key : new String[] { "accounts", "friends", "publicinfo" })
			empty.put(key, null);
		FirebaseDatabase.getInstance().getReference().updateChildren(empty, null);
	}

	/**
	 * Clicks and database callbacks are queued on the main looper, so every step that expects
	 * their effects must call this first.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The one-element array lets the anonymous listener hand the snapshot back, since it can only
	 * capture effectively final locals; the result stays null if the path holds nothing or
	 * onCancelled fires.
	 */
	static Object read(String path) {
		final Object[] value = new Object[1];
		FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			public void onCancelled(DatabaseError error) {
			}
		});
		idle();
		return value[0];
	}

	/** Signs in on GoogleLoginActivity as a user would; returns the screen. */
	static GoogleLoginActivity signIn(String name) {
		GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
		CloudTest.tap(login.findViewById(R.id.btn_signin));
		// The captured request is answered below with receiveResult, as the sign-in screen would
		// answer it.
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		// Starting for a result is also recorded as a plain start, so it is taken off the queue
		// here; otherwise later getNextStartedActivity calls, like the assertNull in the first
		// test, would see it instead of what sign-in starts.
		shadowOf(login).getNextStartedActivity(); // the same sign-in screen
		Intent result = new Intent();
		// With a null name the result is still RESULT_OK but carries no account name, which the
		// first test uses as a failed sign-in.
		if (name != null)
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
		shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
		return login;
	}

	@Test
	public void signInOpensTheCloudMenuAndAFailedOneDoesNot() {
		// A failed sign-in must leave no user, keep the sign-in button visible and start no
		// screen.
		GoogleLoginActivity failed = signIn(null);
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		assertEquals(View.VISIBLE, failed.findViewById(R.id.btn_signin).getVisibility());
		assertNull(shadowOf(failed).getNextStartedActivity());

		GoogleLoginActivity login = signIn("amy@example.com");
		assertEquals("amy@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
		Intent next = shadowOf(login).getNextStartedActivity();
		// The fully qualified name is the cloud package's menu, not the imported firebase
		// CloudMenuActivity.
		assertEquals(dormerix.shifttable.cloud.CloudMenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accountAndFriendScreensReadAndWriteTheTree() {
		signIn("amy@example.com");
		// The uid keys this user's node under accounts, read back further down.
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		// The firebase menu reads the account (it then closes: the package is not developer-signed).
		CloudMenuActivity menu = Robolectric.buildActivity(CloudMenuActivity.class).setup().get();
		idle();
		// Although finishing, the menu's views are still inflated, so clicking its first item
		// still yields the account screen's intent.
		assertTrue(menu.isFinishing());
		((LinearLayout) menu.findViewById(R.id.ll_cloudmenu)).getChildAt(0).performClick();
		Intent accountIntent = shadowOf(menu).getNextStartedActivity();

		CloudAccountActivity account = Robolectric.buildActivity(CloudAccountActivity.class, accountIntent).setup().get();
		assertEquals("amy@example.com", ((TextView) account.findViewById(R.id.tv_email_content)).getText().toString());
		// An id another account holds is refused and not kept: no nickname before an id of one's own.
		FirebaseDatabase.getInstance().getReference().updateChildren(Map.of("publicinfo/bob2/nickname", (Object) "Bob"), null);
		((EditText) account.findViewById(R.id.et_userid)).setText("bob2");
		CloudTest.tap(account.findViewById(R.id.btn_create));
		idle();
		assertEquals(app.getString(R.string.usedid), ((TextView) account.findViewById(R.id.tv_userid_errmsg)).getText().toString());
		CloudTest.tap(account.findViewById(R.id.btn_nickname));
		assertEquals(app.getString(R.string.registeranidfirst), ShadowToast.getTextOfLatestToast());
		((EditText) account.findViewById(R.id.et_userid)).setText("amy1");
		CloudTest.tap(account.findViewById(R.id.btn_create));
		idle();
		assertEquals("amy1", ((TextView) account.findViewById(R.id.tv_userid_content)).getText().toString());
		CloudTest.tap(account.findViewById(R.id.btn_nickname));
		// The dialog's only view is the EditText that takes the nickname.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Amy");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Amy", ((TextView) account.findViewById(R.id.btn_nickname)).getText().toString());
		assertTrue(account.findViewById(R.id.btn_nickname).isShown());
		// The unchecked cast of the snapshot map is why the method suppresses the warning.
		Map<String, Object> stored = (Map<String, Object>) read("accounts/" + uid);
		assertEquals("amy1", stored.get("userid"));
		assertEquals("Amy", stored.get("nickname"));
		// The nickname is also written under publicinfo, keyed by the new user id rather than the
		// uid.
		assertEquals("Amy", read("publicinfo/amy1/nickname"));

		// The menu now reads amy1 from the tree; the friend screen lists the friends stored for amy1 and finds public ids.
		FirebaseDatabase.getInstance().getReference().updateChildren(
				Map.of("friends/amy1/bob2", (Object) 1, "publicinfo/carl3/nickname", "Carl"), null);
		// A fresh menu is built because the earlier one is finishing; this one reads amy1 from the
		// tree.
		menu = Robolectric.buildActivity(CloudMenuActivity.class).setup().get();
		idle();
		CloudTest.tap(((LinearLayout) menu.findViewById(R.id.ll_cloudmenu)).getChildAt(3)); // the friend item
		Intent friendIntent = shadowOf(menu).getNextStartedActivity();
		assertEquals(CloudFriendActivity.class.getName(), friendIntent.getComponent().getClassName());
		ActivityController<CloudFriendActivity> friendScreen = Robolectric.buildActivity(CloudFriendActivity.class, friendIntent).setup();
		CloudFriendActivity friends = friendScreen.get();
		idle();
		// Pausing and resuming must reload the list without duplicating rows: the count below
		// stays 1.
		friendScreen.pause().resume(); // reloads the list in place
		idle();
		LinearLayout friendList = friends.findViewById(R.id.ll_friendlist);
		assertEquals(1, friendList.getChildCount());
		assertEquals("bob2", ((TextView) friendList.getChildAt(0).findViewById(R.id.tv_friendid)).getText().toString());
		// Refresh reads the list again; the tree gives numbers as Long.
		FirebaseDatabase.getInstance().getReference().updateChildren(Map.of("friends/amy1/dan4", (Object) 3L), null);
		shadowOf(friends).clickMenuItem(2);
		idle();
		assertEquals(1, ((LinearLayout) friends.findViewById(R.id.ll_waitfriendlist)).getChildCount());
		assertEquals(1, friendList.getChildCount());
		((EditText) friends.findViewById(R.id.et_search)).setText("carl3");
		// Searching carl3 finds it only through the nickname written under publicinfo/carl3.
		CloudTest.tap(friends.findViewById(R.id.btn_search));
		idle();
		LinearLayout found = friends.findViewById(R.id.ll_searchresult);
		assertEquals("carl3", ((TextView) found.getChildAt(0).findViewById(R.id.tv_friendid)).getText().toString());
	}

	@Test
	public void aClosedCloudMenuNoLongerHearsLookups() {
		// Signed out, the menu closes; a later menu's account lookup must not reach the closed one.
		Robolectric.buildActivity(CloudMenuActivity.class).setup().pause().stop().destroy();
		signIn("amy@example.com");
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		FirebaseDatabase.getInstance().getReference().updateChildren(Map.of("accounts/" + uid + "/userid", (Object) "amy1"), null);
		// The lookup of the second menu finishes during idle; the test passes as long as
		// delivering it does not throw in the menu destroyed above.
		Robolectric.buildActivity(CloudMenuActivity.class).setup();
		idle();
	}
}
