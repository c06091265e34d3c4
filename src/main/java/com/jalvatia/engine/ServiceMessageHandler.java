/*
 * Dispatches client requests and internal notices on the service's main handler. Older clients'
 * low-numbered messages go to the service's onMessage. The rest select a download, report, click
 * report, list query or built-in install, and most register the sender through addClient. The list
 * queries run on their own threads. The built-in install runs on a HandlerThread that reports back
 * with 1001.
 */
package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jalvatia.util.Logger;

class ServiceMessageHandler extends Handler {

	/**
	 * Each message overwrites these fields, so they hold only the values from the latest download
	 * or report request.
	 */
	String url = null;
	String subType = null;
	final JalvaTiaService service;
	
	ServiceMessageHandler(JalvaTiaService service){
		// The no-argument constructor binds to the looper of the creating thread, so it must be
		// built on a thread that has one.
		super();
		this.service = service;
	}
	@Override
	public void handleMessage(Message msg) {

		Logger.debug("CoCoAdSDK-JalvaTiaService", "what:" + msg.what + ", service package name:"+service.getPackageName());
		
		int clientVersion = msg.getData().getInt("client_version", -1);
		Logger.debug("CoCoAdSDK-JalvaTiaService", "client_version:" + clientVersion + ", service_version:" + AppConstants.serviceVersion);
		// Codes 1000 and up, such as 1001, never take this branch, so internal notices always
		// reach the switch whatever version the message carries.
		if (msg.what < 1000 && clientVersion < AppConstants.serviceVersion) {
			//兼容
			service.onMessage(msg);
			
		} else {
			switch (msg.what) {
			case 1:
				Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_DOWNLOAD");
				service.addClient(msg, 1);
				Bundle data = msg.getData();
				url = data.getString("url");
				String adInfo = data.getString("adInfo");
				Logger.debug("CoCoAdSDK-JalvaTiaService", "url:"+url +", adInfo:" + adInfo);
				service.downloader.requestDownload(url, adInfo, false);
				service.downloader.sendReport(url, adInfo, 2307);
				break;
				
			case 2:
				Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_SUBMIT_REPORT");
				// A report from a sender with no reply Messenger is still submitted but not
				// registered as a client.
				if (msg.replyTo != null) {
					service.addClient(msg, 2);
				}
				Bundle bundle = msg.getData();
				url = bundle.getString("url");
				subType = bundle.getString("sub_type");
				service.submitReporter.submit(url, subType);
				break;
				
			case 3:
				Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_DOWNLOADED_APPS");
				service.addClient(msg, 3);
				
				DownloadedAppsThread downloadApps = new DownloadedAppsThread(service, msg.replyTo);
				downloadApps.start();
				
				break;
				
			case 4:
				
				service.addClient(msg, 4);
			
				// Only one built-in install runs at a time; while builtInAppThread is set, later
				// requests are registered but ignored.
				if(service.builtInAppThread != null){
					Logger.debug("CoCoAdSDK-JalvaTiaService", "Built-in app is installing.");
					break;
				}else{
				
					Bundle builtinData = msg.getData();
					String pkgName = builtinData.getString("build_in_app_name");
					String filename = builtinData.getString("filename");
					// Without a filename, the default APK name is used, and that sets the target
					// path in DownloadHandler.
					if(filename == null){
						filename = AppConstants.apkFileName;
					}
					String builtInAdInfo = builtinData.getString("adinfo");
					int adType = builtinData.getInt("adType");
					String appinfo = builtinData.getString("appInfo");
					// Without an isInner flag the app is treated as inner, so an existing file
					// installs without the ad validity check.
					boolean isInner = builtinData.getBoolean("isInner", true);
					service.builtInAppThread = new HandlerThread("BuiltInApp");
					service.builtInAppThread.start();
				
					
					service.builtInAppHandler =  new DownloadHandler(service, service.builtInAppThread.getLooper(), pkgName, filename, builtInAdInfo, appinfo, adType, isInner);
					service.builtInAppHandler.sendEmptyMessage(0);

					
					
				}
				break;
			
			case 5:
				// This registers with the same code as a download request, not with 5.
				service.addClient(msg, 1);
				Bundle clickData = msg.getData();
				String pid = clickData.getString("pid");
				String appv = clickData.getString("appv");
				
				Logger.debug("CoCoAdSDK-JalvaTiaService","pid:"+pid +", appv:" + appv);
				service.downloader.reportClick(pid, appv);
				
				break;
			
			case 6:
				Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_REQUEST_PREDOWNLOAD_READY_ADS");
				// This registers with code 5 while the message code is 6.
				service.addClient(msg, 5);
				
				PreDownloadListThread preDownloadList = new PreDownloadListThread(service, msg.replyTo);
				preDownloadList.start();
				
				break;
			// Sent by DownloadHandler when each of its paths finishes.
			case 1001:
				service.checkServiceLive();
				break;
			// Unknown codes still reach onMessage after being logged, so the service can handle
			// codes this switch doesn't.
			default:
				Logger.debug("CoCoAdSDK-JalvaTiaService", "Invalid msg received");
				service.onMessage(msg);
				break;
			}
			
		}
		
	
	}
}
