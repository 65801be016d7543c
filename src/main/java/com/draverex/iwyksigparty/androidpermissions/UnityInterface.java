package com.draverex.iwyksigparty.androidpermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class UnityInterface
{
	public static final String TAG = "Permissions";
	public static boolean log = false;

	/**
	 * Returns whether or not the permission has been granted.
	 */
	public static int GetPermission(Activity currentActivity, String zPermissionToCheck)
	{
		// -1 equals PackageManager.PERMISSION_DENIED, so a failed check reads as denied.
		int result = -1;
		if (!AndroidVersionSupportsPermissions())
		{
			// Before API 23, permissions are granted at install time, so they count as granted.
			return PackageManager.PERMISSION_GRANTED;
		}

		try
		{
			result = currentActivity.checkCallingOrSelfPermission(zPermissionToCheck);
		}
		catch (Exception e)
		{

		}
		return result;
	}

	/**
	 * Requests the specified permission. A dialog should appear asking the user
	 * to approve/deny.
	 */
	public static void RequestPermission(Activity currentActivity, String zPermissionToCheck, int zPermissionCallbackCode, String zPermissionRequestResultGameObject, String zPermissionRequestOnActivityResultCallback)
	{
		// Below API 23 no activity starts and Unity receives no callback.
		if (!AndroidVersionSupportsPermissions())
			return;

		DebugLog("Requesting permission - %s -- %d ", zPermissionToCheck, zPermissionCallbackCode);

		Intent pActitiviyLauncher = CreatePermissionsIntent(zPermissionToCheck, zPermissionCallbackCode, zPermissionRequestResultGameObject, zPermissionRequestOnActivityResultCallback);

		// setClass makes the intent explicit, so the action string alone does not pick the target.
		pActitiviyLauncher.setClass(currentActivity, PermissionRequestActivity.class);
		currentActivity.startActivity(pActitiviyLauncher);
	}

	public static boolean GetHavePermanentlyDismissedPermission(Activity currentActivity, String zPermission)
	{
		boolean result = false;
		if (!AndroidVersionSupportsPermissions())
			return result;

		// Below API 23, or when the check throws, the result is false.
		boolean canShowRational = false;
		try
		{
			canShowRational = currentActivity.shouldShowRequestPermissionRationale(zPermission);
			// the shouldShowRequestPermissionRationale function returns false in two completely different scenarios:
			// 1: if the permission is never requested; or
			// 2: if the user has dismissed the dialogue twice (so now it's permanently dismissed)
			// this is a bit of hack to assume that if we can't show a rationale, then it's hit case 2..
			result = !canShowRational;
		}
		catch (Exception e)
		{

		}
		return result;
	}

	private static Intent CreatePermissionsIntent(String zPermission, int zPermissionCallbackCode, String zPermissionRequestResultGameObject, String zPermissionRequestOnActivityResultCallback)
	{
		// Create the proxy intent for the Permissions Activity
		Intent pActionIntent = new Intent(PermissionRequestActivity.IDENTIFIER);
		// Pass the request parameters
		pActionIntent.putExtra(PermissionRequestActivity.EXTRA_PERMISSION, zPermission);
		// The callback code is also used as the requestPermissions request code.
		pActionIntent.putExtra(PermissionRequestActivity.EXTRA_CALLBACK_CODE, zPermissionCallbackCode);
		pActionIntent.putExtra(PermissionRequestActivity.EXTRA_CALLBACK_GAMEOBJECT, zPermissionRequestResultGameObject);
		pActionIntent.putExtra(PermissionRequestActivity.EXTRA_CALLBACK_METHOD, zPermissionRequestOnActivityResultCallback);

		return pActionIntent;
	}

	/**
	 * Returns the stored request result for the given permission, or -1 if none is known.
	 */
	public static int GetPermissionRequestResult(String zRequestCode)
	{
		// The argument is a permission name, the key that onRequestPermissionsResult stores.
		int result = -1;
		if (!AndroidVersionSupportsPermissions())
			return PackageManager.PERMISSION_GRANTED;

		if (PermissionRequestActivity.resultsDictionary == null)
		{
			DebugLog("Requesting permission result fail as results dictionary does not exist. have you actually called the get?");
			return result;
		}

		// check that we know about this permission
		if (!PermissionRequestActivity.resultsDictionary.containsKey(zRequestCode))
		{
			DebugLog("Requesting permission result fail as results dictionary does not contain request code --> %s", zRequestCode);
			return result;
		}

		// containsKey was checked and Hashtable holds no null values, so unboxing cannot meet
		// null.
		result = PermissionRequestActivity.resultsDictionary.get(zRequestCode);

		return result;
	}

	public static boolean AndroidVersionSupportsPermissions()
	{

		// API 23 is Build.VERSION_CODES.M, where runtime permission requests begin.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// Permission model only valid on API 23 or higher
			return false;
		}

		return true;
	}

	public static void OpenAppSettingsPage(Activity currentActivity)
	{
		if (!AndroidVersionSupportsPermissions())
			return;

		// Debug to catch null pointer
		if (currentActivity == null)
		{
			DebugLog("Failed to open settings application");
			return;
		}

		Intent i = new Intent();

		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The 'package:' URI selects this app's own details page.
		i.setData(Uri.parse("package:" + currentActivity.getPackageName()));
		// NEW_TASK lets the settings page run in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
		// recents list after the user leaves.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		currentActivity.startActivity(i);
	}

	public static void SetLogEnabled(boolean zLogEnable)
	{
		// This flag also controls PermissionRequestActivity's logging.
		log = zLogEnable;
	}

	private static void DebugLog(String zString)
	{
		if(log)
		{
			Log.d(TAG, zString);
		}
	}

	private static void DebugLog(String zString, Object... zArgs)
	{
		// Formatting happens before the log check, so a bad format throws even with logging off.
		String pString = String.format(zString, zArgs);
		DebugLog(pString);
	}
}
