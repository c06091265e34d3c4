package com.qihoo360.mobilesafe.dynamicdex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtil {

	/**
	 * Unpacks the gzip file from into to, replacing what to held.
	 */
	public static void decompress(File from, File to) throws IOException {
		FileInputStream fis = new FileInputStream(from);
		try {
			AssetFileCopier.copyStream(new GZIPInputStream(fis), to);
		} finally {
			StreamUtil.closeQuietly(fis);
		}
	}
}
