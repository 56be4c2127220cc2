package jp.co.calvotor.oe.subaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the hosts' part, then Android launching SubaruUnityActivity. GCM, Unity's scripts
 * and the user then do their part once each. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void launch() throws Exception {
		Hosts hosts = new Hosts();
		hosts.store.addProduct("gem_100", "100 Gems", "$0.99");
		ActivityController<SubaruUnityActivity> app = Robolectric.buildActivity(SubaruUnityActivity.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// GCM answers the registration request, then pushes a message.
		Hosts.deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-device"));
		Hosts.deliverFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Welcome back")
				.putExtra("sound", "chime.mp3").putExtra("mid", "example-mid"));

		// Unity's scripts ask for the products and start a purchase, which the user cancels.
		InAppPurchase iap = InAppPurchase.Instance();
		iap.setRecieverClass("IAPObserver");
		iap.getItemDetails("gem_100");
		Hosts.waitFor(iap::canMakePayments);
		iap.StartPurchase("gem_100", "example-tid");
		app.get().onActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_CANCELED, null);

		// The user taps the notification.
		Notification notification = shadowOf(app.get().getApplication().getSystemService(NotificationManager.class)).getNotification(0);
		app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		Hosts.waitFor(() -> hosts.pnote.opened().containsKey("example-mid"));

		app.pause().stop().destroy();
		hosts.stop();
	}
}
