/*
 * Lets the user browse external storage for an audio file to use as the alarm sound. Listing runs
 * in LoadFilesTask: loadDirectory builds the entries and adapter on a background thread, and
 * onPostExecute attaches the adapter to the list. Tapping a folder or the parent entry loads
 * another directory, tapping a sound stores its path in the preferences AlarmClockService reads,
 * and the default button removes that path. Browsing starts in the root's Music folder when it
 * exists.
 */
package dormerix.shifttable.alarmclock;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

//鈴聲選擇畫面
public class AlarmSoundActivity extends Activity {

	/**
	 * Rebuilt by each loadDirectory call and handed to the list only in onPostExecute.
	 */
	protected FileListAdapter adapter;
	protected File currentDir;
	protected ListView soundList;
	
	private ArrayList<SoundFileItem> entries;
	private File rootDir;
	private String currentPath;
	/**
	 * Length of the root path, cut off displayed paths by relativePath.
	 */
	private int rootPathLength;
	private TextView dirLabel, soundLabel;
	private Button defaultButton;
	private boolean hasActionBar;
	private int background;
	private SharedPreferences prefs;
	private LinearLayout rootView;
	
    /**
     * Id of the fallback menu item used when there is no action bar.
     */
    private final int saveItemId=1;
    
	/**
	 * @description load all files at directory.
	 */
	protected void loadDirectory(File dir) {
	
		
		
		// A new list on each call, so the adapter already on screen keeps its own list while this
		// one is built.
		entries = new ArrayList<SoundFileItem>();
		
		// The parent entry is added everywhere except at the root, so browsing can never go above
		// it.
		if(dir.getPath().equals(rootDir.getPath())==false)
			entries.add(new SoundFileItem(dir));
		
		File[] contents = dir.listFiles();
		String fileName;
		int ind, countx;
		
		// listFiles returns null when the path is not a readable directory; the list then holds
		// only the parent entry.
		if (contents == null) {
			adapter = new FileListAdapter(this, entries, background);
			return;
		}
		
		if(contents.length > 0){  
			// File sorts by path name, so folders and files are mixed in name order.
			Arrays.sort(contents); 
		}

		for(countx = 0 ; countx < contents.length ; countx++){
			fileName = contents[countx].getName();			
			if(contents[countx].isDirectory()) { //資料夾
				entries.add(new SoundFileItem(contents[countx], fileName, false));
			}else if(contents[countx].isFile()) { //檔案
				// Names without a dot are skipped; the extension keeps its dot and is lower-cased,
				// so TONE.MP3 matches ".mp3".
				ind = contents[countx].getName().lastIndexOf(".");
				if(ind>=0) { 
					if(isAudioFile(contents[countx].getName().substring(ind).toLowerCase(Locale.getDefault()))!=false)
						entries.add(new SoundFileItem(contents[countx], fileName, true));
				}
			}
		}
		
		adapter = new FileListAdapter(this, entries, background);
	}

	private boolean isAudioFile(String fileExtension){
		
		// Only these five extensions count as sounds.
		return fileExtension.equals(".mp3") ? true :
			   fileExtension.equals(".amr") ? true : 
			   fileExtension.equals(".wav") ? true :
			   fileExtension.equals(".3gp") ? true :
			   fileExtension.equals(".mp4") ? true : false;

	}
	
