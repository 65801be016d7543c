/*
 * Entry points the Unity side calls to start the pick or save activity, plus the callbacks that
 * report a pick result. The pick flow runs from InvokeImageGallery through the picker activity to
 * a SUCCESS or ABORT message sent to OnImagePickCompleted on the CameraRollPluginReceiver object.
 * After SUCCESS, Unity reads the bytes with GetPickedImage. The save flow reports nothing back.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class UnityInterface
{
	private static final String ABORT_RESULT_CODE = "ABORT";
	private static final String SUCCESS_RESULT_CODE = "SUCCESS";
	private static final String CALLBACK_METHOD = "OnImagePickCompleted";
	private static final String CALLBACK_GAME_OBJECT = "CameraRollPluginReceiver";

	/**
	 * Uses startActivity, not startActivityForResult; the result reaches Unity only through
	 * UnitySendMessage.
	 */
	public static void InvokeImageGallery(Activity mainActivity, String pickInstructions, String failedToastText)
	{
		System.out.println("Android Invoking Image Gallery");

		Intent intent = CreateImagePickerActivityIntent(pickInstructions, failedToastText);
		// Naming the class makes the intent explicit, so the action string never has to be
		// resolved to an app.
		intent.setClass(mainActivity, CameraRollPickerActivity.class);
		mainActivity.startActivity(intent);
	}

	public static void SaveToGallery(Activity mainActivity, byte[] imageBytes, String pathInRoot, String successMessage, String failureMessage)
	{
		System.out.println("Android Saving to Image Gallery");

		// The image bytes travel inside the intent extras to the save activity.
		Intent intent = CreateSaveActivityIntent(imageBytes, pathInRoot, successMessage, failureMessage);
		intent.setClass(mainActivity, CameraRollSaveActivity.class);
		mainActivity.startActivity(intent);
	}

	static private Intent CreateImagePickerActivityIntent(String pickInstructions, String failedToastText)
	{
		final Intent newIntent = new Intent(CameraRollPickerActivity.IDENTIFIER);
		newIntent.putExtra(CameraRollPickerActivity.EXTRA_PICK_INSTRUCTIONS, pickInstructions);
		newIntent.putExtra(CameraRollPickerActivity.EXTRA_FAILED_TOAST_TEXT, failedToastText);

		return newIntent;
	}


	static private Intent CreateSaveActivityIntent(byte[] imageBytes, String pathInRoot, String successMessage, String failureMessage)
	{
		final Intent newIntent = new Intent(CameraRollSaveActivity.IDENTIFIER);
		newIntent.putExtra(CameraRollSaveActivity.EXTRA_IMAGE_BYTES, imageBytes);
		newIntent.putExtra(CameraRollSaveActivity.EXTRA_PATH_IN_ROOT, pathInRoot);
		newIntent.putExtra(CameraRollSaveActivity.EXTRA_SUCCESS_MESSAGE, successMessage);
		newIntent.putExtra(CameraRollSaveActivity.EXTRA_FAILURE_MESSAGE, failureMessage);

		return newIntent;
	}

	public static void ReportPickSuccessToUnity()
	{
		// The receiver object must exist in the Unity scene with a method of this name to get the
		// SUCCESS or ABORT string.
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, SUCCESS_RESULT_CODE);
	}

	public static void ReportPickAbortToUnity()
	{
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE);
	}

	public static byte[] GetPickedImage()
	{
		// Returns the last successfully picked JPEG bytes, or null if no pick has succeeded yet in
		// this process.
		return CameraRollPickerActivity.image;
	}
}
