/*
 * Shows a file-browser list of Sound entries, each as a parent-folder link, a sound file or a
 * plain folder with its own icon. The constructor loads the three icons once and picks the sound
 * icon by theme. The theme value sits in a static field, so the most recently built adapter sets
 * the text colour for every instance.
 */
package dormerix.shifttable.alarmclock;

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

public class SoundArrayAdapter extends ArrayAdapter<Sound> {

	LayoutInflater inflater;
	Drawable folder, soundicon, parentfolder;
	/**
	 * Static, so each constructor call overwrites the value seen by all adapters.
	 */
	static int background; 
	
	public SoundArrayAdapter (Context mContext, ArrayList<Sound> filelist, int background) {
		super(mContext, 0, filelist);
		
		inflater = LayoutInflater.from(mContext);
		
		folder = mContext.getResources().getDrawable(R.drawable.folder);
		
		// dark theme
		if (background == Constant.BACKGROUND_DARKTHEME){
			soundicon = mContext.getResources().getDrawable(R.drawable.sound_white);
		}
		else {
			soundicon = mContext.getResources().getDrawable(R.drawable.sound);
		}
		parentfolder = mContext.getResources().getDrawable(R.drawable.folderparent);
		SoundArrayAdapter.background = background;

	}
	
	
	public void fillContent(Context mContext, ViewGroup itemlayout, Sound sound){
		
		TextView filename = (TextView) itemlayout.findViewById(R.id.tv_filename);
		ImageView fileicon = (ImageView) itemlayout.findViewById(R.id.iv_foldericon);
		
		filename.setText(sound.showname);
		
		if (background == Constant.BACKGROUND_DARKTHEME) filename.setTextColor(Color.WHITE);
		// Reset on every bind because a recycled row may still carry size 30 from a parent entry.
		filename.setTextSize(16);
		
		// isParent is checked first, so a parent entry gets the parent icon even when isSound is
		// also true.
		if (sound.isParent){
			fileicon.setImageDrawable(parentfolder);
			filename.setTextSize(30);
		}
		else if (sound.isSound){
			fileicon.setImageDrawable(soundicon);
		}
		else {

			fileicon.setImageDrawable(folder);
		}

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout itemlayout;
		
		if(convertView == null) {
			// 因為還沒被產生出來，所以沒有可回收的view，只好自己產生放進去
			itemlayout =(RelativeLayout) inflater.inflate(R.layout.listitem_file, null);
			
	
		} else {
			itemlayout = (RelativeLayout) convertView;
		}
		
		fillContent(getContext(), itemlayout, getItem(position));
		
		

		
		return itemlayout;
	}


}
