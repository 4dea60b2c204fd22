/*
 * One entry of a sound file list: a parent-folder link, a folder or a sound file.
 */
package dormerix.shifttable.alarmclock;

import java.io.File;

//檔案列表項目資料 上層資料夾、資料夾或鈴聲檔
public class SoundFileItem {
	File file;
	String name;
	boolean isSound;
	boolean isParent;
	
	/**
	 * Builds the parent entry, which is labelled ".." and never counts as a sound.
	 */
	SoundFileItem(File file){
		
		this.file = file;
		this.name = "..";
		isSound = false;
		isParent = true;
	}
	
	SoundFileItem(File file, String name, boolean isSound){
		this.file = file;
		this.name = name;
		this.isSound = isSound;
		isParent = false;
	}
	
}
