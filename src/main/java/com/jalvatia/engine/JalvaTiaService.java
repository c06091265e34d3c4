package com.jalvatia.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.jalvatia.db.Database;
import com.jalvatia.util.Logger;

import java.io.File;
import java.util.PriorityQueue;

/**
 * The bound service that other apps talk to through a Messenger; ServiceMessageHandler reads
 * their messages.
 */
public class JalvaTiaService extends Service {

	PackageManager packageManager;
	ServiceMessageHandler serviceHandler;
	HandlerThread builtInAppThread;
	DownloadHandler builtInAppHandler;
	Downloader downloader;
	SubmitReporter submitReporter;

	/** The clients' messages, the one of highest priority first. */
	private final PriorityQueue<Message> clients = new PriorityQueue<Message>(11, new MessagePriorityComparator());

	/** A tap on the download notification installs the downloaded file. */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			installApk(intent.getStringExtra("full_path"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		packageManager = getPackageManager();
		serviceHandler = new ServiceMessageHandler(this);
		Database.init(this);
		downloader = new Downloader(this);
		submitReporter = new SubmitReporter();
		registerReceiver(finishReceiver, new IntentFilter(AppConstants.finishAction));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Messenger(serviceHandler).getBinder();
	}

	boolean isAppInstalled(String pkgName) {
		return isPackageInstalled(packageManager, pkgName);
	}

	static boolean isPackageInstalled(PackageManager packageManager, String pkgName) {
		if (pkgName == null) {
			return false;
		}
		try {
			packageManager.getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Hands the file to the package installer. */
	void installApk(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/** Keeps the client's message, with arg1 set to its priority. */
	void addClient(Message msg, int priority) {
		Message client = Message.obtain(msg);
		client.arg1 = priority;
		clients.add(client);
	}

	/**
	 * A run has ended (message 1001): the next built-in install may start, the client of highest
	 * priority is done, and the service stops when no client is left.
	 */
	void checkServiceLive() {
		if (builtInAppThread != null) {
			builtInAppThread.quit();
			builtInAppThread = null;
			builtInAppHandler = null;
		}
		Message client = clients.poll();
		if (client != null) {
			client.recycle();
		}
		if (clients.isEmpty()) {
			stopSelf();
		}
	}

	/** What the service does not handle: an unknown message, or one of an old client. */
	void onMessage(Message msg) {
		Logger.debug("CoCoAdSDK-JalvaTiaService", "Unhandled msg what:" + msg.what + ", client_version:"
				+ msg.getData().getInt("client_version", -1));
	}
}
