/*
 * Refreshes stored holiday sets in the background, country by country. It queries the countries of
 * stored holidays whose udate falls in a fixed range and that have no stored holiday for a fixed
 * year. Every returned holiday not already stored with the same id and udate is then downloaded
 * and saved. run fixes the order: collectCountries loads localHolidays, which hasYearHolidays and
 * hasHoliday then search, and fetchedHolidays is created before fetchCountry appends to it.
 */
package dormerix.shifttable.holiday;

import android.content.Context;

import java.util.ArrayList;

import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.Holiday;
import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.HolidayDao;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayListFetcher extends Thread
{
   ArrayList<Holiday> localHolidays;
   ArrayList<Holiday> fetchedHolidays;
   Context context;
   private String language;

   public HolidayListFetcher(Context context, String language)
   {
      this.context = context;
      this.language = language;
   }

   /**
    * Countries are compared ignoring case and added once, so stored holidays from "AB" and "ab"
    * yield one entry. A country already holding a holiday for the fixed year is skipped.
    */
   private ArrayList<String> collectCountries()
   {
      ArrayList<String> countries = new ArrayList<>();
      boolean foundCountry;

      localHolidays = HolidayDao.getAllHolidays(this.context);

      for (int i = 0; i < localHolidays.size(); i++)
      {
         Holiday hday = localHolidays.get(i);
         if (hday.udate >= 20171001 && hday.udate < 20180905)
         {
            foundCountry = false;
            for (int j = 0; j < countries.size(); j++)
            {
               if (countries.get(j).equalsIgnoreCase(hday.country))
               {
                  foundCountry = true;
                  break;
               }
            }

            if (!foundCountry && !this.hasYearHolidays(hday.country))
               countries.add(hday.country);
         }
      }

      return countries;
   }

   private boolean hasYearHolidays(String country)
   {
      for (int j = 0; j < localHolidays.size(); j++)
      {
         if (localHolidays.get(j).country.equalsIgnoreCase(country) &&
             localHolidays.get(j).year == 2019)
            return true;
      }

      return false;
   }

   /**
    * Matches on both id and udate, so a stored holiday with an older udate counts as missing and
    * is fetched again.
    */
   private boolean hasHoliday(int hid, int udate)
   {
      for (int j = 0; j < localHolidays.size(); j++)
      {
         if (hid == localHolidays.get(j).id &&
             udate == localHolidays.get(j).udate)
            return true;
      }

      return false;
   }

   /**
    * Posts the encrypted country and appends each returned holiday. A failed request or parse
    * error stops adding for that country only, and run goes on to the next one.
    */
   private void fetchCountry(String country)
   {
      JSONObject pjson;
      HttpResult result;
      pjson = new JSONObject();
      try
      {
         pjson.put("country", country);
      }
      catch (Exception ex)
      {
      }

      String params = ParamCodec.encrypt("PARAM_KEY_PLACEHOLDER", pjson.toString());
      result = HttpClient.post(dormerix.shifttable.cloud.Linode.SERVER + "v2/holiday_country_2019.php", "params=" + params);

      if (result.statusCode == 200)
      {
         try
         {
            params = ParamCodec.decrypt("PARAM_KEY_PLACEHOLDER", result.body);
            JSONObject json = new JSONObject(params);
            if (json.getString("status").equals("ok"))
            {
               JSONArray harray = json.getJSONArray("hlist");
               int hid, udate, year;
               String icon, hname, ename, hlanguage, ccode;
               Holiday hday;

               for (int i = 0; i < harray.length(); i++)
               {
                  JSONObject hjson = harray.getJSONObject(i);
                  hid = hjson.getInt("hid");
                  udate = hjson.getInt("udate");
                  year = hjson.getInt("year");
                  icon = hjson.getString("iconsrc");
                  hlanguage = hjson.getString("language");
                  ccode = hjson.getString("country");
                  ename = hjson.getString("ename");
                  // Same naming rule as the holiday list: the localized name is used only when the
                  // entry language equals the requested one.
                  if (hlanguage.equals(this.language))
                     hname = hjson.getString("lname");
                  else
                     hname = ename;

                  hday = new Holiday(hid, hname, year, udate, icon, hlanguage, ccode);
                  fetchedHolidays.add(hday);
               }
            }
         }
         catch (Exception ex)
         {
         }
      }
   }

   public void run()
   {
      // Any exception ends the whole refresh without a report; holidays saved before it stay
      // saved.
      try
      {
         ArrayList<String> countries = this.collectCountries();
         this.fetchedHolidays = new ArrayList<>();
         for (int i = 0; i < countries.size(); i++)
         {
            String ccode = countries.get(i);
            this.fetchCountry(ccode);
         }

         Holiday hday;
         for (int i = 0; i < fetchedHolidays.size(); i++)
         {
            hday = fetchedHolidays.get(i);
            // A holiday record is saved only after its entries arrived, so after an empty reply it
            // stays missing for the next run.
            if (!this.hasHoliday(hday.id, hday.udate))
            {
               ArrayList<HolidayEntry> h2s = HolidayRetriever.fetchHolidays(context, hday.id);
               if (h2s.size() > 0)
                  HolidayDao.saveHoliday(context, hday);
            }
         }
      }
      catch (Exception ex)
      {
      }
   }
}
