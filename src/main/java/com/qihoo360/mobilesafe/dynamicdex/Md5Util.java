package com.qihoo360.mobilesafe.dynamicdex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** The MD5 of the bytes in upper-case hex, as the .md5 files are compared. */
	public static String md5(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				hex[2 * i] = HEX[(digest[i] >> 4) & 0xf];
				hex[2 * i + 1] = HEX[digest[i] & 0xf];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
