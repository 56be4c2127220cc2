/*
 * Produces identifier strings in UUID form. getUUID returns a fresh random UUID on each call.
 * getUUIDbyContext builds a name-based UUID from the telephony device ID, or else from the Wi-Fi
 * MAC address, so the same input always gives the same UUID. When there is no context, service or
 * identifier, it falls back to a random UUID, so the result is never empty.
 */
package jp.co.calvotor.oe.subaru;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class UUIDGen {
	
	private static String TAG = "Unity:UUIDGen";

	public static String getUUID()
	{
		String tmpUUID = UUID.randomUUID().toString();
		
		Log.d(TAG, "UUID:" + tmpUUID );
		return tmpUUID;
	}


	public static String getUUIDbyContext(Context c)
	{
		String tmpUUID = "";
		boolean deviceAccess = false;
		
		if( c != null )
		{
			//Phone端末
			TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null)
			{
				String deviceID = manager.getDeviceId();
				if (deviceID != null)
				{
					Log.d(TAG, "DeviceID:" + deviceID );					
					// getBytes uses the platform default charset, so the derived UUID depends on
					// it.
					tmpUUID = UUID.nameUUIDFromBytes(deviceID.getBytes()).toString();
					deviceAccess = true;
				}
				else
				{
					//Wifi
					WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
					if(wifi != null)
					{
						WifiInfo wifiInfo = wifi.getConnectionInfo();						
						// The MAC path is reached only when getDeviceId returns null.
						String macAddress = wifiInfo.getMacAddress();
						if( macAddress != null)
						{
							Log.d(TAG, "Mac:" + macAddress );
							tmpUUID = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
							deviceAccess = true;
						}
						else
						{
							Log.d(TAG, "NO DEVICE INFO" );
						}
					}
					else
					{
						Log.d(TAG, "NO WIFI_SERVICE" );
					}
				}
			}
			else
			{
				Log.d(TAG, "NO TELEPHONY_SERVICE" );
			}
		}
		else
		{
			Log.d(TAG, "NO CONTEXT" );
		}
		
		// This covers every failed branch above: no context, a missing service, or a null
		// identifier.
		if(!deviceAccess)
		{
			tmpUUID = UUID.randomUUID().toString();
		}
		
		Log.d(TAG, "UUID:" + tmpUUID );
		return tmpUUID;
	}
}
