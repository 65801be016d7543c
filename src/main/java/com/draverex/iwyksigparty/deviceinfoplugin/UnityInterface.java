/*
 * Returns the device's default locale as a string and toggles debug logging. GetDeviceLanguageCode
 * sends its messages through DebugLog, which writes to the Android log only after
 * SetLogEnabled(true) has set the shared log flag.
 */
package com.draverex.iwyksigparty.deviceinfoplugin;

import android.util.Log;

import java.util.Locale;

public class UnityInterface
{
	public static final String TAG = "DeviceInfo";
    public static boolean log = false;
	
	// 
	// Method called from Unity to get the device's default locale as a string
	//
	public static String GetDeviceLanguageCode() 
	{
		String resultCode = null;
		
		DebugLog("Android - GetDeviceLanguageCode");
		
		try 
        {
			resultCode = Locale.getDefault().toString();
			DebugLog("language code = " + resultCode);
		}
		catch (Exception e) 
		{
			// Any exception gives a null result, so callers must handle null as well as a locale
			// string.
			resultCode = null;
		}
				
		return resultCode;
	}

    public static void SetLogEnabled(boolean zLog)
    {
        log = zLog;
    }

    private static void DebugLog(String zString)
    {
        if (log)
        {
            Log.d(TAG, zString);
        }
    }

    private static void DebugLog(String zString, Object...args)
    {
        String output = String.format(zString, args);
        DebugLog(output);
    }
}
