/*
 * Reads values from the app's own manifest meta-data: each getter names one key, and getMetaData
 * returns that key's value as text, or null.
 */
package com.qihoo.gamecenter.sdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game app's own values, from the <meta-data> of its manifest.
 */
public class AppInfoUtils {

	public static String getAppKey(Context context) {
		return getMetaData(context, "app_key");
	}

	public static String getChannel(Context context) {
		return getMetaData(context, "app_channel");
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// A missing Bundle or key gives null; a non-string value, such as an integer, is
			// turned into text by String.valueOf.
			if (metaData == null || metaData.get(name) == null) {
				return null;
			}
			return String.valueOf(metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
