/*
 * Handles push messages through the GCM base service, which is built with the sender ID from
 * GCMDef. Each message becomes a status-bar notification that opens SubaruUnityActivity, and it
 * can also play a sound from the app's raw resources. Registration and unregistration IDs are
 * passed to PnoteUtil.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.calvotor.oe.subaru.gcm.GCMDef;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(GCMDef.SENDER_ID);
	}

	/**
	 * メッセージ受信処理
	 *
	 * @param context Context
	 * @param intent Intent
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onMessage(Context context, Intent intent) {
		// Every extra is logged through getString, which gives null for values that are not
		// strings.
		Bundle extras = intent.getExtras();
		for (String key : extras.keySet()) {
			Log.d("GCMBaseIntentService", key + " = " + extras.getString(key));
		}
		// alert is the notification text, launch and mid ride in the tap intent, and sound names a
		// raw resource.
		String alert = extras.getString("alert");
		String sound = extras.getString("sound");
		String launch = extras.getString("launch");
		String mid = extras.getString("mid");

		generateNotification(context, alert, launch, mid);

		if (sound != null) {
			// Raw resource names have no extension, so "chime.mp3" is looked up as "chime". An
			// unknown name gives id 0, and then no sound plays.
			int point = sound.lastIndexOf(".");
			if (point != -1)
				sound = sound.substring(0, point);
			int audio_id = context.getResources().getIdentifier(sound, "raw",
					context.getPackageName());
			if (audio_id != 0) {
				MediaPlayer mediaPlayer = MediaPlayer.create(context, audio_id);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player is released when playback ends, because nothing else keeps a
						// reference to it.
						mp.release();
					}
				});
				mediaPlayer.start();
			}
		}
	}

	/**
	 * 登録処理
	 *
	 * @param context Context
	 * @param registrationId REGISTRATION_ID
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		PnoteUtil.registDevice(context, registrationId);
	}

	/**
	 * 登録解除
	 *
	 * @param context Context
	 * @param registrationId
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		PnoteUtil.unregistDevice(context, registrationId);
	}

	/**
	 * 通知処理
	 *
	 * @param context
	 * @param message
	 * @param launch_param
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message,
			String launch_param, String mid) {
		// The icon and the title are found by name, as drawable "app_icon" and string "app_name".
		int icon = context.getResources().getIdentifier("app_icon",
				"drawable", context.getPackageName());
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(context.getResources().getIdentifier(
				"app_name", "string", context.getPackageName()));
		Intent notificationIntent = new Intent(context,
				SubaruUnityActivity.class);
		if (launch_param != null) {
			notificationIntent.putExtra("launch", launch_param);
		}
		if (mid != null) {
			notificationIntent.putExtra("mid", mid);
		}
		// With SINGLE_TOP, if the activity is already on top it gets the extras through
		// onNewIntent instead of being started again.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
		// extras on every message.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Notification id 0 is shared, so each message replaces the previous notification instead
		// of adding another.
		notificationManager.notify(0, notification);
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

}
