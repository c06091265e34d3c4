/*
 * Reads an InputStream to its end as bytes or as UTF-8 text, and closes a Closeable while
 * discarding any IOException; readBytes leaves the stream open for the caller to close.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	/** Reads the whole stream. */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read returns -1 only at the end of the stream, and a short read writes only its count
		// bytes.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/** Reads the whole stream as UTF-8 text. */
	public static String readString(InputStream in) throws IOException {
		return new String(readBytes(in), "UTF-8");
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
