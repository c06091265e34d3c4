/*
 * Copies an asset or any input stream into a file, and makes sure the app's files directory exists
 * as a directory. SdkCleaner uses copyAsset to place packaged files into that directory.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetFileCopier {

	public static void copyAsset(Context context, String assetName,
			File file) throws IOException {
		// A missing asset makes open throw an IOException, which reaches the caller; copyStream
		// closes the opened stream.
		copyStream(context.getAssets().open(assetName), file);
	}

	/**
	 * Truncates the file, copies in 1 KB chunks, and always closes both streams. Close errors are
	 * ignored, but read and write errors propagate.
	 */
	public static void copyStream(InputStream in, File file)
			throws IOException {
	    FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			byte[] arrayOfByte = new byte[1024];
			while (true) {
				int count = in.read(arrayOfByte);
				// read returns -1 at end of stream, so an empty input leaves an empty file.
				if (count == -1) {
					fos.flush();
					return;
				}
				fos.write(arrayOfByte, 0, count);
			}
		} finally {
			try {
				if (fos != null) {
				    fos.close();
				}
			} catch (Exception e) {
			}
			try {
				if (in != null) {
				    in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean ensureFilesDir(final Context context) {
	    File localFile = context.getFilesDir();
	    // mkdirs is only tried when the path is missing. The second check returns false when the
	    // path exists but is not a directory.
	    if ((localFile.exists()) || (localFile.mkdirs())) {
	        if ((localFile.exists()) && (localFile.isDirectory())) {
	            return true;
	        }
	    }
	    return false;
	}

}
