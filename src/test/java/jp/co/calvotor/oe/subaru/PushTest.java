/*
 * Follows push messages from GCM through the app. It covers the registration request at launch,
 * the push server learning of registrations and unregistrations, and the notification and sound a
 * message brings. It also covers the counter sent when the app is opened from a push.
 * Hosts.deliverFromGcm runs GCMIntentService on each broadcast synchronously, so only counters,
 * which PnoteUtil sends on its own single thread, need waitFor.
 */
package jp.co.calvotor.oe.subaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.calvotor.oe.subaru.gcm.GCMDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Hosts hosts;

	@Before
	public void startHosts() throws Exception {
		hosts = new Hosts();
	}

	@After
	public void stopHosts() {
		hosts.stop();
	}

	private static Intent gcm(String action) {
		// Builds GCM's c2dm intent for the given action, such as RECEIVE.
		return new Intent("com.google.android.c2dm.intent." + action);
	}

	@Test
	public void startAsksGcmForRegistration() {
		// Launch is expected to start a REGISTER request to the GSF package, carrying
		// GCMDef.SENDER_ID as the sender.
		Robolectric.buildActivity(SubaruUnityActivity.class).setup();
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(i -> "com.google.android.c2dm.intent.REGISTER".equals(i.getAction())).findFirst().get();
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(GCMDef.SENDER_ID, register.getStringExtra("sender"));
	}

	@Test
	public void registrationReachesPnoteAndUnregisteredDropsIt() {
		// registDevice posts on the calling thread, so the server already holds the id when
		// deliverFromGcm returns and no waitFor is needed. A REGISTRATION carrying unregistered is
		// expected to remove it again.
		Hosts.deliverFromGcm(gcm("REGISTRATION").putExtra("registration_id", "APA91-device-1"));
		assertEquals(Set.of("APA91-device-1"), hosts.pnote.devices());
		assertTrue(GCMRegistrar.isRegistered(RuntimeEnvironment.getApplication()));

		Hosts.deliverFromGcm(gcm("REGISTRATION").putExtra("unregistered", "jp.co.calvotor.oe.subaru"));
		assertEquals(Set.of(), hosts.pnote.devices());
	}

	@Test
	public void messageShowsNotificationAndPlaysItsSound() {
		List<MediaPlayer> played = new ArrayList<MediaPlayer>();
		// The create listener records every MediaPlayer made. The first message is expected to
		// make exactly one, already playing; the second message, with another sound name, is
		// expected to make none.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
		Hosts.deliverFromGcm(gcm("RECEIVE").putExtra("alert", "A new event has begun")
				.putExtra("sound", "chime.mp3").putExtra("launch", "event").putExtra("mid", "m-1"));

		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Subaru", shadowOf(notification).getContentTitle().toString());
		assertEquals("A new event has begun", shadowOf(notification).getContentText().toString());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getIdentifier("app_icon", "drawable",
				"jp.co.calvotor.oe.subaru"), notification.icon);
		// Tapping the notification is expected to open SubaruUnityActivity with launch and mid
		// copied from the message.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SubaruUnityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("event", open.getStringExtra("launch"));
		assertEquals("m-1", open.getStringExtra("mid"));
		assertEquals(1, played.size());
		assertTrue(played.get(0).isPlaying());

		played.clear();
		Hosts.deliverFromGcm(gcm("RECEIVE").putExtra("alert", "Silent").putExtra("sound", "fanfare.ogg"));
		assertEquals(0, played.size());
	}

	@Test
	public void openedPushIsCountedOnce() throws Exception {
		// Launching with mid m-1 counts it once, and pausing and resuming must not count it again.
		// Counters go out one after another on one thread, so once m-2 has arrived m-1 has too,
		// and waiting on m-2 alone is enough.
		ActivityController<SubaruUnityActivity> app = Robolectric.buildActivity(SubaruUnityActivity.class,
				new Intent().putExtra("launch", "event").putExtra("mid", "m-1")).setup();
		app.pause().resume();
		app.newIntent(new Intent().putExtra("mid", "m-2"));
		Hosts.waitFor(() -> hosts.pnote.opened().containsKey("m-2"));
		assertEquals(Map.of("m-1", 1, "m-2", 1), hosts.pnote.opened());
	}

	@Test
	public void intentWithoutMidSendsNoCounter() throws Exception {
		// A launch intent with no mid is expected to send nothing, so only m-3, from the later
		// intent, is counted.
		ActivityController<SubaruUnityActivity> app = Robolectric.buildActivity(SubaruUnityActivity.class,
				new Intent().putExtra("launch", "event")).setup();
		app.newIntent(new Intent().putExtra("mid", "m-3"));
		Hosts.waitFor(() -> hosts.pnote.opened().containsKey("m-3"));
		assertEquals(Map.of("m-3", 1), hosts.pnote.opened());
	}
}
