/*
 * Plays the alarm. On creation it prepares a looping MediaPlayer on the alarm stream, using the
 * sound file picked in AlarmSoundActivity when it can be read and a system default otherwise. Each
 * start command then begins playback and, if enabled, vibration, which both run until the service
 * is destroyed.
 */
package dormerix.shifttable.alarmclock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import java.io.File;

import dormerix.shifttable.ShiftUtils;

//實際執行響鈴的Service
public class AlarmClockService extends Service{
	
	private MediaPlayer player;
	private Vibrator vibrator;
	private SharedPreferences prefs;
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasStoragePermission() {
		// Runtime storage permission exists only from Android M; earlier versions grant it at
		// install time, so true is returned.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? 
					ShiftUtils.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) :
					true;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {

		// Not bindable; the service is driven only by start and stop calls.
		return null;
	}

	@Override
	public void onCreate() {
		
		boolean loaded;
		String soundPath;
		Uri sound;
		
		prefs = getSharedPreferences("PREF_FILE", MODE_PRIVATE);
		
		soundPath = prefs.getString("RREF_ALARMSOUND", "");
		// The chosen file is used only when a path is stored, storage can be read and the file
		// exists; any failed check falls back to the default sound.
		loaded = soundPath.length()>0 && hasStoragePermission()!=false && ShiftUtils.getExternalStorageDir()!=null;
		if(loaded!=false)
			loaded = new File(soundPath).exists(); 
		
		/*取得預設鈴聲: 鬧鐘、通知、來電依序嘗試*/
		sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Tries the alarm, notification and ringtone defaults in turn, each only if the one before
		// is null.
		sound = sound==null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) 
							: sound;
		sound = sound==null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) 
							: sound;

		try{
			player = new MediaPlayer();
			if(loaded==false) {
				player.setDataSource(this, sound);
			}else {				
				// A file that exists but cannot be opened still falls back to the default sound.
				try{
					player.setDataSource(soundPath);
				}catch(Exception e) {
					player.setDataSource(this, sound);
				}
			}
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.prepare();
		}catch(Exception e) {
			// On any setup failure the player is released and left null, which makes
			// onStartCommand return at once, so the alarm is then silent and does not vibrate.
			if(player!=null)
				player.release();
			player = null;
		}
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		
		// Vibration only starts when player is non-null, so returning early here needs no vibrator
		// cancel.
		if(player==null)
			return;
		
		try{ 
			/*停止並釋放MediaPlayer*/
			player.stop();
			player.release();
			player = null;
		}catch(Exception e) {}
		
		try{
			vibrator.cancel();
		}catch(Exception e) {}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(player==null)
			return START_STICKY;
		
        // Repeated start commands do not restart a sound that is already playing.
        if(player.isPlaying()==false){
               try{
                  player.start();
               }catch(Exception e){}
        }
        
		if(prefs.getBoolean("PREF_VIBRATION", false)!=false) {
			long pattern[] = new long[] {       
			         0, 100, 1000, 300,
			         200,100, 500, 200, 100};
			// Repeat index 1 loops the pattern from its second element until cancel() in
			// onDestroy; unlike the sound, each start command restarts it.
			vibrator.vibrate(pattern, 1);
		}
		
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return START_STICKY;
	}

}
