package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.calvotor.oe.subaru.gcm.GCMDef;

/**
 * Registers this device with the Pnote push server and reports the pushes that opened the app.
 */
public class PnoteUtil {
	private static final String TAG = "Pnote";

	/** The Pnote server's base address: the stand-in on this machine (see README.md). */
	public static final String PNOTE_URL = "http://localhost:18480/pnote";

	// Counters are sent one after another, off the main thread.
	private static final ExecutorService mSender = Executors.newSingleThreadExecutor();

	/**
	 * Asks GCM for a registration id when the app has none. GCMIntentService.onRegistered passes it on.
	 */
	public static void Init(Activity activity) {
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (regId.equals("")) {
			GCMRegistrar.register(activity, GCMDef.SENDER_ID);
		} else {
			Log.d(TAG, "Already registered: " + regId);
		}
	}

	public static void registDevice(Context context, String registrationId) {
		post("/regist", "registration_id", registrationId);
	}

	public static void unregistDevice(Context context, String registrationId) {
		post("/unregist", "registration_id", registrationId);
	}

	public static void sendMessageCounter(Context context, final String mid) {
		mSender.execute(new Runnable() {
			public void run() {
				post("/counter", "mid", mid);
			}
		});
	}

	private static void post(String path, String name, String value) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(PNOTE_URL + path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write((name + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
			out.close();
			Log.d(TAG, path + " " + value + ": " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			Log.w(TAG, path + " " + value + " failed: " + e);
		}
	}
}
