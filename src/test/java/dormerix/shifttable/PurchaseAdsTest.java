package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.billing.ConsentManager;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.setting.SettingActivity;

/** J32-J33: the purchase screen (billing stand-in answers unpaid), the ads consent form, the interstitial gate. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = Host.prepare();
		prefs = app.getSharedPreferences("PREF_FILE", 0);
		// These static fields outlive a test, so each test starts from unpaid, unknown consent and
		// no ad.
		AdManager.adFree = false;
		AdManager.nonPersonalizedAds = false;
		AdManager.consentStatus = ConsentStatus.UNKNOWN;
		AdState.interstitialAd = null;
		AdState.adsEnabled = false;
	}

	@After
	public void tearDown() {
		// Called with no items, so later tests see nothing owned.
		ConsentManager.setOwnedForTest();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String status(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_p)).getText().toString();
	}

	// J33 from start-up, J32: the consent info says "consent applies"; the purchase screen shows "not purchased",
	// the ads-type row, and a purchase attempt starts the store but unlocks nothing.
	@Test
	public void purchaseScreenShowsNotPurchasedAndAPurchaseUnlocksNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Consent applies, so non-personalised ads are set while the status stays UNKNOWN.
		assertTrue(AdManager.nonPersonalizedAds);
		assertEquals(ConsentStatus.UNKNOWN, AdManager.consentStatus);
		assertTrue(AdState.adsEnabled); // the store answered unpaid
		assertNull(AdState.interstitialAd); // first opening: the gate keeps the ad away

		shadowOf(main).clickMenuItem(14);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductsActivity.class.getName(), open.getComponent().getClassName());
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, open).setup().get();
		idle();
		ListView list = products.findViewById(R.id.lv_purchases);
		// There are two rows: position 0 is the purchase and position 1 is the ads type, which is
		// opened below.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.purchased_notyet), status(list, 0));

		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The purchase goes out as an activity started for result and carries the sku.
		Intent store = shadowOf(products).getNextStartedActivityForResult().intent;
		assertEquals("rad", store.getStringExtra("sku"));
		idle();
		// No result comes back here, so the row and adFree stay unchanged.
		assertEquals(app.getString(R.string.purchased_notyet), status(list, 0));
		assertFalse(AdManager.adFree);
	}

	// Only an owned "rad" item (a test's own call; the stand-in answers unpaid) turns the ads off.
	@Test
	public void ownedItemTurnsTheAdsOff() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdState.adsEnabled = true;
		ConsentManager.setOwnedForTest("rad");
		// The handler sees the owned "rad" item and turns the ads off.
		AdManager.createConsentInfo(activity, new ConsentUpdateHandler(activity, prefs));
		idle();
		assertFalse(AdState.adsEnabled);
	}

	// J33 from the system settings panel and the purchase screen: the form stores the choice; once shown, it offers
	// ad-free, which opens the purchase screen.
	@Test
	public void consentFormStoresTheChoiceAndAdFreeOpensThePurchaseScreen() {
		AdManager.nonPersonalizedAds = true;
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.rl_syssetting).performClick();
		LinearLayout sys = settings.findViewById(R.id.ll_syssetting);
		// The ads-type row is the last one in the system panel.
		sys.getChildAt(sys.getChildCount() - 1).findViewById(R.id.btn_setting).performClick(); // ads type
		idle();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, form.getListView().getAdapter().getCount()); // no ad-free option the first time
		assertEquals("1", SettingDao.getByKey(settings, "CF").value);
		assertTrue(AdManager.adFree); // no interstitial in this session after the form

		shadowOf(form).clickOnItem(1); // non-personalised
		assertEquals(ConsentStatus.NON_PERSONALIZED, AdManager.consentStatus);
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
		assertEquals(app.getString(R.string.consentclose), ShadowToast.getTextOfLatestToast());

		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		idle();
		ListView list = products.findViewById(R.id.lv_purchases);
		list.performItemClick(null, 1, 1);
		idle();
		form = ShadowAlertDialog.getLatestAlertDialog();
		// Once the form has been shown (CF is "1"), it has a third row: ad-free.
		assertEquals(3, form.getListView().getAdapter().getCount());
		shadowOf(form).clickOnItem(2); // ad-free
		Intent next = shadowOf(products).getNextStartedActivity();
		assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
	}

	// The interstitial gate: at least 7 openings and 4.2 days since the first start; even then no ad loads or shows.
	@Test
	public void interstitialGateByOpeningCountAndTimeShowsNothing() {
		long now = System.currentTimeMillis();
		// With 6 openings, the count is one short of 7 even though 5 days have passed.
		prefs.edit().putInt("PREF_OPENCOUNT", 6).putLong("PREF_STARTTIME", now - 5L * 86400000).commit();
		assertFalse(AdManager.shouldShowAd(prefs));
		assertNull(AdManager.loadInterstitialAd(app, prefs));
		// With 7 openings but only 1 day since the first start, it is too soon.
		prefs.edit().putInt("PREF_OPENCOUNT", 7).putLong("PREF_STARTTIME", now - 86400000).commit();
		assertFalse(AdManager.shouldShowAd(prefs));
		// With 7 openings and 5 days, both limits are met.
		prefs.edit().putLong("PREF_STARTTIME", now - 5L * 86400000).commit();
		assertTrue(AdManager.shouldShowAd(prefs));

		AdState.interstitialAd = AdManager.loadInterstitialAd(app, prefs);
		assertNotNull(AdState.interstitialAd);
		// The ad object exists but never finishes loading. Showing it therefore neither sets
		// adFree nor moves the start time.
		assertFalse(AdState.interstitialAd.isLoaded());
		AdManager.showInterstitialAd(app, AdState.interstitialAd, prefs);
		assertFalse(AdManager.adFree);
		assertEquals(now - 5L * 86400000, prefs.getLong("PREF_STARTTIME", 0));
	}
}
