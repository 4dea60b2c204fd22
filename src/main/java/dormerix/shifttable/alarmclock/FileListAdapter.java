/*
 * Renders each SoundFileItem in the sound picker as an icon-and-name row, reusing recycled rows
 * and using white text when the screen's background setting is the dark theme.
 */
package dormerix.shifttable.alarmclock;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;

//檔案列表adapter
public class FileListAdapter extends ArrayAdapter<SoundFileItem>{
	
	private Context context;
	private int background;
	
	public FileListAdapter(Context context, ArrayList<SoundFileItem> fileItems, int background) {
		// Resource id 0 is passed because getView inflates its own layout instead of relying on
		// ArrayAdapter's.
		super(context, 0, fileItems);
		this.context = context;
		this.background = background;
	}
	
	public void bindItem(Context context, ViewGroup view, SoundFileItem mysoundFileItem) {
		
		TextView tv;
		ImageView imgview;
		
		tv = (TextView)view.findViewById(R.id.tv_filename);
		imgview = (ImageView)view.findViewById(R.id.iv_foldericon);
		
		tv.setText(mysoundFileItem.name);
		if(background==Constant.BACKGROUND_DARKTHEME)
			tv.setTextColor(Color.WHITE);
		
		// The parent entry gets its own icon and larger text; other entries show a sound or folder
		// icon.
		if(mysoundFileItem.isParent) {
			imgview.setImageResource(R.drawable.folderparent);
			tv.setTextSize(30);
		}else {
			imgview.setImageResource(mysoundFileItem.isSound ? R.drawable.sound : R.drawable.folder);
			tv.setTextSize(16);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout layout;
		SoundFileItem mysoundFileItem = null;
		
		layout = (RelativeLayout)convertView;
		// A recycled row is rebound in place; a new one is inflated only when none is given.
		if(layout==null)
			layout = (RelativeLayout)View.inflate(context, R.layout.listitem_file, null);
		
		mysoundFileItem = getItem(position);
		bindItem(getContext(), layout, mysoundFileItem);

		return layout;
	}

}
