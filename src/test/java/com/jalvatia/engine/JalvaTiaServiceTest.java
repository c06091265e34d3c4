/*
 * Tests the service the way a client app uses it. Each test binds a fresh JalvaTiaService under
 * Robolectric, with a StubAdServer serving a temporary folder, and sends Messages through its
 * Messenger with a replyTo on a client thread. The tests then check install intents, the download
 * folder, requests that reach the server, log lines and the lists returned for messages 3 and 6.
 * Downloads and reports run on worker threads, so the helpers poll the main looper, the reply
 * queue and the server's request queue for up to 20 s instead of expecting results right after
 * send.
 */
package com.jalvatia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.util.StorageUtil;
import com.qihoo360.mobilesafe.dynamicdex.StreamUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adserver.StubAdServer;

/**
 * The service as a client app uses it: bound, and sent messages through its Messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvaTiaServiceTest {

	private static final String TAG = "CoCoAdSDK-JalvaTiaService";

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private StubAdServer server;
	private Application app;
	private ServiceController<JalvaTiaService> controller;
	private Messenger service;
	private HandlerThread clientThread;
	private Messenger replyTo;
	/**
	 * Filled by the client handler with copies of each reply; Message.obtain(msg) makes the copy
	 * because the Looper recycles the original after handleMessage.
	 */
	private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();

	@Before
	public void bind() throws Exception {
		server = new StubAdServer(served.getRoot(), 0);
		// Each test points reportUrl at its own server, since reports are built from this static
		// field.
		AppConstants.reportUrl = server.url() + "/report";
		app = RuntimeEnvironment.getApplication();
		// create() runs onCreate, so Database.init and the finish receiver are in place before
		// onBind.
		controller = Robolectric.buildService(JalvaTiaService.class).create();
		service = new Messenger(controller.get().onBind(new Intent(app, JalvaTiaService.class)));
		clientThread = new HandlerThread("client");
		clientThread.start();
		replyTo = new Messenger(new Handler(clientThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void unbind() {
		controller.destroy();
		clientThread.quit();
		server.stop();
	}

	private void send(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = replyTo;
		service.send(msg);
		// Idling the main looper delivers the message to the service's handler; work passed on to
		// worker threads may still be running when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bundle bundle(String... pairs) {
		Bundle data = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			data.putString(pairs[i], pairs[i + 1]);
		}
		return data;
	}

	/** Runs the main looper until check gives a value, at most 20 s. */
	private static <T> T await(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			// Both null and Boolean.FALSE mean not yet, so the one helper can wait for an object
			// to appear or for a condition to turn true.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	private File awaitInstall() throws Exception {
		// The next started activity is taken to be the install intent, so a test must not let any
		// other activity start first.
		Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		return new File(intent.getData().getPath());
	}

	private String awaitRequest(String prefix) throws Exception {
		String request;
		// Requests that don't match are removed from the queue, so a later call only sees requests
		// after the one matched; 20 s with no request fails the test.
		while ((request = server.requests().poll(20, TimeUnit.SECONDS)) != null) {
			if (request.startsWith(prefix)) {
				return request;
			}
		}
		fail("no request " + prefix);
		return null;
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private byte[] serve(String name, String content) throws Exception {
		byte[] bytes = content.getBytes("UTF-8");
		Files.write(new File(served.getRoot(), name).toPath(), bytes);
		return bytes;
	}

	/**
	 * Sends an empty bundle and takes the next reply; no older reply may be left in the queue, or
	 * its what would not match.
	 */
	private Message reply(int what, int expected) throws Exception {
		send(what, new Bundle());
		Message reply = replies.poll(20, TimeUnit.SECONDS);
		assertEquals(expected, reply.what);
		return reply;
	}

	private List<String> downloadedApps() throws Exception {
		List<String> names = new ArrayList<String>();
		// Message 3 is answered with what 100 and an app_list of DownloadedAppInfo; a missing list
		// counts as empty.
		ArrayList<DownloadedAppInfo> apps = reply(3, 100).getData().getParcelableArrayList("app_list");
		for (DownloadedAppInfo info : apps == null ? Collections.<DownloadedAppInfo>emptyList() : apps) {
			names.add(info.getFileName() + " " + info.getAdInfo());
		}
		return names;
	}

	private List<String> preDownloads() throws Exception {
		List<String> adInfos = new ArrayList<String>();
		// Message 6 is answered with what 101; unlike app_list, predown_list must be present even
		// when empty.
		ArrayList<PreDownloadData> list = reply(6, 101).getData().getParcelableArrayList("predown_list");
		for (PreDownloadData data : list) {
			adInfos.add(data.getAdInfo());
		}
		return adInfos;
	}

	@Test
	public void downloadKeepsRecordsInstallsAndReports() throws Exception {
		byte[] bytes = serve("game.apk", "the game");
		String url = server.url() + "/files/game.apk";
		send(1, bundle("url", url, "adInfo", "id=1"));

		File file = awaitInstall();
		// The file is named from the url's last segment, saved in the download folder, and holds
		// the served bytes unchanged.
		assertEquals(new File(StorageUtil.getDownloadDir(), "game.apk"), file);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// The download request also sends a report with code 2307 to reportUrl.
		assertTrue(awaitRequest("/report?").contains("code=2307"));
		assertEquals(Arrays.asList("game.apk id=1"), downloadedApps());
	}

	@Test
	public void downloadFollowsRedirect() throws Exception {
		byte[] bytes = serve("game.apk", "redirected");
		send(1, bundle("url", server.url() + "/redirect/game.apk", "adInfo", "id=1"));

		// The install gets the bytes served at the redirect target, which shows the single hop was
		// followed.
		assertArrayEquals(bytes, Files.readAllBytes(awaitInstall().toPath()));
	}

	@Test
	public void failedDownloadRecordsAndInstallsNothing() throws Exception {
		send(1, bundle("url", server.url() + "/files/missing.apk", "adInfo", "id=1"));

		// The 404 only reaches the log, so the test waits for it before checking that no install
		// started and no record exists.
		await(() -> logged("HTTP 404"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Collections.emptyList(), downloadedApps());
	}

	@Test
	public void submitAndClickReachTheServer() throws Exception {
		send(2, bundle("url", server.url() + "/submit?id=9", "sub_type", "3"));
		// A url that already has a query string gets sub_type added with & rather than a second ?.
		assertEquals("/submit?id=9&sub_type=3", awaitRequest("/submit"));

		send(5, bundle("pid", "p1", "appv", "2.0"));
		assertEquals("/report?pid=p1&appv=2.0", awaitRequest("/report"));
	}

	@Test
	public void preDownloadIsListedOnceValidAndWhileItsFileIsThere() throws Exception {
		serve("plain.apk", "plain");
		serve("pre.apk", "pre");
		send(1, bundle("url", server.url() + "/files/plain.apk", "adInfo", "id=1"));
		awaitInstall();
		send(1, bundle("url", server.url() + "/files/pre.apk", "adInfo", "id=2&pred=1"));
		File pre = awaitInstall();
		assertEquals(Arrays.asList("plain.apk id=1"), downloadedApps());
		// A download through message 1 alone does not create a pre-download, so the list is still
		// empty.
		assertEquals(Collections.emptyList(), preDownloads());

		// not valid yet: the progress is simulated, then it is recorded and installed
		Bundle builtIn = bundle("build_in_app_name", "com.example.pre", "filename", "pre.apk", "adinfo", "id=2&pred=1");
		builtIn.putBoolean("isInner", false);
		// This run holds the built-in slot, so the second message 4 just below is turned away with
		// a log line.
		send(4, builtIn);
		// one run at a time
		send(4, bundle("build_in_app_name", "com.example.other"));
		assertTrue(logged("Built-in app is installing."));
		assertEquals(pre, awaitInstall());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is left by the first run's simulated progress.
		assertEquals(1, shadowOf(notifications).size());

		assertEquals(Arrays.asList("plain.apk id=1", "pre.apk id=2&pred=1"), downloadedApps());
		// The pre-download is now listed: it is valid, and its newest record points to a file that
		// exists.
		assertEquals(Arrays.asList("id=2&pred=1"), preDownloads());
		assertTrue(pre.delete());
		// Deleting the file removes it from the list, so the file is checked again on each
		// request.
		assertEquals(Collections.emptyList(), preDownloads());
	}

	@Test
	public void builtInAppIsLaunchedWhenInstalled() throws Exception {
		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		// Gives com.example.game a MAIN/LAUNCHER activity; message 4 is expected to start that
		// activity instead of an install.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		send(4, bundle("build_in_app_name", "com.example.game"));

		assertEquals(main, await(() -> shadowOf(app).getNextStartedActivity()).getComponent());
	}

	@Test
	public void builtInFileIsInstalledWhenThere() throws Exception {
		File file = new File(StorageUtil.getDownloadDir(), "inner.apk");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		send(4, bundle("build_in_app_name", "com.example.inner", "filename", "inner.apk"));

		assertEquals(file, awaitInstall());
	}

	@Test
	public void builtInAppIsCopiedFromAssetsThenNextRunMayStart() throws Exception {
		send(4, bundle("build_in_app_name", "com.example.builtin"));

		File file = awaitInstall();
		assertEquals(AppConstants.apkFileName, file.getName());
		// The installed file is named AppConstants.apkFileName and holds the bytes of the asset
		// named random.
		assertArrayEquals(StreamUtil.readBytes(app.getAssets().open("random")), Files.readAllBytes(file.toPath()));

		// the run ends with its 1001 messages; then the next one starts
		await(() -> ShadowLog.getLogsForTag(TAG).stream().filter(item -> item.msg.startsWith("what:1001")).count() == 2);
		// With the file gone, the second run has to produce it again for the install check below
		// to pass.
		assertTrue(file.delete());
		send(4, bundle("build_in_app_name", "com.example.builtin"));
		assertEquals(file, awaitInstall());
	}

	@Test
	public void downloadNotificationTapInstallsTheFile() throws Exception {
		// The receiver installs the path in full_path; pkg_name is sent along, but the receiver
		// does not read it.
		app.sendBroadcast(new Intent(AppConstants.finishAction).putExtra("full_path", "/sdcard/a.apk")
				.putExtra("pkg_name", "com.example.a"));

		assertEquals(new File("/sdcard/a.apk"), awaitInstall());
	}

	@Test
	public void unknownMessagesAndOldClientsGoToOnMessage() throws Exception {
		send(42, new Bundle());
		assertTrue(logged("Unhandled msg what:42"));

		Bundle old = bundle("url", server.url() + "/files/game.apk");
		// A client_version below serviceVersion marks an old client, whose messages go to
		// onMessage instead of being handled.
		old.putInt("client_version", AppConstants.serviceVersion - 1);
		send(1, old);
		assertTrue(logged("Unhandled msg what:1,"));
		assertFalse(logged("MSG_REQUEST_DOWNLOAD"));
	}

	@Test
	public void clientsAreKeptByPriorityAndServiceStopsWhenNoneIsLeft() throws Exception {
		List<Message> messages = new ArrayList<Message>();
		for (int priority : new int[] { 1, 4, 2 }) {
			messages.add(Message.obtain(null, 0, priority, 0));
		}
		// The comparator puts the highest arg1 first, which is the order the service's queue hands
		// out clients.
		Collections.sort(messages, new MessagePriorityComparator());
		assertEquals(4, messages.get(0).arg1);
		assertEquals(1, messages.get(2).arg1);

		controller.get().addClient(Message.obtain(), 1);
		controller.get().addClient(Message.obtain(), 2);
		// Each 1001 removes one client: with two added, the first 1001 leaves one and the service
		// keeps running, and the second empties the queue so stopSelf is called.
		send(1001, new Bundle());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		send(1001, new Bundle());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
