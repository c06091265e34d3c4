/*
 * Drives three game-center entry points through Robolectric. LaunchParams lookups try the intent
 * extra first, then the app's manifest meta-data or device, then a fallback. HomeKeyWatcher
 * instances are fed close-system-dialogs broadcasts. An IQRemoteService stub is reached across a
 * binder. Each test builds its own objects on the Application from setUp.
 */
package com.qihoo.gamecenter.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.qihoo.gamecenter.sdk.login.plugin.launch.LaunchParams;
import com.qihoo.gamecenter.sdk.login.plugin.launch.SdkInfo;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.homekey.HomeKeyWatcher;
import com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The game center's pieces, as a game app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {

	private Application app;

	@Before
	public void setUp() {
		// The Robolectric application whose package manager, permissions and telephony service the
		// tests adjust.
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void launchValuesComeFromTheExtraThenTheAppThenDefault() throws Exception {
		// The empty app_channel extra counts as absent. With no meta-data yet the channel falls to
		// "default", and once meta-data exists the same intent gives meta-channel.
		Intent intent = new Intent().putExtra("app_key", "k1").putExtra("app_channel", "")
				.putExtra("insdk_version", "9.9").putExtra("app_imei", "111");
		assertEquals("k1", LaunchParams.getAppKey(app, intent));
		assertEquals("9.9", LaunchParams.getInsdkVersion(intent));
		assertEquals("111", LaunchParams.getAppImei(app, intent));
		assertEquals("default", LaunchParams.getAppChannel(app, intent));

		Bundle metaData = new Bundle();
		metaData.putString("app_key", "meta-key");
		metaData.putString("app_channel", "meta-channel");
		// Puts the meta-data on the package's application info, so LaunchParams finds app_key and
		// app_channel there when the intent has none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		// With READ_PHONE_STATE granted, the device id set next is what getAppImei returns when no
		// extra is given.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

		assertEquals("meta-key", LaunchParams.getAppKey(app, null));
		assertEquals("meta-channel", LaunchParams.getAppChannel(app, intent));
		// With no intent the version falls back to the SDK's own version, not to "default".
		assertEquals(SdkInfo.getSdkVersion(), LaunchParams.getInsdkVersion(null));
		assertEquals("860000000000001", LaunchParams.getAppImei(app, null));
		// A null context leaves no device to ask, so the IMEI falls to "default".
		assertEquals("default", LaunchParams.getAppImei(null, null));
	}

	/**
	 * Records each callback by name in arrival order, so assertions check both which callbacks
	 * fired and their sequence.
	 */
	private static class Calls implements HomeKeyWatcher.HomeKeyListener {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onHomeKey() {
			calls.add("home");
		}

		@Override
		public void onRecentApps() {
			calls.add("recent");
		}
	}

	private void closeSystemDialogs(String reason) {
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
		// Broadcasts are delivered on the main looper. Idling it runs the receivers now, so each
		// call's callbacks land before the next broadcast or assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeKeyWatcherCallsItsListenerUntilUnregistered() {
		Calls first = new Calls();
		HomeKeyWatcher watcher = new HomeKeyWatcher(app);
		watcher.register();
		watcher.setListener(first);
		Calls second = new Calls();
		HomeKeyWatcher other = new HomeKeyWatcher(app);
		other.register();
		other.setListener(second);

		closeSystemDialogs("homekey");
		closeSystemDialogs("recentapps");
		// A reason other than homekey or recentapps calls neither method on either listener.
		closeSystemDialogs("lock");
		watcher.unregister();
		// After unregister only the second watcher still hears this homekey, which gives second
		// one more "home" than first.
		closeSystemDialogs("homekey");

		assertEquals(List.of("home", "recent"), first.calls);
		assertEquals(List.of("home", "recent", "home"), second.calls);
	}

	@Test
	public void remoteServiceCallsCrossTheBinderInOrder() throws Exception {
		final List<String> received = new ArrayList<String>();
		// The service side records every argument it gets, so the test can show what came through
		// the parcels.
		final IQRemoteService.Stub remote = new IQRemoteService.Stub() {
			@Override
			public boolean isPrimary(String packagename) {
				received.add(packagename);
				return "com.example.primary".equals(packagename);
			}

			@Override
			public void updateLoginedState(String persondata, String auth_token, String extra) {
				received.add(persondata + "," + auth_token + "," + extra);
			}
		};
		// another process's binder: no local interface, so calls go through the Proxy and onTransact
		IBinder binder = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				// Hands the raw parcels to the stub's transact, which unmarshals them and writes
				// the reply that the Proxy reads back.
				return remote.transact(code, data, reply, flags);
			}
		};
		IQRemoteService service = IQRemoteService.Stub.asInterface(binder);

		// asInterface found no local interface on the forwarding binder, so it returned a proxy
		// rather than the stub.
		assertFalse(service instanceof IQRemoteService.Stub);
		assertTrue(service.isPrimary("com.example.primary"));
		assertFalse(service.isPrimary("com.example.other"));
		service.updateLoginedState("person", "token", "extra");
		assertEquals(List.of("com.example.primary", "com.example.other", "person,token,extra"), received);
		// Given the stub itself, asInterface finds its local interface and returns the same
		// object.
		assertTrue(IQRemoteService.Stub.asInterface(remote) == remote);
	}
}
