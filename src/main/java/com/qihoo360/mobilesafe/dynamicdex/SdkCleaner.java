/*
 * Installs and updates an SDK file named libclearsdk in the app's files directory. updateSdk
 * removes the old SDK and version files, unpacks the gzip asset through a temporary file, and
 * copies the asset's version file only if the install succeeds. applyPendingUpdate instead unpacks
 * a downloaded libclearsdk_new.gzip and renames its version file into place. The context is kept
 * in a static field set by the constructor, so all instances use the most recently passed context.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class SdkCleaner {

	/**
	 * Static, so constructing a new instance replaces the context for every instance.
	 */
	private static Context appContext = null;

	public SdkCleaner(Context context) {
		appContext = context;
	}

	private void renameFile(String from, String to) {
		File fromFile = new File(appContext.getFilesDir(), from);
		File toFile = new File(appContext.getFilesDir(), to);
		if (fromFile.exists()) {
			fromFile.renameTo(toFile);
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
		File sdkFile = new File(appContext.getFilesDir(), "libclearsdk");
		File tmpFile = new File(appContext.getFilesDir(), "libclearsdk.tmp");
		if (tmpFile.exists()) {
			tmpFile.delete();
		}
		try {
			AssetFileCopier.copyAsset(appContext, "libclearsdk.gzip", tmpFile);
			// The asset is copied to a temporary file first and unpacked from there; the temporary
			// file is removed only after both steps succeed.
			GzipUtil.decompress(tmpFile, sdkFile);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			return true;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			// No partial SDK is left to be loaded.
			sdkFile.delete();
			return false;
		}
	}

	private void applyUpdate() {
		File sdkFile = new File(appContext.getFilesDir(), "libclearsdk");
		File updateFile = new File(appContext.getFilesDir(), "libclearsdk_new.gzip");
		try {
			if (updateFile.exists()) {
				GzipUtil.decompress(updateFile, sdkFile);
				updateFile.delete();
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			// No partial SDK is left, and the new version is not promoted.
			sdkFile.delete();
			// With the pending version file deleted, the later renameFile call in
			// applyPendingUpdate finds no source, so no version file is left.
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

	/**
	 * Deletes depth-first: each child is removed before its parent is considered. For example, for
	 * a directory a holding a file b, the recursion deletes b, the second listing of a is empty,
	 * and a is then deleted. If a listing throws, the method calls gc, sleeps 100 ms and leaves
	 * the directory in place.
	 */
	public void deleteRecursively(String path) {
		if (!TextUtils.isEmpty(path)) {
			File localFile = new File(path);
			if (localFile.exists()) {
				File[] children = null;
				if (localFile.isDirectory()) {
					try {
						children = localFile.listFiles();
					} catch (Throwable e) {
						// children stays null here, so the method returns at the next check
						// without deleting anything.
						System.gc();
						SystemClock.sleep(100L);
					}
					if (children == null) {
					    return;
					}
					for (File child : children) {
					    deleteRecursively(child.getAbsolutePath());
					}
				}
				// The directory is listed again because a child may have survived deletion; a
				// directory that is not empty is kept.
				if (localFile.isDirectory()) {
					try {
						children = localFile.listFiles();
					} catch (Throwable e) {
						children = null;
						System.gc();
						SystemClock.sleep(100L);
					}
					if ((children != null) && (children.length == 0)) {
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
