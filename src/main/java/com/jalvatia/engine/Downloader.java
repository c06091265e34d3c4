/*
 * Fetches an app over HttpURLConnection on its own thread, saves it in the download folder, stores
 * a DownloadRecord and asks the service to install it, then posts message 1001 to the service's
 * handler to end the run. Redirects are followed by hand, one hop only. Reports go out as GETs on
 * separate threads whose result is only logged, with query values URL-encoded by encode.
 */
package com.jalvatia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalvatia.db.DownloadRecordStore;
import com.jalvatia.util.Logger;
import com.jalvatia.util.StorageUtil;
import com.qihoo360.mobilesafe.dynamicdex.AssetFileCopier;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the apps that clients ask for (message 1) and sends the ad server its reports.
 */
class Downloader {

	private static final String TAG = "CoCoAdSDK-JalvaTiaService";
	/** A record is written only for a finished download. */
	private static final long STATUS_FINISHED = 1;

	private final JalvaTiaService service;

	Downloader(JalvaTiaService service) {
		this.service = service;
	}

	/**
	 * On a worker thread: fetches url into the download folder, records it and hands it to the
	 * installer, then ends the run with message 1001.
	 */
	void requestDownload(final String url, final String adInfo, boolean quiet) {
		new Thread("Download") {
			@Override
			public void run() {
				try {
					File file = download(url, adInfo);
					// The install starts only when download returned, so a failed fetch records
					// and installs nothing.
					service.installApk(file.getAbsolutePath());
				} catch (IOException e) {
					Logger.error(TAG, "Download of " + url + " failed: " + e);
				}
				// Sent after success and after an IOException alike, so the service sees the run
				// end either way.
				service.serviceHandler.sendEmptyMessage(1001);
			}
		}.start();
	}

	private File download(String url, String adInfo) throws IOException {
		HttpURLConnection conn = open(new URL(url));
		int code = conn.getResponseCode();
		if (code >= 300 && code < 400) {
			String location = conn.getHeaderField(AppConstants.locationHeader);
			conn.disconnect();
			conn = open(new URL(new URL(url), location));
			code = conn.getResponseCode();
		}
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		String fileName = Uri.parse(url).getLastPathSegment();
		File file = new File(StorageUtil.getDownloadDir(), fileName);
		try {
			AssetFileCopier.copyStream(conn.getInputStream(), file);
		} finally {
			conn.disconnect();
		}

		DownloadRecord record = new DownloadRecord();
		record.request_time = System.currentTimeMillis();
		record.url = url;
		record.network_type = networkType();
		record.file_name = fileName;
		record.file_path = file.getAbsolutePath();
		record.download_status = STATUS_FINISHED;
		record.adInfo = adInfo;
		record.total_size = file.length();
		// getPackageArchiveInfo returns null for a file that is not a readable APK; pkg_name and
		// version then stay unset.
		PackageInfo info = service.packageManager.getPackageArchiveInfo(record.file_path, 0);
		if (info != null) {
			record.pkg_name = info.packageName;
			record.version = info.versionName;
		}
		new DownloadRecordStore().insert(record);
		return file;
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		// 15 s to connect and 30 s between reads; a timeout surfaces as an IOException.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private long networkType() {
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// -1 means no active network; otherwise the value is the ConnectivityManager type
		// constant.
		return info == null ? -1 : info.getType();
	}

	/** The download report: code 2307 when a client asks for a download. */
	void sendReport(String url, String adInfo, int code) {
		get(AppConstants.reportUrl + "?code=" + code + "&url=" + encode(url) + "&adInfo=" + encode(adInfo));
	}

	void reportClick(String pid, String appv) {
		get(AppConstants.reportUrl + "?pid=" + encode(pid) + "&appv=" + encode(appv));
	}

	static String encode(String value) {
		try {
			// A null becomes an empty parameter value rather than the text null.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One GET on a worker thread; a report that fails is logged and dropped. */
	static void get(final String address) {
		new Thread("Report") {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(new URL(address));
					int code = conn.getResponseCode();
					conn.disconnect();
					// Only a non-200 status is logged; the response body is never read.
					if (code != HttpURLConnection.HTTP_OK) {
						Logger.error(TAG, "Report " + address + " answered HTTP " + code);
					}
				} catch (IOException e) {
					Logger.error(TAG, "Report " + address + " failed: " + e);
				}
			}
		}.start();
	}
}
