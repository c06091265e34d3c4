/*
 * Resolves four launch values (app key, SDK version, channel, IMEI) by trying the launching
 * Intent's string extra first, then app or SDK info, then the literal "default". A null intent
 * just skips the extra, so each static getter returns a non-empty string.
 */
package com.qihoo.gamecenter.sdk.login.plugin.launch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.utils.AppInfoUtils;

public class LaunchParams {

	/**
	 * An extra that is absent or empty falls through to AppInfoUtils. If that is also empty, the
	 * result is "default".
	 */
	public static String getAppKey(Context context, Intent intent) {
		String val = null;
		if (intent != null) {
			val = intent.getStringExtra("app_key");
		}
		if (TextUtils.isEmpty(val)) {
			val = AppInfoUtils.getAppKey(context);
		}
		if (TextUtils.isEmpty(val)) {
			val = "default";
		}
		return val;
	}

	/**
	 * The SDK fallback needs no Context, so only the intent is taken.
	 */
	public static String getInsdkVersion(Intent intent) {
		String str = null;
		if (intent != null) {
			str = intent.getStringExtra("insdk_version");
		}
		if (TextUtils.isEmpty(str)) {
			str = SdkInfo.getSdkVersion();
		}
		if (TextUtils.isEmpty(str)) {
			str = "default";
		}
		return str;
	}

	public static String getAppChannel(Context context, Intent intent) {
		String val = null;
		if (intent != null) {
			val = intent.getStringExtra("app_channel");
		}
		if (TextUtils.isEmpty(val)) {
			val = AppInfoUtils.getChannel(context);
		}
		if (TextUtils.isEmpty(val)) {
			val = "default";
		}
		return val;
	}

	public static String getAppImei(Context context, Intent intent) {
		String val = null;
		if (intent != null) {
			val = intent.getStringExtra("app_imei");
		}
		// Unlike the other getters, a null context skips the device lookup and goes straight to
		// "default".
		if (TextUtils.isEmpty(val) && context != null) {
			val = SdkInfo.getImei(context);
		}
		if (TextUtils.isEmpty(val)) {
			val = "default";
		}
		return val;
	}

}
