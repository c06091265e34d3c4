package com.qihoo.gamecenter.sdk.login.plugin.launch;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * This SDK's own values, and the phone's.
 */
public class SdkInfo {

	private static final String SDK_VERSION = "1.0.0";

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/** The phone's IMEI; null when the phone has none or it may not be read. */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
