package com.jalvatia.util;

import android.os.Environment;

import com.jalvatia.engine.AppConstants;

import java.io.File;

public class StorageUtil {

	/**
	 * The download folder on the external storage, made when missing.
	 */
	public static String getDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), AppConstants.downloadDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
