package com.Dorvofen.Allaithpro;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * Gives the parts that are made without a Context what they need of the application, once at
 * process start.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityChecker.init(this);
		// getExternalFilesDir returns null when shared storage is not available, so the cache then
		// lives in internal files.
		File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		AudioCacheMap.setCacheDirectory((musicDir != null ? musicDir : getFilesDir()).getAbsolutePath());
	}
}
