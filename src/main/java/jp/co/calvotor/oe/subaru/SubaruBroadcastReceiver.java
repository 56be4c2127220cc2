/*
 * Sends incoming GCM broadcasts to GCMIntentService by overriding the class name the GCM library's
 * receiver starts.
 */
package jp.co.calvotor.oe.subaru;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCMからメッセージが送られてきたときに実行されるレシーバ
 */
public class SubaruBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GCMIntentService.class.getName();
	}
}
