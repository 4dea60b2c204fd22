/*
 * Downloads one holiday set on a worker thread and reports back on the UI thread. HolidayRetriever
 * fetches and stores the entries, and the holiday record is saved only when at least one entry
 * came back.
 */
package dormerix.shifttable.holiday;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.database.Holiday;
import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.HolidayDao;

public class HolidayDownloader extends Thread
{
   HolidayActivity activity;
   Holiday holiday;

   HolidayDownloader(HolidayActivity activity, Holiday holiday)
   {
      this.activity = activity;
      this.holiday = holiday;
   }

   /**
    * On success the activity is finished and relaunched so its list reloads with new statuses; on
    * failure only the overlay is hidden and a toast shown.
    */
   private void notifyResult(final boolean success)
   {
      activity.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (!success)
            {
               activity.findViewById(R.id.ll_processing).setVisibility(View.GONE);
               Toast.makeText(activity, R.string.failtoretrieveholidays, Toast.LENGTH_SHORT).show();
            }
            else
            {
               activity.finish();
               Intent intent = new Intent();
               intent.setClass(activity, HolidayActivity.class);
               activity.startActivity(intent);
            }
         }
      });
   }

   public void run()
   {
      boolean success = false;

      ArrayList<HolidayEntry> hds = HolidayRetriever.fetchHolidays(this.activity, this.holiday.id);
      if (hds.size() > 0)
      {
         HolidayDao.saveHoliday(this.activity, this.holiday);
         success = true;
      }

      notifyResult(success);
   }
}