	private String relativePath(String path) {
		
		// Relies on path starting with the root path, which holds because browsing never leaves
		// the root; the root itself shows as "/".
		String result = path.substring(rootPathLength);
		
		return result.length()==0 ? "/" : result;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ActionBar actionBar;
		
		super.onCreate(savedInstanceState);
		
		hasActionBar = false;
		// The action bar exists only from Honeycomb; without it, onCreateOptionsMenu adds a menu
		// item for leaving the screen.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { 
			actionBar = getActionBar();
			if(actionBar!=null) {
				hasActionBar = true;
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}
		
		prefs = getSharedPreferences("PREF_FILE", MODE_PRIVATE);
		ShiftUtils.applyOrientation(this, prefs);
		
		setContentView(R.layout.activity_alarmsound);
		
		rootDir = ShiftUtils.getExternalStorageDir();
		
		soundLabel = (TextView)findViewById(R.id.tv_alarmsound);
		
		//載入目前鬧鐘設定 
		String audioPath = prefs.getString("RREF_ALARMSOUND", "");
		if(audioPath.length()>0) {
			File file = new File(audioPath);
			if(file.exists()) {
				soundLabel.setText(file.getName());	
			}
		}
		
		defaultButton = (Button)findViewById(R.id.btn_defaultalarmsound);
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editPrefs = prefs.edit();
				//清空鬧鈴設定 使用內建預設鈴聲
				editPrefs.remove("RREF_ALARMSOUND");
				editPrefs.commit();
				
				soundLabel.setText(R.string.defaultalarmsound);	
			}
		});
		
		
		soundList = (ListView)findViewById(R.id.lv_soundlist);
		soundList.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				
				SoundFileItem item = null;
				
				if(position>=arg0.getCount())
					return;
			
				item = (SoundFileItem)arg0.getItemAtPosition(position);
				
				// The parent entry holds the current directory, so its parent is the one to load.
				if(item.isParent) {
					
					currentDir = item.file.getParentFile();
					new LoadFilesTask(item.file.getParentFile()).execute();
					
				}else if(item.isSound!=false) {
					
					SharedPreferences.Editor editPrefs = prefs.edit();
					//設定鬧鈴
					editPrefs.putString("RREF_ALARMSOUND", item.file.getPath());
					// Saved at once with commit, so leaving the screen needs no separate save.
					editPrefs.commit();
					
					soundLabel.setText(item.file.getName());	
					
					try{
						Toast.makeText(AlarmSoundActivity.this, R.string.newalarmsound, Toast.LENGTH_SHORT).show();
					}catch(Exception e){}

					return;
					
				} else {
					
					currentDir = item.file;
					new LoadFilesTask(item.file).execute();
					
				}
				
				
			}
		});
		
		dirLabel = (TextView)findViewById(R.id.tv_dir);
		// background must be read before the first LoadFilesTask starts, because loadDirectory
		// passes it to the adapter.
		background = prefs.getInt("PREF_BACKGROUND", 3);
		
		// Without external storage there is nothing to list, and rootPathLength stays 0.
		if(rootDir==null) {
			dirLabel.setText(R.string.sdcardfail);
		}else {
			rootPathLength = rootDir.getPath().length();		
			currentPath = rootDir.getPath();
			
			File directory;
			directory = new File(currentPath+"/Music");
			if(directory.exists()!=false) 	
				currentPath += "/Music";
			
			currentDir = new File(currentPath);
			
			new LoadFilesTask(currentDir).execute();
		}
		
		rootView = (LinearLayout)findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootView, background);
		if(background==Constant.BACKGROUND_DARKTHEME) {
			defaultButton.setTextColor(Color.WHITE);
			soundLabel.setTextColor(Color.parseColor("#B0E2FF"));
			dirLabel.setTextColor(Color.parseColor("#EEAEEE"));
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	if(hasActionBar==false)
    		menu.addSubMenu(0, saveItemId, 0, R.string.saveandreturn);
    	
 	    return true;
    }
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		switch(itemId) {
		
		case android.R.id.home:
			// With an action bar, home falls through to finish; the choice is already saved on
			// tap, so finishing is all that "save and return" needs.
			if(hasActionBar==false)
				break;
		case saveItemId:
			finish();
			break;
		}
		return true;
	}
	
	 @Override
	 public void onPause() {
		 super.onPause();
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
	 }
    

    // Uses an AsyncTask to load the files for the ListView to prevent the UI from hanging.
	protected class LoadFilesTask extends AsyncTask<Void,Void,Void> {

		File dir;
		
		LoadFilesTask(File dir) {
			super();
			this.dir = dir;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread and only builds data; the ListView is touched in
			// onPostExecute on the UI thread.
			loadDirectory(dir);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			soundList.setAdapter(adapter);
		}

		@Override
		protected void onPreExecute() {
	
			// Shows the target directory on the UI thread before loading begins.
			dirLabel.setText(relativePath(dir.getPath()));
		}
	}
}
