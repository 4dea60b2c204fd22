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

import dormerix.shifttable.R;

public class BackupFileAdapter extends ArrayAdapter<BackupFileEntry> {
    static Drawable folderBackupIcon, folderIcon, folderBackupZipIcon,
            folderParentIcon;
    static int viewMode;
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
        viewMode = background;
    }

    private void bindView(Context context, ViewGroup layout, BackupFileEntry entry) {
        TextView path = (TextView) layout.findViewById(R.id.tv_filename);
        ImageView icon = (ImageView) layout.findViewById(R.id.iv_foldericon);
        path.setText(entry.name);
        if(viewMode == 4){
        //dark
        path.setTextColor(Color.WHITE);
        }
        
        icon.setImageDrawable(entry.isParentDir ? folderParentIcon : (entry.isBackup ? (entry.file
                .isFile() ? folderBackupZipIcon : folderBackupIcon)
                : folderIcon));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v = (RelativeLayout) convertView;
        if (v == null)
            v = (RelativeLayout) inflater.inflate(
                    R.layout.listitem_file, null);
        BackupFileEntry obj = getItem(position);
        bindView(getContext(), v, obj);

        return v;
    }
}
