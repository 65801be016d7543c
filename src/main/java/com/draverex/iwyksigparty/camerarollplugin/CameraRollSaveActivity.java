/*
 * Saves image bytes passed in an intent as a new JPEG under external storage, shows a toast and
 * closes, with no screen of its own. onCreate decodes the bytes, GetFile chooses the folder and a
 * time-based file name, and SaveBitmapToFile re-encodes the image, asks the media scanner to index
 * the file and shows the result toast. Unlike the picker, this activity sends nothing back to
 * Unity.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CameraRollSaveActivity extends Activity
{
	public static final String IDENTIFIER = "com.draverex.iwyksigparty.camerarollplugin.CAMERA_ROLL_SAVE_ACTIVITY";
	public static final String EXTRA_IMAGE_BYTES = "com.SecondImpactGames.camerarollplugin.IMAGE_BYTES";
	public static final String EXTRA_PATH_IN_ROOT = "com.SecondImpactGames.camerarollplugin.PATH_IN_ROOT";
	public static final String EXTRA_SUCCESS_MESSAGE = "com.SecondImpactGames.camerarollplugin.SUCCESS_MESSAGE";
	public static final String EXTRA_FAILURE_MESSAGE = "com.SecondImpactGames.camerarollplugin.FAILURE_MESSAGE";

	private static final String FALLBACK_SUCCESS_TOAST_TEXT = "Saved";
	private static final String FALLBACK_FAILED_TOAST_TEXT = "Unknown error occurred";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Missing extras close the activity without a toast.
		if (extras == null)
		{
			System.out.println("Error: Empty bundle received in CameraRollSaveActivity");
			finish();
			return;
		}

		byte[] imageBytesToSave = extras.getByteArray(EXTRA_IMAGE_BYTES);
		String pathInRoot = extras.getString(EXTRA_PATH_IN_ROOT);

		String successMessage = extras.getString(EXTRA_SUCCESS_MESSAGE);
		String failureMessage = extras.getString(EXTRA_FAILURE_MESSAGE);

		// If the bytes can't be decoded, bitmapImage is null, and the compress call in
		// SaveBitmapToFile throws; that exception is caught there and shown as the failure toast.
		Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageBytesToSave, 0, imageBytesToSave.length);

		File file = GetFile(pathInRoot);

		SaveBitmapToFile(bitmapImage,file, successMessage, failureMessage);

		finish();
	}


	/**
	 * Creates the folder pathInRoot under the external storage root if it is missing. The file
	 * name is the current System.currentTimeMillis value followed by .jpg.
	 */
	private File GetFile(String pathInRoot)
	{
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/" + pathInRoot);

		if (!myDir.exists())
		{
			myDir.mkdirs();
		}

		String time = Long.toString(System.currentTimeMillis());
		String extension = ".jpg";
		String fname = time + extension;
		File file = new File (myDir, fname);

		return file;
	}

	/**
	 * The stream is flushed and closed before the scan, so the scanner reads a complete file. Any
	 * exception along the way shows the failure toast instead.
	 */
	private void SaveBitmapToFile(Bitmap loadedImage, File file, String successMessage, String failureMessage)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			loadedImage.compress(Bitmap.CompressFormat.JPEG, 95, out);

			out.flush();
			out.close();

			ScanPicForGallery(file);

			ShowSuccessMessage(successMessage);
		}
		catch (Exception e)
		{
			ShowFailureMessage(failureMessage);

			e.printStackTrace();
			System.out.println("Exception in Saving: " + e.getMessage());
		}
	}

	private void ScanPicForGallery(File file)
	{
		// Broadcasting the file URI asks the media scanner to index it, so gallery apps can list
		// the new image.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	private void ShowSuccessMessage(String successToastText)
	{
		// A null or empty message falls back to "Saved".
		if (TextUtils.isEmpty(successToastText))
		{
			Helper.ShowToast(this, FALLBACK_SUCCESS_TOAST_TEXT);
		}
		else
		{
			Helper.ShowToast(this, successToastText);
		}
	}

	private void ShowFailureMessage(String failedToastText)
	{
		if (TextUtils.isEmpty(failedToastText))
		{
			Helper.ShowToast(this, FALLBACK_FAILED_TOAST_TEXT);
		}
		else
		{
			Helper.ShowToast(this, failedToastText);
		}
	}
}
