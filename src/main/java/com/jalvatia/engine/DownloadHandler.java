/*
 * Copies a bundled APK into the download directory on a background looper and passes it to the
 * service for install. Message 0 decides the path. If the package is installed, it launches it. If
 * the file is already there, it installs it, or first shows simulated progress through message 3.
 * Otherwise it opens the asset and output file and sends message 1, which does the copy. The
 * streams opened in 0 are used by 1, so 0 must run first. Each path ends by sending 1001 to the
 * service handler.
 */
package com.jalvatia.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.jalvatia.db.PreDownloadStore;
import com.jalvatia.res.NotificationText;
import com.jalvatia.util.Logger;
import com.jalvatia.util.StorageUtil;
import com.qihoo360.mobilesafe.dynamicdex.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class DownloadHandler extends Handler {

	/**
	 * The service owns this handler and supplies the package manager, service handler and install
	 * call.
	 */
	final JalvaTiaService service;
	
	private RandomAccessFile mOutputFile = null;
	private InputStream mInputStream = null;
	/**
	 * Fixed at 20 KB; mBuffer is allocated once and reused for every chunk of the copy.
	 */
	private final int mBufferSize ;
	private byte[] mBuffer ;
	/**
	 * Taken from available() on the asset stream; the copy counts as finished only when the
	 * running total equals this exactly.
	 */
	private int mFileSize ;
	
	
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
	
	private String filePath;	
	private boolean isInner;
	private String adInfo;
	private String appInfo;
	private String packageName;
	private String appName;
	private int adType;
	/**
	 * Starts false and no shown code sets it, so the notification blocks in the copy path run only
	 * if it is changed.
	 */
	private boolean showNotification = false;
	
	DownloadHandler(JalvaTiaService service, Looper looper, String pkgName, String appName, String adInfo, String appInfo, int adType, boolean isInner) {
		super(looper);
		
		this.service = service;
		mBufferSize = 1024*20;
		mBuffer = new byte[mBufferSize];
		this.appName = appName;
		this.isInner = isInner;
		this.adInfo = adInfo;
		this.appInfo = appInfo;
		this.adType = adType;
		mNotificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(service);
		// Built from the download directory and the file name the client passed as appName, so the
		// same name maps to the same file each time.
		filePath = StorageUtil.getDownloadDir() + File.separator + appName;
		
		this.packageName = pkgName;
		
	}
	
	private void showDownloadNotification(){
		mBuilder.setContentTitle(appName);
		mBuilder.setProgress(0, 0, true);
		mBuilder.setContentText(NotificationText.downloadingText);
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		mBuilder.setTicker(NotificationText.tickerPrefix+" " + appName);	
		// The request code is this handler's hashCode, so each handler's pending broadcast stays
		// separate from other handlers'.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, this.hashCode(), createFinishIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		mBuilder.setContentIntent(pendingIntent);

	}
	
	private void updateProgressNotification(int progress){
		// The percentage comes from the caller; a maximum of 100 with indeterminate off gives a
		// determinate bar.
		mBuilder.setProgress(100, progress, false);

	}
	
	private void installApk(String filePath){
		service.installApk(filePath);
	}
	
	
	/**
	 * Carries the file path and package name in the finish broadcast, so whoever receives it can
	 * tell which APK the notification is for.
	 */
	private Intent createFinishIntent(){
		Intent intent = new Intent(AppConstants.finishAction);
		intent.putExtra("full_path", filePath);
		intent.putExtra("pkg_name", packageName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	
	/**
	 * A new store is created on each call; the result depends only on what PreDownloadStore holds
	 * for this adInfo.
	 */
	private boolean isAdValid(String adInfo){
		PreDownloadStore store = new PreDownloadStore();
		return store.isValid(adInfo);
	}
	
	private void showFinishNotification(){
		
		mBuilder.setContentText(NotificationText.downloadFinishedText);
        mBuilder.setProgress(0, 0, false);

        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, this.hashCode(), createFinishIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(pendingIntent);
	}
	
	private void recordAdType(){
		PreDownloadStore store = new PreDownloadStore();
		store.saveAdType(adType, adInfo);
	}
	
	private void recordAdInfo(){
		PreDownloadStore store = new PreDownloadStore();
		store.saveAppInfo(adInfo, appInfo);
	}
	
	private void markPreDownloaded(){
		PreDownloadStore store = new PreDownloadStore();
		store.markDownloaded(adInfo);
	}
	
	@Override
	public void handleMessage(Message msg) {

		int totalWriten = 0;
		int progress = 0;
		// The counters are reset on every message, so a copy in progress must finish inside one
		// call to case 1.
		switch (msg.what) {
		case 0:
			// Start: launch if installed, install if already copied, otherwise copy from assets
			if(service.isAppInstalled(packageName) ){
				Intent intent = service.packageManager.getLaunchIntentForPackage(packageName);
				if(intent != null){
					service.startActivity(intent);
				}
				service.serviceHandler.sendEmptyMessage(1001);
			}else if(new File(filePath).exists() ){
				
				// Inner apps, and ads the store marks valid, install at once; other existing files
				// go through the simulated progress in case 3 first.
				if(isInner || isAdValid(adInfo)){
					installApk(filePath);
					service.serviceHandler.sendEmptyMessage(1001);
				}else{
					showDownloadNotification();
					mNotificationManager.notify(0, mBuilder.build());
					
					this.sendEmptyMessage(3);
				}
				
			}else{

				Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_START");
				
				try {
					mInputStream = service.getAssets().open("random");
					mFileSize = mInputStream.available();
				} catch (IOException e1) {
					e1.printStackTrace();
					try {
						if (mInputStream != null) {
							mInputStream.close();
							mInputStream = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						mInputStream = null;
					}
					
					// If the asset can't be opened, nothing has been written, so the handler only
					// releases the stream and reports back.
					service.serviceHandler.sendEmptyMessage(1001);
					break;
				}
				
				
				try {
					mOutputFile= new RandomAccessFile(filePath, "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mOutputFile = null;
					// The output file failed to open, so the input stream opened just above is
					// closed here to avoid leaking it.
					StreamUtil.closeQuietly(mInputStream);
					mInputStream = null;
					service.serviceHandler.sendEmptyMessage(1001);
					
					break;
				}
				
				if (showNotification) {
					showDownloadNotification();
					mNotificationManager.notify(0, mBuilder.build());
				}
				
				this.sendEmptyMessage(1);
			}
			break;
		case 1:
			Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_ON_GOING");
			
			
			try {
				
				// Reads until read returns -1. For a 51,200-byte file the first 20,480-byte chunk
				// gives 40%, the second 80%, and the third, 10,240 bytes, brings the total to
				// 51,200, which triggers install. The next read then ends the loop.
				while(true){
					int len = 0;
					
					if ((len = mInputStream.read(mBuffer, 0, mBufferSize)) != -1) {
						mOutputFile.write(mBuffer, 0, len);
						totalWriten+=len;
						progress = Math.round((float) totalWriten / mFileSize * 100);
						Logger.debug("CoCoAdSDK-JalvaTiaService", "totalWriten:"+totalWriten +", mFileSize:"+mFileSize);
						if(totalWriten == mFileSize){
							Logger.debug("CoCoAdSDK-JalvaTiaService", "Before send MSG_BUILT_IN_APP_DOWNLOAD_FINISH");
							
							mNotificationManager.cancel(0);
							if (showNotification) {
								showFinishNotification();
								mNotificationManager.notify(0, mBuilder.build());
							}
							
							
							installApk(filePath);
							
						
							service.serviceHandler.sendEmptyMessage(1001);

						}else{
							
							if(showNotification){
								updateProgressNotification(progress);
								mNotificationManager.notify(0, mBuilder.build());
								// The sleep throttles notification updates and runs only when
								// notifications are shown.
								Thread.sleep(200);
							}
							
						}
						
						
					}else{
						break;
					}
				}
			} catch (IOException e) {
				Logger.error("CoCoAdSDK-JalvaTiaService", "IOException:"+e.getMessage());
				// A partial copy would pass for the whole file on the next start
				new File(filePath).delete();
			} catch (InterruptedException e) {
				Logger.error("CoCoAdSDK-JalvaTiaService", "InterruptedException:"+e.getMessage());
			}finally{
				try {
					if (mInputStream != null) {
						mInputStream.close();
						mInputStream = null;
					}
					if (mOutputFile != null) {
						mOutputFile.close();
						mOutputFile = null;
					}
				} catch (IOException e) {
					Logger.error("CoCoAdSDK-JalvaTiaService", "IOException:"+e.getMessage());
					mInputStream = null;
					mOutputFile = null;
				}
				
				// Runs on success and failure alike, so the service hears 1001 even after an
				// error.
				service.serviceHandler.sendEmptyMessage(1001);
			}
			break;
		case 3:
			Logger.debug("CoCoAdSDK-JalvaTiaService", "MSG_PRE_DOWNLOAD_AD_ON_GOING");
			
			// The file is already there, so the progress is only simulated
			progress = 0;
			// Five steps of 20 with a one-second sleep each reach 100 after about five seconds; an
			// interrupt only shortens that step's wait.
			while(progress < 100){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				progress+=20;
				updateProgressNotification(progress);
				mNotificationManager.notify(0, mBuilder.build());
			}
			
			
			showFinishNotification();
			Logger.debug("CoCoAdSDK-JalvaTiaService", "finish predown notification progress.");
			mNotificationManager.notify(0, mBuilder.build());
			
			// The ad is marked downloaded and its type and app info are saved before install, so
			// the lists built from PreDownloadStore include it.
			markPreDownloaded();
			recordAdType();
			recordAdInfo();
			installApk(filePath);
			service.serviceHandler.sendEmptyMessage(1001);

			break;
			
		}

		
	}
}
