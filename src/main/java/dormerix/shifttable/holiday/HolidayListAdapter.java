/*
 * Binds each holiday to a list row with two buttons. The first downloads the holiday through
 * HolidayDownloader, and the second deletes its entries and record; both lead to the activity
 * being reloaded. Labels and visibility depend on the status set by HolidayActivity's merge: 0
 * new, 1 stored, 2 update available.
 */
package dormerix.shifttable.holiday;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.database.Holiday;
import dormerix.shifttable.database.HolidayDao;
import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.ShiftUtils;

public class HolidayListAdapter extends ArrayAdapter<Holiday>
{
   HolidayActivity activity;
   SharedPreferences prefs;
   int theme;
   String language;
   LayoutInflater inflater;
   /**
    * Overlay shown while a download runs; may be null, in which case the download starts without
    * it.
    */
   LinearLayout processingLayout;

   public HolidayListAdapter(HolidayActivity activity, ArrayList<Holiday> list, String language, int theme, SharedPreferences prefs, LinearLayout processingLayout)
   {
      super(activity, 0, list);
      this.activity = activity;
      this.inflater = LayoutInflater.from(activity);
      this.theme = theme;
      this.language = language;
      this.prefs = prefs;
      this.processingLayout = processingLayout;
   }

   public void bindView(Context context, ViewGroup liView, final Holiday holiday)
   {
      TextView hname = (TextView)liView.findViewById(R.id.tv_name);
      TextView udate = (TextView)liView.findViewById(R.id.tv_updatedate);
      TextView status = (TextView)liView.findViewById(R.id.tv_status);
      Button download = (Button)liView.findViewById(R.id.btn_download);
      Button remove = (Button)liView.findViewById(R.id.btn_remove);
      // Dark theme
      if (this.theme == Constant.BACKGROUND_DARKTHEME)
      {
         hname.setTextColor(Color.GRAY);
         udate.setTextColor(Color.GRAY);
         download.setTextColor(Color.WHITE);
         remove.setTextColor(Color.WHITE);
         status.setTextColor(0xFFEEAEEE);
      }

      hname.setText(holiday.name);
      // The date format index from prefs (default 0) and the language passed at construction
      // decide how the update date is rendered.
      int format = this.prefs.getInt("PREF_DATEFORMAT", 0);
      String dstring = ShiftUtils.formatDate(context, holiday.udate, this.language, format);
      udate.setText(dstring);

      // Each branch sets both button and label visibility because rows are recycled and may still
      // show the state of a different holiday. Status 0 offers Add, 2 Update and 1 Refresh.
      if (holiday.status == 0)
      {
         download.setText(R.string.add);
         remove.setVisibility(View.GONE);
         status.setVisibility(View.GONE);
      }
      else if (holiday.status == 2)
      {
         download.setText(R.string.update);
         remove.setVisibility(View.VISIBLE);
         status.setVisibility(View.VISIBLE);
      }
      else if (holiday.status == 1)
      {
         download.setText(R.string.refresh);
         remove.setVisibility(View.VISIBLE);
         status.setVisibility(View.VISIBLE);
      }

      download.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // For status 2 the holiday already carries the server's newer date set by markStatus,
            // so the record the downloader saves gets that date.
            if (processingLayout != null)
            {
               processingLayout.setVisibility(View.VISIBLE);
               ((TextView)processingLayout.findViewById(R.id.tv_holiday)).setText(R.string.processing);
            }

            HolidayDownloader hdown = new HolidayDownloader(activity, holiday);
            hdown.start();
         }
      });

      remove.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // Entries are deleted before the holiday record; the activity then restarts to rebuild
            // the list from the database and server.
            HolidayEntryDao.deleteHolidayEntries(activity, holiday.id);
            HolidayDao.deleteHoliday(activity, holiday.id);

            activity.finish();
            Intent intent = new Intent();
            intent.setClass(activity, HolidayActivity.class);
            activity.startActivity(intent);
         }
      });
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View view;

      // Reuses the recycled row when one is given; the row's root must be a RelativeLayout because
      // bindView receives it cast to one.
      if (convertView == null)
         view = inflater.inflate(R.layout.listitem_holiday, null);
      else
         view = convertView;

      bindView(this.getContext(), (RelativeLayout)view, this.getItem(position));

      return view;
   }
}
