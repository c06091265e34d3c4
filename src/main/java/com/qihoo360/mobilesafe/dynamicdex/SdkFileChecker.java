/*
 * Decides whether the SDK file in a folder can be used by checking it against a stored MD5 text
 * file. That file sits next to the SDK file with ".md5" appended to its name. ensureFile keeps a
 * file that matches. It deletes a file that does not match, then reinstalls through
 * SdkCleaner.updateSdk.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;

public class SdkFileChecker {
	public static final String readFileToString(final Context context, final String path) {
		FileInputStream fis = null;
		String result = null;
		try {
		    File file = new File(path);
		    fis = new FileInputStream(file);
		    // Any failure leaves the result null.
		    result = StreamUtil.readString(fis);
		} catch (final Throwable e) {}finally{
		    StreamUtil.closeQuietly(fis);
		}
		return result;
	}

	public static final boolean verifyMd5(final Context context, final String tag, final String folder, final String fileName) {
        boolean result = false;
        FileInputStream fis = null;
		final String md5Text = readFileToString(context, folder + File.separator + fileName + ".md5");
		if (!TextUtils.isEmpty(md5Text)) {
		    // The expected hash is trimmed and upper-cased, and equals is case-sensitive, so a
		    // match needs Md5Util.md5 to return the same case.
		    final String expectedMd5 = md5Text.trim().toUpperCase();
			if (!TextUtils.isEmpty(expectedMd5)) {
				try {
					fis = new FileInputStream( folder + "/" + fileName);
					final byte[] arrayOfByte = StreamUtil.readBytes(fis);
					// An empty SDK file never passes verification.
					if ((arrayOfByte == null) || (arrayOfByte.length <= 0)) {
					    return result;
					}
					final String real = Md5Util.md5(arrayOfByte);
					if (TextUtils.isEmpty(real)) {
					    return result;
					}
					result = expectedMd5.equals(real);
				} catch (final Throwable e) {}
				finally{
				    StreamUtil.closeQuietly(fis);
				}
			}
		}
		return result;
	}

	public static final boolean ensureFile(final Context context, final String tag,
			final String folder,
			final String fileName, final boolean isMd5Checked,
			final byte[] paramArrayOfByte) {
	    boolean result = false;
	    File file = new File(folder + "/" + fileName);
		if (AssetFileCopier.ensureFilesDir(context)) {
	        if (file.exists()) {
	            // With isMd5Checked false, an existing file is always deleted and reinstalled. For
	            // example, an existing file with the check off is deleted, updateSdk runs, and the
	            // method returns true.
	            if ((!isMd5Checked) || (!verifyMd5(context, tag, folder, fileName)))
	            {
	                if (!file.delete()) return result;
	                if (file.exists()) return result;
	            } else {
	                return true;
	            }
	        }
			// updateSdk reports no outcome, so true is returned here whether or not the install
			// succeeded. DexLoader checks that the file exists before loading it.
			new SdkCleaner(context).updateSdk();
	        result = true;
	    }
		return result;
	}
}
