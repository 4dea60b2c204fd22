/*
 * Decides when an interstitial ad may load and show, builds the ad consent form, and starts the
 * purchase query. The static fields are shared state: loadInterstitialAd reads adFree,
 * nonPersonalizedAds and consentStatus, while the consent form's callbacks and showInterstitialAd
 * set them. A caller first gets an ad from loadInterstitialAd, which loads in the background, then
 * passes it to showInterstitialAd. Timing rests on PREF_OPENCOUNT and PREF_STARTTIME in the
 * PREF_FILE preferences.
 */
package dormerix.shifttable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.billing.ConsentInfo;
import dormerix.shifttable.billing.ConsentManager;
import dormerix.shifttable.cipher.ParamCodec;

public class AdManager
{
	/**
	 * Once true, loadInterstitialAd returns null for the rest of the process; it is set after an
	 * ad is shown or the consent form opens.
	 */
	public static boolean adFree = false;
	
	public static boolean nonPersonalizedAds = false;
	
	public static com.google.ads.consent.ConsentStatus consentStatus =
			com.google.ads.consent.ConsentStatus.UNKNOWN;
	/**
	 * Must hold the form returned by createConsentForm before that form finishes loading, because
	 * onConsentFormLoaded shows the form through this field.
	 */
	public static com.google.ads.consent.ConsentForm consentForm;
	
	public static com.google.ads.consent.ConsentForm createConsentForm(
			final Context context)
	{
		
		URL privacyUrl = null;
		try
		{
			privacyUrl = new URL(
					"https://policy.example/privacypolicy.html");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		
		// Any stored CF value other than 0 adds the ad-free choice to the form; a non-numeric
		// value makes parseInt throw here.
		int consentShown = 0;
		Setting consentSetting = SettingDao.getByKey(context, "CF");
		if (consentSetting != null)
		{
			consentShown = Integer.parseInt(consentSetting.value);
		}
		
		ConsentForm.Builder builder = new ConsentForm.Builder(
				context, privacyUrl);
		builder.withListener(new com.google.ads.consent.ConsentFormListener()
				{
					@Override
					public void onConsentFormLoaded()
					{
						// Consent form loaded successfully.
						consentForm.show();
					}
					
					@Override
					public void onConsentFormError(String errorDescription)
					{
						// Consent form error.
					}
					
					@Override
					public void onConsentFormOpened()
					{
						try
						{
							// Storing CF as 1 makes every later form built here offer the ad-free
							// option; the ad state and start time are then reset as after an ad is
							// shown.
							SettingDao.saveValue(context, "CF", "1");
							SettingDao.deleteByKey(context, "SHOWRATINGDIALOG");
							adFree = true;
							AdState.interstitialAd = null;
							SharedPreferences prefs = context
									.getSharedPreferences("PREF_FILE", 0);
							long today = Calendar.getInstance()
									.getTimeInMillis();
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("PREF_STARTTIME", today - 362280000);
							editor.commit();
						}
						catch (Exception e)
						{}
					}
					
					@Override
					public void onConsentFormClosed(
							com.google.ads.consent.ConsentStatus consentStatus,
							Boolean userPrefersAdFree)
					{
						AdManager.consentStatus = consentStatus;
						
						if (userPrefersAdFree == true)
						{
							Intent intent = new Intent(context,
									ProductsActivity.class);
							context.startActivity(intent);
						}
						else
						{
							Toast.makeText(context, R.string.consentclose, Toast.LENGTH_SHORT).show(); 
						}
					}
				});
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		if (consentShown != 0)
		{
			builder.withAdFreeOption();
		}
		
		return builder.build();
	}
	
	public static InterstitialAd loadInterstitialAd(Context context,
			SharedPreferences prefs)
	{
		if (!shouldShowAd(prefs))
		{
			return null;
		}
		
		if (AdManager.adFree)
			return null;
		
		InterstitialAd interstitialAd = null;
		try
		{
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId(ParamCodec.decrypt("offshift",
					"6d2a2a6268343b71782978756e636b746d62627d636b6072666c7b6a6763667f6e666a736bf7"));
			
			Bundle extras = new Bundle();
			// npa=1 asks for non-personalized ads only when personalized consent is missing and
			// nonPersonalizedAds is set.
			if (consentStatus != com.google.ads.consent.ConsentStatus.PERSONALIZED &&
					AdManager.nonPersonalizedAds == true)
			{
				extras.putString("npa", "1");
			}
			
			AdRequest.Builder builder = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("14E47F3F86EE67E6284CD4A755751B16")
					.addTestDevice("99F6F274E03EF73409E8CA6EF898E53F")
					.addTestDevice("E20D6D27EC2939A5D0CAE983D73EBAC8")
					.addTestDevice("68A082713218562BA5FF1CC2A6763A9F")
					.addTestDevice("CBB3B14456B3E88BEC03D12B7417A409")
					.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			
			// Loading is asynchronous, so the ad is returned before it is ready. Exceptions are
			// swallowed, so the result can be null or an ad that never loads.
			interstitialAd.loadAd(builder.build());
		}
		catch (Exception e)
		{}
		
		return interstitialAd;
	}
	
	/**
	 * Returns the helper at once; the callback is reached only through queryPurchases after a
	 * successful setup, and never when setup fails.
	 */
	public static ConsentManager createConsentInfo(Context context, final ConsentManager.ConsentListener callback)
	{
		final ConsentManager helper = new ConsentManager(context, ShiftUtils.decodeSignedParam(context));
		helper.setDebugLogging(false);
		helper.startSetup(new ConsentManager.SetupListener()
		{
			@Override
			public void onSetupFinished(ConsentInfo result)
			{
				if (!result.isSuccess())
					return;
				else
				{
					helper.queryPurchases(callback);
				}
			}
		});
		
		return helper;
	}
	
	public static void showInterstitialAd(Context context, InterstitialAd ad,
			SharedPreferences prefs)
	{
		if (ad == null)
		{
			return;
		}
		
		try
		{
			// An ad that has not finished loading is skipped without deferring anything.
			if (ad.isLoaded())
			{
				// Pop up ad immediately.
				try
				{
					SettingDao.deleteByKey(context, "SHOWRATINGDIALOG");
				}
				catch (Exception e1)
				{}
				adFree = true;
				ad.show();
				AdState.interstitialAd = null;
				
				// Defer the next ad.
				long today = Calendar.getInstance().getTimeInMillis();
				
				SharedPreferences.Editor editor = prefs.edit();
				// Example: the next shouldShowAd check sees 362280000 plus the elapsed time, so it
				// passes the 362880000 limit after 600000 ms (ten minutes) more, if the open count
				// is still at least 7.
				editor.putLong("PREF_STARTTIME", today - 362280000);
				editor.commit();
			}
		}
		catch (Exception e)
		{}
		
	}
	
	/**
	 * Needs at least 7 recorded opens and at least 362880000 ms since PREF_STARTTIME. With no
	 * stored start time the default 0 makes the elapsed time huge, so only the open count decides;
	 * for example, 6 opens returns false.
	 */
	public static boolean shouldShowAd(SharedPreferences prefs)
	{
		int openCount = prefs.getInt("PREF_OPENCOUNT", 0);
		long startTime = prefs.getLong("PREF_STARTTIME", 0);
		
		int limitCount = 7;
		if (openCount < limitCount)
			return false;
		
		long today = Calendar.getInstance().getTimeInMillis();
		long deltaDays = today - startTime;
		final long deltaDaysLimit = 362880000L;
		// Make sure at least 4.2 days pass before the ad is shown.
		if (deltaDays < deltaDaysLimit)
			return false;
		
		return true;
	}
}
