/*
 * Backs up the glancedb database with a file helper by making getFilesDir return the database
 * folder, so the bare name "glancedb" resolves there.
 */
package com.galverix.glance;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {

	@Override
	public File getFilesDir() {
		File path = getDatabasePath("glancedb");
		return path.getParentFile();
	}

	@Override
    public void onCreate() {
        FileBackupHelper dbs = new FileBackupHelper(this, "glancedb");
        addHelper("dbs", dbs);
    }

}
