/*
 * Downloads the dated entries of one holiday set by id, storing each entry in the database as it
 * is parsed and returning them as a list; callers treat a non-empty list as success.
 */
package dormerix.shifttable.holiday;

import android.content.Context;

import java.util.ArrayList;

import dormerix.shifttable.cipher.ParamCodec;
import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.network.HttpClient;
import dormerix.shifttable.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayRetriever
{
   /**
    * Returns an empty list on a non-200 reply or a status other than ok. If parsing fails midway,
    * the entries already read are both stored and returned.
    */
   public static ArrayList<HolidayEntry> fetchHolidays(Context context, int hid)
   {
      ArrayList<HolidayEntry> hds = new ArrayList<>();
      JSONObject pjson;
      HttpResult result;
      pjson = new JSONObject();
      try
      {
         pjson.put("hid", hid);
      }
      catch (Exception ex)
      {
      }

      // The request body is the JSON holding hid, encrypted and sent as the params field; the
      // reply is decrypted with the same key.
      String params = ParamCodec.encrypt("PARAM_KEY_PLACEHOLDER", pjson.toString());
      result = HttpClient.post(dormerix.shifttable.cloud.Linode.SERVER + "v2/holiday_retrieve.php", "params=" + params);

      if (result.statusCode == 200)
      {
         try
         {
            params = ParamCodec.decrypt("PARAM_KEY_PLACEHOLDER", result.body);
            JSONObject json = new JSONObject(params);
            if (json.getString("status").equals("ok"))
            {
               JSONArray harray = json.getJSONArray("holidays");
               int date;
               String hname, desc;

               for (int i = 0; i < harray.length(); i++)
               {
                  JSONObject hjson = harray.getJSONObject(i);
                  date = hjson.getInt("date");
                  hname = hjson.getString("name");
                  // Descriptions are always stored empty; only the date and name come from the
                  // reply.
                  desc = "";
                  hds.add(new HolidayEntry(hid, date, hname, desc));
                  HolidayEntryDao.saveHolidayEntry(context, hid, date, hname, desc);
               }
            }
         }
         catch (Exception ex)
         {
         }
      }

      return hds;
   }
}
