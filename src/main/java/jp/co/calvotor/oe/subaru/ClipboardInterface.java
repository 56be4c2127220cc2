/*
 * Copies a string to the system clipboard on the UI thread of Unity's current activity, through
 * one lazily created shared instance.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

public class ClipboardInterface {
	private static ClipboardInterface m_instance = null;
    protected String mClipborad_msg;

	public static ClipboardInterface instance(Activity currentActivity) {
		if(m_instance == null) {
			m_instance = new ClipboardInterface(currentActivity);
		}
		return m_instance;
	}
	
	/**
	 * The activity argument is not stored, and setTextToClipBoard takes the activity from
	 * UnityPlayer when it is called.
	 */
	public ClipboardInterface(Activity currentActivity) {
	}
	
    @SuppressWarnings("deprecation")
    public void setTextToClipBoard(String msg) {
    	// The UI-thread task reads this field when it runs, not when it is posted.
    	mClipborad_msg = msg;
    	final Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    			Context base = activity.getApplicationContext();
    			ClipboardManager mgr = (ClipboardManager)base.getSystemService(Context.CLIPBOARD_SERVICE);
    			mgr.setText(mClipborad_msg);
    		}
    	});
    }
    
    public static class ConstantValue {
        static final String CLIPBOARD_TAG = "GCInviteCode";
    }
}
