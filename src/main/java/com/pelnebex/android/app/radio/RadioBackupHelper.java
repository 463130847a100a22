/*
 * Registers the default shared preferences file and the SETTINGS file with Android backup under
 * the key prefs, so the saved anonymous credentials are included.
 */
package com.pelnebex.android.app.radio;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class RadioBackupHelper extends BackupAgentHelper {
	
	/**
	 * Backup data is stored under this key, so changing it cuts restores off from earlier backups.
	 */
	static final String PREFS_BACKUP_KEY = "prefs";
	 @Override
	 public void onCreate(){
		 SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,getPackageName()+"_preferences","SETTINGS");
		 addHelper(PREFS_BACKUP_KEY,helper);
	 }

}
