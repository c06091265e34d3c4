/*
 * Holds the download notification's texts as public static strings that other code can assign.
 */
package com.jalvatia.res;

public class NotificationText {

	public static String downloadingText = "Downloading…";
	public static String tickerPrefix = "Downloading";
	public static String downloadFinishedText = "Download finished, tap to install";
}
