/*
 * Shows the list of downloadable holiday sets by merging the sets already stored on the device
 * with the list the server returns. onCreate wires the views and starts LoadHolidaysTask. Its
 * background step, loadHolidays, fetches and decrypts the server list, tags each holiday with a
 * status through markStatus and builds the adapter; its UI step installs that adapter and hides
 * the progress overlay. Typing in the search box narrows allHolidays into filteredHolidays by name
 * prefix and swaps in a fresh adapter. The spinner choice, theme, language and date format all
 * come from the shared preferences file opened here.
 */
package dormerix.shifttable.holiday;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.Holiday;
import dormerix.shifttable.database.HolidayDao;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;
import dormerix.shifttable.ShiftUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayActivity extends Activity
{
   private TextView statusText;
   private LinearLayout processingLayout;
   protected ListView holidayList;
   private Spinner holidaySpinner;
   /**
    * Every holiday shown when the search box is empty, in the order loadHolidays builds; null
    * until the background load has run.
    */
   private ArrayList<Holiday> allHolidays;
   private ArrayAdapter<Holiday> adapter;
   private SharedPreferences prefs;
   private int themeIndex;
   private EditText searchBox;
   /**
    * Subset of allHolidays matching the current search prefix; filterHolidays clears and refills
    * it in place.
    */
   private ArrayList<Holiday> filteredHolidays;
   /**
    * Id of the fallback menu entry, which is added only when no action bar exists; both menu
    * callbacks compare against it.
    */
   private final int returnMenuItemId = 1;
   /**
    * True only when onCreate obtained an action bar; it decides between the fallback menu entry
    * and the home button.
    */
   private boolean actionBarAvailable;

   @Override
   @SuppressLint("NewApi")
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Stays false below the action-bar API level or when getActionBar returns null, so the
      // options menu then supplies its own return entry.
      actionBarAvailable = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         final ActionBar actionBar = getActionBar();
         if (actionBar != null)
         {
            actionBarAvailable = true;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
         }
      }

      // prefs must be assigned here, before the listeners, the load task and the adapters below
      // read it.
      this.prefs = this.getSharedPreferences("PREF_FILE", MODE_PRIVATE);
      ShiftUtils.applyOrientation(this, this.prefs);
      this.setContentView(R.layout.activity_holiday);

      statusText = (TextView)this.findViewById(R.id.tv_holiday);
      processingLayout = (LinearLayout)findViewById(R.id.ll_processing);

      holidayList = (ListView)findViewById(R.id.lv_holidaylist);
      holidayList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
         }
      });

      holidaySpinner = (Spinner)this.findViewById(R.id.sp_holiday);
      holidaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            SharedPreferences.Editor spedit = prefs.edit();

            // Position 0 is stored by removing the key, which reads back as the default 0 in
            // onCreate, so only position 1 is ever written as a value.
            if (position == 0)
               spedit.remove("PREF_HOLIDAY");
            else
               spedit.putInt("PREF_HOLIDAY", position);

            spedit.commit();
         }

         public void onNothingSelected(AdapterView<?> arg0)
         {
         }
      });

      filteredHolidays = new ArrayList<>();
      searchBox = (EditText)this.findViewById(R.id.et_search);
      searchBox.addTextChangedListener(new TextWatcher()
      {
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            // Each keystroke refilters and replaces the adapter with a new one over
            // filteredHolidays, reading the language again so rows format dates for the current
            // setting.
            String keyword = s.toString();
            filterHolidays(keyword);
            int prefLanguage = prefs.getInt("PREF_LANGUAGE", 0);
            String language = ShiftUtils.getLanguageCode(HolidayActivity.this, prefLanguage);
            adapter = new HolidayListAdapter(HolidayActivity.this, filteredHolidays, language, themeIndex, prefs, processingLayout);
            holidayList.setAdapter(adapter);
         }

         public void afterTextChanged(Editable s)
         {
         }
      });

      // Read before the task starts because loadHolidays passes themeIndex to the adapter it
      // builds on the background thread; the default is 3 when unset.
      this.themeIndex = this.prefs.getInt("PREF_BACKGROUND", 3);
      LoadHolidaysTask lhtask = new LoadHolidaysTask();
      lhtask.execute();

      ShiftUtils.setBackgroundTheme((LinearLayout)findViewById(R.id.rootview), themeIndex);

      // Rows use the platform spinner item unless the dark theme swaps in its own layout.
      int spLayout = android.R.layout.simple_spinner_item;
      // Dark theme
      if (themeIndex == Constant.BACKGROUND_DARKTHEME)
      {
         ((TextView)this.findViewById(R.id.tv_holidayshown)).setTextColor(Color.GRAY);
         searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_white, 0);
         searchBox.setTextColor(Color.WHITE);
         statusText.setTextColor(Color.GRAY);
         spLayout = R.layout.spinner_item_darktheme;
         this.findViewById(R.id.cyanline).setVisibility(View.VISIBLE);
      }

      // Restores the stored choice; when the key was removed this is 0, the first entry.
      int holiday = this.prefs.getInt("PREF_HOLIDAY", 0);
      ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, spLayout,
                                            new String[]{this.getString(R.string.calendarnote), this.getString(R.string.noteonly)});
      spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      holidaySpinner.setAdapter(spAdapter);
      holidaySpinner.setSelection(holiday);
   }

   /**
    * Sets overlay visibility and status text together, so callers pass an empty string when hiding
    * it.
    */
   private void showProcessing(int visibility, String status)
   {
      processingLayout.setVisibility(visibility);
      statusText.setText(status);
   }

   /**
    * Case-insensitive prefix match on the holiday name; an empty keyword copies every holiday.
    * Example: keyword "ne" keeps "New Year" but not "Lunar New Year".
    */
   private void filterHolidays(String keyword)
   {
      filteredHolidays.clear();

      if (keyword.length() == 0)
      {
         for (int i = 0; i < allHolidays.size(); i++)
            filteredHolidays.add(allHolidays.get(i));
      }
      else
      {
         String name;

         for (int i = 0; i < allHolidays.size(); i++)
         {
            name = allHolidays.get(i).name;
            name = name.toLowerCase();
            keyword = keyword.toLowerCase();
            if (name.startsWith(keyword))
               filteredHolidays.add(allHolidays.get(i));
         }
      }
   }

   /**
    * Finds holiday by id in the server list and tags both sides: status 2 when the server date is
    * later, 1 when the local copy is current. It returns true only in the first case; a holiday
    * absent from the list is left untouched and gets false. Example: local udate 100 and server
    * udate 120 give status 2, and the local record now carries 120.
    */
   private boolean markStatus(Holiday holiday, ArrayList<Holiday> list)
   {
      for (int i = 0; i < list.size(); i++)
      {
         Holiday nholiday = list.get(i);
         if (holiday.id == nholiday.id)
         {
            if (holiday.udate < nholiday.udate)
            {
               holiday.status = 2;
               holiday.udate = nholiday.udate; // the update stores the server's date
               list.get(i).status = 2;
               return true; // Newly available
            }

            // Marking the server entry 1 keeps it out of the third pass in loadHolidays, so a
            // stored holiday is not listed twice.
            list.get(i).status = 1;
            return false; // Downloaded
         }
      }

      return false; // Not downloaded
   }

   /**
    * Runs on the background thread: network request, database read, three-pass merge, then the
    * adapter that the UI step installs.
    */
   protected void loadHolidays()
   {
      ArrayList<Holiday> nholidays = new ArrayList<>();
      ArrayList<Integer> keptHids = new ArrayList<>();
      allHolidays = new ArrayList<>();

      int prefLanguage = prefs.getInt("PREF_LANGUAGE", 0);
      String language = ShiftUtils.getLanguageCode(HolidayActivity.this, prefLanguage);

      // Only for Chinese does the request carry an encrypted JSON naming the language; for any
      // other language params stays empty.
      String params = "";
      if (language.equals("zh"))
      {
         JSONObject pjson = new JSONObject();
         try
         {
            pjson.put("language", language);
         }
         catch (Exception ex)
         {
         }

         params = ParamCodec.encrypt("PARAM_KEY_PLACEHOLDER", pjson.toString());
      }

      // A non-200 reply, a status other than ok or any parse failure leaves nholidays empty. The
      // merge below then shows only stored holidays, each marked downloaded.
      HttpResult result = HttpClient.post(dormerix.shifttable.cloud.Linode.SERVER + "v2/holiday_list_2019.php", "params=" + params);
      if (result.statusCode == 200)
      {
         try
         {
            params = ParamCodec.decrypt("PARAM_KEY_PLACEHOLDER", result.body);
            JSONObject json = new JSONObject(params);
            String status = json.getString("status");
            if (status.equals("ok"))
            {
               JSONArray harray = json.getJSONArray("hlist");
               int hid, udate, year;
               String icon, hname, ename, hlanguage, country;

               for (int i = 0; i < harray.length(); i++)
               {
                  JSONObject hjson = harray.getJSONObject(i);
                  hid = hjson.getInt("hid");
                  udate = hjson.getInt("udate");
                  year = hjson.getInt("year");
                  icon = hjson.getString("iconsrc");
                  hlanguage = hjson.getString("language");
                  country = hjson.getString("country");
                  ename = hjson.getString("ename");
                  // The localized name is used only when the entry's language equals the app
                  // language; otherwise the ename field is used.
                  if (hlanguage.equals(language))
                     hname = hjson.getString("lname");
                  else
                     hname = ename;

                  nholidays.add(new Holiday(hid, hname, year, udate, icon, hlanguage, country));
               }
            }
         }
         catch (Exception ex)
         {
         }
      }

      ArrayList<Holiday> localHolidays = HolidayDao.getAllHolidays(this);
      boolean newavailable;
      // First pass: stored holidays that have a newer server version go to the front of the list.
      for (int i = 0; i < localHolidays.size(); i++)
      {
         newavailable = markStatus(localHolidays.get(i), nholidays);
         if (newavailable)
            allHolidays.add(localHolidays.get(i)); // Bring to the front
      }

      // Second pass: every other stored holiday, including ones the server no longer lists, is
      // forced to status 1.
      for (int i = 0; i < localHolidays.size(); i++)
      {
         if (localHolidays.get(i).status != 2)
         {
            localHolidays.get(i).status = 1;
            allHolidays.add(localHolidays.get(i));
         }
      }

      // Third pass: server entries that matched no stored holiday keep status 0 and are offered
      // for download.
      for (int i = 0; i < nholidays.size(); i++)
      {
         if (nholidays.get(i).status == 0)
            allHolidays.add(nholidays.get(i));
      }

      // Fills filteredHolidays with everything so a later search starts from the full list; the
      // adapter itself is built over allHolidays.
      filterHolidays("");
      adapter = new HolidayListAdapter(HolidayActivity.this, allHolidays, language, themeIndex, prefs, processingLayout);
   }

   /**
    * Runs loadHolidays off the UI thread, showing the progress overlay before it and hiding it
    * after.
    */
   protected class LoadHolidaysTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected void onPreExecute()
      {
         showProcessing(View.VISIBLE, getString(R.string.retrieveholidaylist));
      }

      @Override
      protected Void doInBackground(Void...params)
      {
         loadHolidays();
         return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
         showResult(result);
      }

      protected void showResult(Void result)
      {
         holidayList.setAdapter(adapter);
         showProcessing(View.GONE, "");
         // An empty merged list means neither the server nor the database gave anything; the
         // search box is revealed only when there is something to search.
         if (allHolidays.size() == 0)
            Toast.makeText(HolidayActivity.this, R.string.failtoretrievehlist, Toast.LENGTH_SHORT).show();
         else
            searchBox.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Without an action bar, this menu entry takes the place of the home button.
      if (!actionBarAvailable)
         menu.addSubMenu(Menu.NONE, this.returnMenuItemId, Menu.NONE, R.string.returntopreviouspage);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      final int itemId = item.getItemId();
      // Either the fallback entry or the action-bar home button closes the screen; other items are
      // consumed with no effect because true is always returned.
      if (itemId == this.returnMenuItemId
          || (itemId == android.R.id.home && actionBarAvailable))
         this.finish();

      return true;
   }

   public void onResume()
   {
      super.onResume();
   }
}
