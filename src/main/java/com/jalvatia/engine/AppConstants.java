/*
 * Shared static settings for the engine package: storage paths, broadcast action strings, asset
 * and package names, and the version that ServiceMessageHandler checks against each client's
 * client_version.
 */
package com.jalvatia.engine;

public class AppConstants {
	
	
	public static String downloadDir = "Android/data/.com.jalvatia/Download";
	
	public static String finishAction = "action.download.finish.pending";
	public static String progressDismissAction = "action.download.progress.dismiss";
	public static String stopAction = "action.service.ready.to.stop";
	public static String restartAction = "action.service.restart.complete";
	
	public static String sdkVersionName = "SDK-4.1.1";
	public static String apkFileName = "AnzhuoMarket.apk";
	public static String dataDirName = "data";
	/**
	 * A message with what below 1000 goes to the service's onMessage when its client_version is
	 * lower than this value. A missing version reads as -1, which is not below -13, so it takes
	 * the normal switch.
	 */
	public static int serviceVersion = -13;
	public static String locationHeader = "Location";
	/** The ad server's report address: this machine's, unless set. */
	public static String reportUrl = "http://localhost:8080/report";
	public static String hashKey = "YOUR_HASH_KEY";
	
	public static String uploadAppListConfig = "config.upload_applist";
	
	
	
	public static String marketPackage = "com.anzhuoshangdian.market";

	public static String applicationTag = "application";

}
