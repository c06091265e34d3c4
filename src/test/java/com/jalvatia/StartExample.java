/*
 * Runs the service end to end under Robolectric as one printed session rather than a set of
 * assertions. It starts StubAdServer over a folder, binds the JalvaTiaService declared in the
 * manifest, and sends messages 1 to 6 and an unknown 42 through its Messenger. After each message
 * it prints the replies, the service's new log lines and any activities it started. It ends by
 * printing the download folder, the notification count and what the dex loader, version reader and
 * launch-parameter helpers return.
 */
package com.jalvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.AppConstants;
import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.util.StorageUtil;
import com.qihoo.gamecenter.sdk.login.plugin.launch.LaunchParams;
import com.qihoo360.mobilesafe.dynamicdex.DexLoader;
import com.qihoo360.mobilesafe.dynamicdex.VersionReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.StubAdServer;

/**
 * The start: Robolectric, the host, creates the service from the manifest and binds it; this
 * example then does what a client app does, with the stand-in ad server running, and prints what
 * came back and what the service did. Not run by the plain test command:
 * mvn -q test -Dtest=StartExample
 * The stand-in serves the folder -Dserved=DIR (a game.apk of its own when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Index of the next unprinted log line, so each send prints only the lines logged since the
	 * previous send.
	 */
	private int logged = 0;

	private void send(Messenger service, Messenger replyTo, int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = replyTo;
		System.out.println("-> message " + what + " " + data);
		service.send(msg);
		// the service answers on the main looper and its worker threads
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Twenty rounds of idling and 100 ms sleeps give worker threads about 2 s to post back
			// before the output is read.
			Thread.sleep(100);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CoCoAdSDK-JalvaTiaService");
		for (; logged < logs.size(); logged++) {
			System.out.println("   log: " + logs.get(logged).msg);
		}
		Intent started;
		// Drains every activity the service started, such as install intents, so the next send
		// shows only its own.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("   started: " + started.getAction() + " " + started.getData() + " " + started.getComponent());
		}
	}

	private static Bundle bundle(String... pairs) {
		Bundle data = new Bundle();
		// Arguments are read as key, value pairs; an odd count makes pairs[i + 1] run past the end
		// and throw.
		for (int i = 0; i < pairs.length; i += 2) {
			data.putString(pairs[i], pairs[i + 1]);
		}
		return data;
	}

	@Test
	public void start() throws Exception {
		// When -Dserved does not name a folder, a temporary folder holding a small game.apk is
		// served instead.
		File served = new File(System.getProperty("served", ""));
		if (!served.isDirectory()) {
			served = Files.createTempDirectory("served").toFile();
			Files.write(new File(served, "game.apk").toPath(), "a game".getBytes("UTF-8"));
		}
		StubAdServer server = new StubAdServer(served, 0);
		// Points the service's reports at this server so they show up in its requests.
		AppConstants.reportUrl = server.url() + "/report";

		Intent bind = new Intent().setClassName(app, "com.jalvatia.engine.JalvaTiaService");
		ResolveInfo declared = app.getPackageManager().resolveService(bind, 0);
		System.out.println("manifest declares: " + declared.serviceInfo.name);
		// buildService(...).create() runs onCreate, so the database and the finish receiver are in
		// place before onBind hands out the Messenger.
		Messenger service = new Messenger(Robolectric.buildService(JalvaTiaService.class, bind).create().get().onBind(bind));

		HandlerThread client = new HandlerThread("client");
		client.start();
		// Replies arrive on the client thread, which prints the app_list entries of message 3's
		// answer and the predown_list entries of message 6's answer; a missing list prints
		// nothing.
		Messenger replyTo = new Messenger(new Handler(client.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				StringBuilder reply = new StringBuilder("<- reply " + msg.what + ":");
				List<DownloadedAppInfo> apps = msg.getData().getParcelableArrayList("app_list");
				for (DownloadedAppInfo app : apps == null ? new ArrayList<DownloadedAppInfo>() : apps) {
					reply.append(" [").append(app.getFileName()).append(" ").append(app.getAdInfo()).append("]");
				}
				List<PreDownloadData> preDownloads = msg.getData().getParcelableArrayList("predown_list");
				for (PreDownloadData data : preDownloads == null ? new ArrayList<PreDownloadData>() : preDownloads) {
					reply.append(" [").append(data.getAdInfo()).append(" ").append(data.getFilePath()).append("]");
				}
				System.out.println(reply);
			}
		});

		// One download request per served file, each with an adInfo built from the file's name.
		for (String name : served.list()) {
			send(service, replyTo, 1, bundle("url", server.url() + "/files/" + name, "adInfo", "id=" + name));
		}
		// A request whose target the folder lacks, so its failure shows in the printed log.
		send(service, replyTo, 1, bundle("url", server.url() + "/redirect/missing.apk", "adInfo", "id=missing"));
		send(service, replyTo, 2, bundle("url", server.url() + "/submit", "sub_type", "1"));
		send(service, replyTo, 3, new Bundle());
		send(service, replyTo, 4, bundle("build_in_app_name", "com.example.builtin"));
		send(service, replyTo, 5, bundle("pid", "p1", "appv", "1.0"));
		send(service, replyTo, 6, new Bundle());
		// No handler knows 42, so it ends up in onMessage's log line.
		send(service, replyTo, 42, new Bundle());
		System.out.println("download folder: " + Arrays.toString(new File(StorageUtil.getDownloadDir()).list()));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("notifications: " + shadowOf(notifications).size());

		System.out.println("dex loader: " + DexLoader.createDexLoader(app, "libclearsdk", "example"));
		System.out.println("files: " + Arrays.toString(app.getFilesDir().list()) + ", sdk version "
				+ VersionReader.readVersion(app, "libclearsdk.gzip") + ", asset version "
				+ VersionReader.readAssetVersion(app, "libclearsdk.gzip"));
		// The intent carries only app_key, so the printed values show that key next to the three
		// other launch values.
		Intent launch = new Intent().putExtra("app_key", "key-from-intent");
		System.out.println("launch values: " + LaunchParams.getAppKey(app, launch) + " "
				+ LaunchParams.getInsdkVersion(launch) + " " + LaunchParams.getAppChannel(app, launch) + " "
				+ LaunchParams.getAppImei(app, launch));
		client.quit();
		server.stop();
	}
}
