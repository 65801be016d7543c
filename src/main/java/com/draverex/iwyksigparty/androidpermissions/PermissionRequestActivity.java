/*
 * Shows the system prompt for one permission and reports the outcome to a Unity GameObject.
 * UnityInterface.RequestPermission starts this activity with extras that name the permission, the
 * request code, the target object and the method. onRequestPermissionsResult stores each grant
 * result in the static resultsDictionary, keyed by permission name, then sends "SUCCESS" or
 * "FAILED" and closes the activity. Unity reads the actual grant from GetPermissionRequestResult.
 */
package com.draverex.iwyksigparty.androidpermissions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

/**
 * PermissionRequestActivity is a small activity used to call requestPermissions
 * and report the result back to a Unity GameObject.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{

	public static final String IDENTIFIER = "com.draverex.iwyksigparty.androidpermissions.ANDROID_PERMISSIONS_ACTIVITY";
	public static final String EXTRA_PERMISSION = "com.draverex.iwyksigparty.androidpermissions.PERMISSION";
	public static final String EXTRA_CALLBACK_GAMEOBJECT = "com.draverex.iwyksigparty.androidpermissions.CALLBACK_GAMEOBJECT";
	public static final String EXTRA_CALLBACK_CODE = "com.draverex.iwyksigparty.androidpermissions.CALLBACK_CODE";
	public static final String EXTRA_CALLBACK_METHOD = "com.draverex.iwyksigparty.androidpermissions.CALLBACK_METHOD";
	/**
	 * Shared by every instance, so a later result for the same permission replaces the earlier
	 * one.
	 */
	public static Hashtable<String, Integer> resultsDictionary = new Hashtable<String, Integer>();

	private String permission = "";
	private String callbackGameObject;
	private int callbackCode = 0;
	private String callbackMethod = "";

	@Override
	protected void onCreate(Bundle zSavedInstanceState)
	{
		super.onCreate(zSavedInstanceState);

		Bundle pIntentExtras = getIntent().getExtras(); // Get any parameters
		// passed from Unity
		if (pIntentExtras == null)
		{
			DebugLog("Error: Empty bundle received in PermissionRequestActivity");
			this.finish();

			SendPermissionRequestResult("FAILED");
		}
		else
		{
			permission = pIntentExtras.getString(EXTRA_PERMISSION);
			callbackCode = pIntentExtras.getInt(EXTRA_CALLBACK_CODE);
			callbackMethod = pIntentExtras.getString(EXTRA_CALLBACK_METHOD);

			callbackGameObject = pIntentExtras.getString(EXTRA_CALLBACK_GAMEOBJECT);
			try
			{
				ActivityCompat.requestPermissions(this, new String[] { permission },
						callbackCode);
			}
			catch (Exception e)
			{
				SendPermissionRequestResult("FAILED");
			}
		}
	}

	/**
	 * Stores the results of the permission request and reports back to Unity.
	 */
	@Override
	public void onRequestPermissionsResult(int zRequestCode, String[] permissions, int[] grantResults)
	{
		if(resultsDictionary == null)
		{
			resultsDictionary = new Hashtable<String, Integer>();
		}

		// If either array is empty, nothing is stored and "FAILED" is sent.
		if (permissions.length > 0 && grantResults.length > 0)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				resultsDictionary.put(permissions[i], grantResults[i]);
			}

			// "SUCCESS" only means results arrived. For a denied permission, PERMISSION_DENIED is
			// stored for Unity to read.
			SendPermissionRequestResult("SUCCESS");
		}
		else
		{
			SendPermissionRequestResult("FAILED");
		}

		// The request is done, so this activity closes itself.
		this.finish();
	}

	void SendPermissionRequestResult(String zResult)
	{
		// Unity calls the named method on the named GameObject and passes the result string.
		UnityPlayer.UnitySendMessage(callbackGameObject, callbackMethod, zResult);
	}

	private static void DebugLog(String zString)
	{
		// This flag is set by UnityInterface.SetLogEnabled and is off by default.
		if(UnityInterface.log)
		{
			Log.d(UnityInterface.TAG, zString);
		}
	}

	private static void DebugLog(String zString, Object... zArgs)
	{
		// The text is formatted before the flag is checked, so formatting runs even when logging
		// is off.
		String pString = String.format(zString, zArgs);
		DebugLog(pString);
	}

}
