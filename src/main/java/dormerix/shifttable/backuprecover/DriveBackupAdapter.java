/*
 * Lists backup files stored on Google Drive by their metadata, showing each one's creation time as
 * text. The constructor reads the language, date format and theme from the PREF_FILE preferences
 * once. Each row then parses the millisecond time out of the file title, the name
 * createDriveBackupZip gives, and formats it through BackupUtil.formatDate.
 */
package dormerix.shifttable.backuprecover;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Locale;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class DriveBackupAdapter extends ArrayAdapter<Metadata> {

    String language;
    int dateFormat;
    Locale locale;
    int background;
    Context context;
    String datePattern;

    public DriveBackupAdapter(Context context, ArrayList<Metadata> list) {
        super(context, 0, list);
        this.context = context;
        SharedPreferences preference = context.getSharedPreferences(
                "PREF_FILE", Context.MODE_PRIVATE);
        language = ShiftUtils.getLanguageCode(context,
                preference.getInt("PREF_LANGUAGE", 0));
        dateFormat = preference.getInt("PREF_DATEFORMAT", 0);
        locale = new Locale(language);
        background = preference.getInt("PREF_BACKGROUND", Constant.BACKGROUND_BLUE);
        this.datePattern = ShiftUtils.getDatePattern(context, dateFormat);
        // An empty or missing pattern falls back to "MMM dd, yyyy", so formatDate has a pattern to
        // use whenever dateFormat is not 0.
        if (datePattern == null || datePattern.length() == 0)
            datePattern = "MMM dd, yyyy";
    }

    /**
     * Reads the text before the last period as epoch milliseconds, e.g. "1700000000000.zip" gives
     * 1700000000000. A title with no period or a non-numeric prefix gives 0, which formats as time
     * zero.
     */
    private long timeFromFileName(String fileName) {
        int period = fileName.lastIndexOf('.');
        if (period == -1)
            return 0;
        String number = fileName.substring(0, period);
        try {
            return Long.parseLong(number);
        } catch (Exception e) {
        }
        return 0;
    }

    private void bindView(Context context, ViewGroup layout, Metadata entry) {
        TextView date = (TextView) layout.findViewById(R.id.tv_title);
        long millis = timeFromFileName(entry.getTitle());
        date.setText(BackupUtil.formatDate(this.context, dateFormat,
                language, millis, datePattern, locale));
        // Only the dark theme sets a text color; other themes keep the layout's default.
        if(background == Constant.BACKGROUND_DARKTHEME ){
            //dark
            date.setTextColor(Color.WHITE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v = (RelativeLayout) convertView;
        // listitem_drive is inflated only when the list offers no row to reuse.
        if (v == null) {
            v = (RelativeLayout) View.inflate(context,
                    R.layout.listitem_drive, null);
        }
        Metadata entry = getItem(position);
        bindView(getContext(), v, entry);

        return v;
    }
}
