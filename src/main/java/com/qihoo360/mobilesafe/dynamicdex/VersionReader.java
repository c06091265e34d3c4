/*
 * Reads a version number stored on the first line of a ".ver" file, from either the app's private
 * files or the packaged assets. Both readers share parseVersion. A missing file or an unparsable
 * line yields 0.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class VersionReader {

	public static long readVersion(Context context, String fileName) {
		FileInputStream is = null;
		try {
			is = context.openFileInput(fileName + ".ver");
		} catch (Exception e) {
		}
		long result = 0L;
		if (is != null) {
			result = parseVersion(is);
		}
		return result;
	}

	private static long parseVersion(InputStream in) {
        DataInputStream localDataInputStream = null;
        long result = 0;
		try {
			localDataInputStream = new DataInputStream(in);
			// A first line of "12" yields 12. On an empty stream readLine returns null, parseLong
			// throws, and the result stays 0.
			String str = localDataInputStream.readLine();
			result = Long.parseLong(str);
		} catch (Exception localException) {
		} finally {
			// Closing the DataInputStream already closes the wrapped stream, so the second close
			// has nothing left to close.
			try {
				if (localDataInputStream != null) {
				    localDataInputStream.close();
				}
				if (in != null) {
				    in.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static long readAssetVersion(Context context, String fileName) {
		InputStream localInputStream = null;
		try {
		    localInputStream = context.getAssets().open(fileName + ".ver");
		} catch (Exception e) {
		}
		long result = 0L;
		if (localInputStream != null) {
		    result = parseVersion(localInputStream);
		}
		return result;
	}

}
