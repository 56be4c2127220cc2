/*
 * Hosts the Unity player and hooks in-app purchase, Pnote push counting and GCM checks into the
 * activity lifecycle. onCreate sets up InAppPurchase and PnoteUtil before the GCM device and
 * manifest checks. onDestroy tears purchasing down and ends GCM only when the app is registered.
 * Purchase results arriving in onActivityResult go to InAppPurchase first and fall back to default
 * handling. Push launches are counted in retrieveIntent, which both onResume and onNewIntent call.
 */
package jp.co.calvotor.oe.subaru;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class SubaruUnityActivity extends UnityPlayerNativeActivity {
	private static final String TAG = SubaruUnityActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// アプリ内課金の初期化
		InAppPurchase.Create(this);
		PnoteUtil.Init(this);
		
		// GCMを使用する場合のチェック
		GCMRegistrar.checkDevice(this);
		// The GCM library throws from these checks when the device or manifest cannot support GCM,
		// so onCreate stops here in that case.
		GCMRegistrar.checkManifest(this);
		
		Log.d(TAG, "onCreate called");
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		
		// アプリ内課金の破棄
		InAppPurchase.Destroy();

		if (GCMRegistrar.isRegistered(getApplicationContext())) {
			GCMRegistrar.onDestroy(getApplicationContext());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart called");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Forwards the warning to Unity as a call to OnLowMemoryWarning on the object named
		// _static, with an empty argument.
		UnityPlayer.UnitySendMessage("_static", "OnLowMemoryWarning", "");
	}
	
	//// アプリ内課金関連
	// 課金の終了時呼び出し
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// handleActivityResult returns true when the result belongs to the purchase flow; only
		// otherwise does the base activity receive it.
		if (!InAppPurchase.Instance().handleActivityResult(requestCode, resultCode, data))
		{
			// not handle by IF(IAB)
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	//// Pnote関連

	private void retrieveIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// アプリ起動
		if (extras != null) {
			String launch = extras.getString("launch");
			Log.d("Pnote", "Launch Option: " + launch);
			String mid = extras.getString("mid");
			Log.d("Pnote", "mid : " + mid);
			// Only a push that carries mid is counted; launch is logged and nothing more.
			if (mid != null) {
				PnoteUtil.sendMessageCounter(getApplicationContext(), mid);
				// Dropped once counted, so a later resume does not count the same push again.
				intent.removeExtra("mid");
			}
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Pnote", "onResume() : " + getIntent().getExtras());
		// onNewIntent does not replace getIntent(), so this reads the launching intent on every
		// resume; its mid was dropped once counted.
		retrieveIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// アプリ起動済み
		Log.d("Pnote", "onNewIntent() : " + intent.getExtras());
		// The new intent is read directly because getIntent still returns the one that launched
		// the activity.
		retrieveIntent(intent);
	}
}
