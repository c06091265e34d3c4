package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class SdkCleaner {

	/**
	 * Static, so each new instance replaces the context that every instance uses.
	 */
	private static Context appContext = null;

	public SdkCleaner(Context paramContext) {
		appContext = paramContext;
	}

	private void renameFile(String from, String to) {
		File localFile1 = new File(appContext.getFilesDir(), from);
		File localFile2 = new File(appContext.getFilesDir(), to);
		if (localFile1.exists()) {
			localFile1.renameTo(localFile2);
		}
	}

	private void copyAssetFile(String fileName) {
		File localFile = new File(appContext.getFilesDir(), fileName);
		try {
			AssetFileCopier.copyAsset(appContext, fileName, localFile);
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
	}

	private void cleanOldFiles() {
		deleteRecursively(appContext.getFilesDir()
				+ File.separator + "libclearsdk");

		deleteFile(appContext.getFilesDir()
				+ File.separator + "libclearsdk.gzip.ver");
		
		deleteFile(appContext.getFilesDir()
		+ File.separator + "libcleardex.dex");
	}

	private void deleteFile(String fileName) {
		File localFile = new File(fileName);
		if (localFile.exists()) {
			localFile.delete();
		}
	}

	private boolean installSdk() {
		File localFile1 = new File(appContext.getFilesDir(), "libclearsdk");
		// Unpacks via a temp file so the gzip asset is never left in place of libclearsdk. The
		// temp file is removed on success but left behind after an IOException.
		File localFile2 = new File(appContext.getFilesDir(), "libclearsdk.tmp");
		if (localFile2.exists()) {
			localFile2.delete();
		}
		try {
			AssetFileCopier.copyAsset(appContext, "libclearsdk.gzip", localFile2);
			GzipUtil.decompress(localFile2, localFile1);
			if (localFile2.exists()) {
				localFile2.delete();
			}
			return true;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			// No partial SDK is left to be loaded.
			localFile1.delete();
			return false;
		}
	}

	private void applyUpdate() {
		File localFile1 = new File(appContext.getFilesDir(), "libclearsdk");
		File localFile2 = new File(appContext.getFilesDir(), "libclearsdk_new.gzip");
		try {
			if (localFile2.exists()) {
				GzipUtil.decompress(localFile2, localFile1);
				localFile2.delete();
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			// No partial SDK is left, and the new version is not promoted.
			localFile1.delete();
			new File(appContext.getFilesDir(), "libclearsdk_new.gzip.ver").delete();
		}
	}

	/**
	 * Order matters: old files are removed before the fresh install, and the version file is
	 * copied last, only after a good install.
	 */
	public void updateSdk() {
		cleanOldFiles();
		if (installSdk()) {
			copyAssetFile("libclearsdk.gzip.ver");
		}
	}

	public void deleteRecursively(String paramString) {
		if (!TextUtils.isEmpty(paramString)) {
			File localFile = new File(paramString);
			if (localFile.exists()) {
				File[] arrayOfFile = null;
				if (localFile.isDirectory()) {
					try {
						arrayOfFile = localFile.listFiles();
					} catch (Throwable localThrowable2) {
						// On a listing failure it collects garbage and pauses 100 ms; the
						// following null check then returns without deleting.
						System.gc();
						SystemClock.sleep(100L);
					}
					if (arrayOfFile == null) {
					    return;
					}
					int i = arrayOfFile.length;
					for (int j = 0; j < i; j++) {
					    deleteRecursively(arrayOfFile[j].getAbsolutePath());
					}
				}
				if (localFile.isDirectory()) {
					try {
						arrayOfFile = localFile.listFiles();
					} catch (Throwable localThrowable1) {
						arrayOfFile = null;
						System.gc();
						SystemClock.sleep(100L);
					}
					// The directory is removed only after re-listing shows it is empty; a failed
					// child deletion leaves it in place.
					if ((arrayOfFile != null) && (arrayOfFile.length == 0)) {
					    localFile.delete();
					}
				} else {
				    localFile.delete();
				}
			}
		}
	}

	/**
	 * Unpacks the downloaded libclearsdk_new.gzip over libclearsdk, then promotes its .ver file.
	 * If the update file is absent or fails to unpack, the old files are still deleted.
	 */
	public void applyPendingUpdate() {
		cleanOldFiles();
		applyUpdate();
		renameFile("libclearsdk_new.gzip.ver", "libclearsdk.gzip.ver");
	}
}
