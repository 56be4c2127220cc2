/*
 * Reads the app's version code, version name and package name from the package manager once, when
 * the object is built, and keeps them for later calls. It also returns device identifiers: a
 * context-based UUID and a random UUID from UUIDGen, and the Android ID from secure settings.
 * instance() creates one shared object and returns it.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class BundleVersion
{
	private static BundleVersion m_instance = null;
	private Activity m_Activity;
	private int m_VersionCode;
	private String m_VersionName;
	private String m_PackageName;

	/**
	 * The shared object is created on the first call only, so later calls ignore their activity
	 * and keep using the first one.
	 */
	public static BundleVersion instance(Activity currentActivity) {
		if(m_instance == null) {
			m_instance = new BundleVersion(currentActivity);
		}
		return m_instance;
	}
	
	public BundleVersion(Activity currentActivity) {
		m_Activity = currentActivity;

		PackageManager packageManager = m_Activity.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			m_VersionCode = packageInfo.versionCode;
			m_VersionName = packageInfo.versionName;
			m_PackageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the fields keep their defaults: 0 for the code and null for the
			// name and package.
			e.printStackTrace();
		}
	}

	public int VersionCode() {
		return m_VersionCode;
	}

	public String VersionName() {
		return m_VersionName;
	}

	public String PackageName() {
		return m_PackageName;
	}

	public String getUUID() {
        Context base = m_Activity.getApplicationContext();
        return UUIDGen.getUUIDbyContext(base);
    }

	public String getRandomUUID() {
		return UUIDGen.getUUID();
    }

	public String getAndroidID() {
		return Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
