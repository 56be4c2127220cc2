/*
 * Reports memory in kilobytes through one shared instance: the total PSS of this process and the
 * memory the system has available. The instance reuses its pid array and MemoryInfo between calls.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryChecker {
	private static MemoryChecker m_instance = null;

	private Activity mActivity;
	private ActivityManager mAm;
	private int[] pids = new int[1];
	
	private Debug.MemoryInfo[] dmi = new Debug.MemoryInfo[1];
	private ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

	public static MemoryChecker instance(Activity currentActivity) {
		if(m_instance == null) {
			m_instance = new MemoryChecker(currentActivity);
		}
		return m_instance;
	}
	
	public MemoryChecker(Activity currentActivity) {
		mActivity = currentActivity;
		mAm = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// The pid is taken once, so every query measures the process that built the instance.
		pids[0] = android.os.Process.myPid();
	}

	public int _getProcessMemory() {
		dmi = mAm.getProcessMemoryInfo(pids);
		// One entry comes back per pid, so index 0 is this process, and getTotalPss is already in
		// kilobytes.
		return dmi[0].getTotalPss();
	}

	public int _getFreeMemory() {
		// For example, 2147483648 bytes of availMem gives 2097152.
		mAm.getMemoryInfo(mi);
		// availMem is in bytes. Kilobytes, as for the process memory, fit an int.
		return (int)(mi.availMem / 1024);
	}
}
