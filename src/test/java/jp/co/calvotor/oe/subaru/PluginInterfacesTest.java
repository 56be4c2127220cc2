/*
 * Checks the small plugin classes Unity calls for device ids, clipboard, browser, memory and
 * low-memory warnings. Each test runs on a launched SubaruUnityActivity whose telephony device id
 * is fixed to DEVICE_ID. The ActivityManager shadow is swapped for DeviceMemory for the whole
 * class, so MemoryChecker sees fixed per-process figures.
 */
package jp.co.calvotor.oe.subaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginInterfacesTest.DeviceMemory.class)
public class PluginInterfacesTest {
	/** The device's part that Robolectric leaves out: this process's memory use. */
	@Implements(ActivityManager.class)
	public static class DeviceMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPss = 20000;
			info.nativePss = 31000;
			return new Debug.MemoryInfo[] { info };
		}
	}

	private Hosts hosts;
	private SubaruUnityActivity activity;
	/**
	 * Device-based UUIDs are expected to be the name-based UUID of this string's bytes.
	 */
	private static final String DEVICE_ID = "356938035643809";

	@Before
	public void launch() throws Exception {
		hosts = new Hosts();
		activity = Robolectric.buildActivity(SubaruUnityActivity.class).setup().get();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
	}

	@After
	public void stop() {
		hosts.stop();
	}

	@Test
	public void bundleVersionReadsManifestAndDevice() {
		// ANDROID_ID is written before BundleVersion is built. Version code 1, name 1.0 and the
		// package name are expected from the app's manifest, and the random UUID is expected to
		// differ on each call.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		BundleVersion version = new BundleVersion(activity);
		assertEquals(1, version.VersionCode());
		assertEquals("1.0", version.VersionName());
		assertEquals("jp.co.calvotor.oe.subaru", version.PackageName());
		assertEquals(UUID.nameUUIDFromBytes(DEVICE_ID.getBytes()).toString(), version.getUUID());
		assertNotEquals(version.getRandomUUID(), version.getRandomUUID());
		assertEquals("a1b2c3d4e5f60718", version.getAndroidID());
	}

	@Test
	public void uuidPrefersDeviceIdThenMacThenRandom() {
		Context context = activity.getApplicationContext();
		// The expected order is: the device id while it is set; then the Wi-Fi MAC, once the
		// device id is cleared; then a new random UUID on each call, once both are gone.
		assertEquals(UUIDGen.getUUIDbyContext(context), UUIDGen.getUUIDbyContext(context));

		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(null);
		ShadowWifiInfo wifi = shadowOf(context.getSystemService(WifiManager.class).getConnectionInfo());
		wifi.setMacAddress("00:11:22:33:44:55");
		assertEquals(UUID.nameUUIDFromBytes("00:11:22:33:44:55".getBytes()).toString(), UUIDGen.getUUIDbyContext(context));

		wifi.setMacAddress(null);
		assertNotEquals(UUIDGen.getUUIDbyContext(context), UUIDGen.getUUIDbyContext(context));
		assertNotEquals(UUIDGen.getUUID(), UUIDGen.getUUID());
	}

	@Test
	public void clipboardGetsTextOnUiThread() {
		new ClipboardInterface(activity).setTextToClipBoard("INVITE-42");
		// The text is set on the UI thread, so the looper is idled before the clipboard is read.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void openUrlStartsViewIntent() {
		// The URL is expected as the data of an ACTION_VIEW intent started from the activity.
		new ExternalBrowserInterface(activity).openURL("https://example.com/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/news"), started.getData());
	}

	@Test
	public void memoryIsReportedInKilobytes() {
		ActivityManager.MemoryInfo free = new ActivityManager.MemoryInfo();
		// 3 GiB is 3221225472 bytes. Reported in kilobytes that is 3221225472 / 1024 = 3145728,
		// the value expected for free memory.
		free.availMem = 3L * 1024 * 1024 * 1024;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(free);
		MemoryChecker checker = new MemoryChecker(activity);
		assertEquals(51000, checker._getProcessMemory());
		assertEquals(3145728, checker._getFreeMemory());
	}

	@Test
	public void lowMemoryIsSentToUnity() {
		// A low-memory callback is expected to reach Unity as a call with no argument.
		activity.onLowMemory();
		assertTrue(UnityPlayer.sentMessages.contains("_static.OnLowMemoryWarning()"));
	}
}
