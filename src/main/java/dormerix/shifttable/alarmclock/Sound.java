/*
 * Describes one entry in a sound-file list: either a file flagged as a sound or not, or, through
 * the one-argument constructor, a parent-directory entry shown as "..".
 */
package dormerix.shifttable.alarmclock;

import java.io.File;

public class Sound {
	
	File file;
	String showname;
	boolean isParent;
	boolean isSound;
	
	Sound (File file, String showname, boolean isSound){	
		this.file = file;
		this.showname = showname;
		this.isSound = isSound;
		isParent = false;
	}
	
	Sound (File file){
		this.file = file;
		this.showname = "..";
		isParent = true;
	}

}
