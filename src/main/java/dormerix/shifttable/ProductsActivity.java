/*
 * Screen listing in-app options: a remove-ads purchase entry and, when non-personalized ads are in
 * use, an ad-type entry. onCreate applies the saved orientation and background, builds the items
 * and hands queryListener to AdManager. That listener sets the first item's status and installs
 * the adapter when no "rad" purchase is found. Tapping the first row shows a purchased message or
 * a purchase dialog, whose confirm creates a billing helper that launches the purchase once setup
 * succeeds. purchaseListener then marks the item bought and rebuilds the list.
 */
package dormerix.shifttable;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.billing.ConsentInfo;
import dormerix.shifttable.billing.ConsentManager;
import dormerix.shifttable.billing.ConsentRequest;
import dormerix.shifttable.billing.PurchaseInfo;
import dormerix.shifttable.cipher.ParamCodec;

public class ProductsActivity extends Activity
{
	/**
	 * Id of the fallback menu entry, added only when no action bar exists; onOptionsItemSelected
	 * matches it to close the screen.
	 */
	private final int returnMenuId = 1;
	private boolean actionBarAvailable;
	
	private SharedPreferences prefs;
	private ListView productList;
	private TextView purchaseText;
	private LinearLayout rootView;
	/**
	 * Theme index from PREF_BACKGROUND (default 3), passed to each PurchaseAdapter; value 4 also
	 * recolours purchaseText.
	 */
	private int background;
	
	/**
	 * Row models; index 0 is the remove-ads entry, whose status 0 means not bought and 1 bought,
	 * which decides what a tap does.
	 */
	private ArrayList<PurchaseItem> items;
	
	private ConsentManager billingHelper;
	
	private ConsentManager createBillingHelper(Context context)
	{
		// Setup starts at once and the purchase is launched only from its callback, so the flow
		// never begins before setup has succeeded.
		final ConsentManager helper = new ConsentManager(context, ShiftUtils.decodeSignedParam(context));
		helper.setDebugLogging(false);
		helper.startSetup(new ConsentManager.SetupListener()
		{
			
			@Override
			public void onSetupFinished(ConsentInfo result)
			{
				// A failed setup ends the flow without any message to the user.
				if (!result.isSuccess())
					return;
				else
				{
					String code = ParamCodec.encrypt("ShiftCalendar", "SHIFTCALENDAR");
					// The product key "rad", the encoded string from the line above and
					// purchaseListener are handed to the helper, which reports the outcome to that
					// listener.
					helper.launchPurchaseFlow(ProductsActivity.this, "rad", 168, purchaseListener, code);
				}
			}
		});
		
		return helper;
	}
	
	private ConsentManager.ConsentListener queryListener = new ConsentManager.ConsentListener()
	{
		@Override
		public void onQueryFinished(ConsentInfo consentInfo, ConsentRequest consentRequest)
		{
			// On failure the first item keeps the status it was created with.
			if (consentInfo.isFailure())
			{
				return;
			}
			
			// No purchase for "rad" means the item is not owned, so it gets status 0 and the list
			// receives its adapter.
			if (consentRequest.getPurchase("rad") == null)
			{
				
				items.get(0).status = 0;
				PurchaseAdapter adapter = new PurchaseAdapter(ProductsActivity.this, items, background);
				productList.setAdapter(adapter);
			}
			else
			{
				items.get(0).status = 1;
			}
		}
	};
	
	/**
	 * One-button dialog for a string resource; the button only dismisses it.
	 */
	private void showMessage(int resId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resId);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		builder.show();
	}
	
	private void showRemoveAdsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.purchase_removead);
		builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Every confirm builds a new helper whose setup callback starts the purchase.
				createBillingHelper(ProductsActivity.this);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		builder.show();
	}
	
	ConsentManager.PurchaseListener purchaseListener = new ConsentManager.PurchaseListener()
	{
		
		@Override
		public void onPurchaseFinished(ConsentInfo consentInfo, PurchaseInfo purchaseInfo)
		{
			// A missing or failed result leaves both the status and the list unchanged.
			if (consentInfo == null || consentInfo.isFailure() || purchaseInfo == null)
			{
				return;
			}
			
			// Marking status 1 and rebuilding the adapter makes a later tap show the purchased
			// message instead of the dialog.
			items.get(0).status = 1;
			PurchaseAdapter adapter = new PurchaseAdapter(ProductsActivity.this, items, background);
			productList.setAdapter(adapter);
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		actionBarAvailable = false;
		// Where getActionBar is unavailable or returns null, actionBarAvailable stays false and a
		// menu entry stands in for the Up button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
			{
				actionBarAvailable = true;
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}
		
		prefs = this.getSharedPreferences("PREF_FILE", 0);
		// Applied before the layout is set.
		ShiftUtils.applyOrientation(this, prefs);
		
		setContentView(R.layout.activity_product);
		
		productList = (ListView)findViewById(R.id.lv_purchases);
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				if (position == 0)
				{
					// A tap on this row does nothing for any status other than 0 or 1.
					if (items.get(0).status == 1)
						showMessage(R.string.purchased_long);
					else if (items.get(0).status == 0)
						showRemoveAdsDialog();
				}
				else if (position == 1)
				{
					// A new consent form is stored in the shared AdManager field and loaded on
					// each tap.
					AdManager.consentForm = AdManager.createConsentForm(ProductsActivity.this);
					AdManager.consentForm.load();
				}
			}
		});
		
		purchaseText = (TextView)findViewById(R.id.tv_purchases);
		background = prefs.getInt("PREF_BACKGROUND", 3);
		rootView = (LinearLayout)findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootView, background);
		if (background == 4)
		{
			purchaseText.setTextColor(Color.parseColor("#EEAEEE"));
		}
		
		items = new ArrayList<PurchaseItem>();
		billingHelper = AdManager.createConsentInfo(this, queryListener);
		items.add(new PurchaseItem(this.getString(R.string.pitem_removead), 0));
		// The ad-type row, with status 2, exists only in this case, so position 1 is reachable
		// only then.
		if (AdManager.nonPersonalizedAds == true)
		{
			items.add(new PurchaseItem(this.getString(R.string.adstype), 2));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!actionBarAvailable)
		{
			menu.addSubMenu(0, returnMenuId, 0, R.string.returntopreviouspage);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Up counts only when the action bar was set up here; every item returns true.
		if (id == returnMenuId || ((id == android.R.id.home) && actionBarAvailable))
			this.finish();
		
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
}
