/*
 * Shows BackupFileEntry items in a list, with each row holding a name and an icon. The icon
 * depends on whether the entry is the parent directory, a backup zip file, a backup folder or an
 * ordinary folder. The icons and theme live in static fields that each constructor call
 * overwrites, so every instance uses the values loaded most recently.
 */
package dormerix.shifttable.backuprecover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;

public class BackupFileAdapter extends ArrayAdapter<BackupFileEntry> {
    static Drawable folderBackupIcon, folderIcon, folderBackupZipIcon,
            folderParentIcon;
    static int backgroundTheme;
    LayoutInflater inflater;

    public BackupFileAdapter(Context context,
            ArrayList<BackupFileEntry> fileEntryList, int background) {
        super(context, 0, fileEntryList);
        inflater = LayoutInflater.from(context);
        folderIcon = context.getResources().getDrawable(R.drawable.folder);
        folderBackupIcon = context.getResources().getDrawable(
                R.drawable.folderbackup);
        folderBackupZipIcon = context.getResources().getDrawable(
                R.drawable.folderbackupzip);
        folderParentIcon = context.getResources().getDrawable(
                R.drawable.folderparent);
        // Only Constant.BACKGROUND_DARKTHEME changes anything in bindView, where it switches the
        // text to white.
        backgroundTheme = background;
    }

    private void bindView(Context context, ViewGroup layout, BackupFileEntry entry) {
        TextView fileName = (TextView) layout.findViewById(R.id.tv_filename);
        ImageView icon = (ImageView) layout.findViewById(R.id.iv_foldericon);
        fileName.setText(entry.name);
        if(backgroundTheme == Constant.BACKGROUND_DARKTHEME){
        //dark
        fileName.setTextColor(Color.WHITE);
        }
        
        // The parent-directory flag wins over the backup flag. A backup that is a plain file gets
        // the zip icon, a backup directory gets the backup-folder icon, and anything else gets the
        // plain folder icon.
        icon.setImageDrawable(entry.isParentDir ? folderParentIcon : (entry.isBackup ? (entry.file
                .isFile() ? folderBackupZipIcon : folderBackupIcon)
                : folderIcon));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v = (RelativeLayout) convertView;
        // A row view handed back by the list is reused; otherwise listitem_file is inflated with
        // no parent, so no parent layout params are applied at inflation.
        if (v == null)
            v = (RelativeLayout) inflater.inflate(
                    R.layout.listitem_file, null);
        BackupFileEntry entry = getItem(position);
        bindView(getContext(), v, entry);

        return v;
    }
}
