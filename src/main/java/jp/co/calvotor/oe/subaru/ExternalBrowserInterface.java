/*
 * Opens a URL with a view intent, started from the activity given to the first instance() call.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ExternalBrowserInterface {
	private static ExternalBrowserInterface m_instance = null;
	private Activity m_Activity;
	
	public static ExternalBrowserInterface instance(Activity currentActivity) {
		if(m_instance == null) {
			m_instance = new ExternalBrowserInterface(currentActivity);
		}
		return m_instance;
	}
	
	public ExternalBrowserInterface(Activity currentActivity) {
		m_Activity = currentActivity;
	}

	public void openURL(String url) {
		// The system picks the app that handles the URL's scheme, and startActivity throws
		// ActivityNotFoundException if no app handles it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_Activity.startActivity(intent);
	}
}
