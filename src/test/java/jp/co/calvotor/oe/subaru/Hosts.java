package jp.co.calvotor.oe.subaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import pnote.PnoteServer;

/**
 * The hosts' part, for the example and the tests: Android's log on stdout, a device that plays
 * media, the Google services package present, the Play billing stand-in bound for the app, the Pnote stand-in listening.
 */
class Hosts {
	final PlayStore store;
	final PnoteServer pnote;

	Hosts() throws Exception {
		ShadowLog.stream = System.out;
		UnityPlayer.sentMessages.clear();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		store = new PlayStore(app);
		ResolveInfo billing = new ResolveInfo();
		billing.serviceInfo = new ServiceInfo();
		billing.serviceInfo.packageName = "com.android.vending";
		billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billing);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(billing.serviceInfo.packageName, billing.serviceInfo.name), store);

		pnote = PnoteServer.start();
	}

	void stop() {
		pnote.stop();
		InAppPurchase.Destroy();
	}

	/**
	 * GCM's part: broadcasts intent to the app, whose receiver names the service to start, and
	 * runs that service on it.
	 */
	static void deliverFromGcm(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	/** Runs the main looper until done holds, for work that comes back from other threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
