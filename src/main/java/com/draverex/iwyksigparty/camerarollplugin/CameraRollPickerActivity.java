/*
 * Runs one image pick for a Unity caller. On start it reads the chooser title and failure text
 * from the launching intent, then checks or requests permission to read storage. With permission
 * it opens a system chooser for any image. When the chooser returns, the image is decoded, turned
 * upright using its stored orientation, shrunk so its longer side is at most 1024 pixels, and
 * re-encoded as JPEG into the static image field. Unity is then sent SUCCESS or ABORT through
 * UnityInterface. The image field is replaced only on success, so after ABORT it still holds the
 * previous pick, or null.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraRollPickerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Request code for the chooser; onActivityResult ignores results with any other code but still
	 * finishes.
	 */
	private static final int SELECT_IMAGE_FROM_GALLERY_CONSTANT = 0;
	/**
	 * Only a permission result carrying this code can count as a grant in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CALLBACK_CODE = 52;

	/**
	 * Action set on the launch intent by UnityInterface, which also names this class explicitly.
	 */
	public static final String IDENTIFIER = "com.draverex.iwyksigparty.camerarollplugin.CAMERA_ROLL_PICKER_ACTIVITY";
	/**
	 * These extra keys must match the ones UnityInterface uses when it builds the intent.
	 */
	public static final String EXTRA_PICK_INSTRUCTIONS = " com.draverex.iwyksigparty.camerarollplugin.PICK_INSTRUCTIONS";
	public static final String EXTRA_FAILED_TOAST_TEXT = "com.draverex.iwyksigparty.socialshareplugin.FAILED_TOAST_TEXT";

	private static final String FALLBACK_FAILED_TOAST_TEXT = "Unknown error occurred";

	private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

	/**
	 * JPEG bytes of the last successful pick; static so UnityInterface.GetPickedImage can still
	 * read them after this activity has finished.
	 */
	public static byte[] image;

	private String pickInstructions;
	private String failedToastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Helper.DebugLog("CRPBABY","Android Picker Activity onCreate");

		Bundle extras = getIntent().getExtras();

		// With no extras the activity closes without a toast and without any callback to Unity.
		if (extras == null)
		{
			System.out.println("Error: Empty bundle received in CameraRollSaveActivity");
			finish();
			return;
		}

		pickInstructions = extras.getString(EXTRA_PICK_INSTRUCTIONS);
		failedToastText = extras.getString(EXTRA_FAILED_TOAST_TEXT);

		// When permission is already held the picker opens at once; otherwise the flow continues
		// later in onRequestPermissionsResult.
		if (HasReadPermission())
		{
			HandleReadPermissionSuccess();
		}
		else
		{
			RequestReadPermission();
		}
	}

	/**
	 * Below Android 6.0 storage access is granted at install time, so this returns true; on 6.0
	 * and later it checks the runtime grant, and any exception counts as not granted.
	 */
	private boolean HasReadPermission()
	{
		boolean hasPermission = true;

		if (DoesAndroidVersionSupportPermissions())
		{
			try
			{
				int permissionCheck = checkCallingOrSelfPermission(READ_STORAGE_PERMISSION);

				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					hasPermission = false;
				}
			}
			catch (Exception e)
			{
				Helper.DebugLog("CRPBABY", "exception checking for read permission: " + e.getMessage());
				hasPermission = false;
			}
		}

		return hasPermission;
	}

	private void RequestReadPermission()
	{
		Helper.DebugLog("CRPBABY", "asking for read permission");

		try
		{
			// The answer arrives asynchronously in onRequestPermissionsResult; if the request
			// itself throws, the pick is reported as failed at once.
			ActivityCompat.requestPermissions(this, new String[]{ READ_STORAGE_PERMISSION }, PERMISSION_REQUEST_CALLBACK_CODE);
		}
		catch (Exception e)
		{
			HandleReadPermissionFail();
		}
	}

	private void HandleReadPermissionSuccess()
	{
		Helper.DebugLog("CRPBABY", "read permission get!");

		ShowPicker();
	}

	private void HandleReadPermissionFail()
	{
		// Shows the failure toast, sends ABORT to Unity, then closes the activity.
		Helper.DebugLog("CRPBABY", "no read permission :(");

		HandlePickFailed();
		finish();
	}

	private static boolean DoesAndroidVersionSupportPermissions()
	{
		return 	Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		boolean gotReadPermission = false;

		if (requestCode == PERMISSION_REQUEST_CALLBACK_CODE && permissions.length > 0 && grantResults.length > 0)
		{
			// The permissions and grantResults arrays are parallel, so the same index selects a
			// permission and its result.
			for (int i = 0; i < permissions.length; i++)
			{
				String p = permissions[i];

				Helper.DebugLog("CRPBABY", "permission result p="+p+" r="+grantResults[i]);

				Helper.DebugLog("CRPBABY", "is "+ p + " == "+ Manifest.permission.READ_EXTERNAL_STORAGE+ " ?");

				if (p.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					Helper.DebugLog("CRPBABY", "yes permission equality");

					Helper.DebugLog("CRPBABY", "is result "+ grantResults[i] + " == "+ PackageManager.PERMISSION_GRANTED+" ?");

					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						Helper.DebugLog("CRPBABY", "yes result equality");
						gotReadPermission = true;
					}
					else
					{
						Helper.DebugLog("CRPBABY", "no.. result inequality");
					}
				}
				else
				{
					Helper.DebugLog("CRPBABY", "no.. permission inequality");
				}
			}
		}

		Helper.DebugLog("CRPBABY", "after all that .. gotReadPermission="+gotReadPermission);

		if (gotReadPermission)
		{
			Helper.DebugLog("CRPBABY", "call success");
			HandleReadPermissionSuccess();
		}
		else
		{
			Helper.DebugLog("CRPBABY", "call fail");
			HandleReadPermissionFail();
		}
	}

	private void ShowPicker()
	{
		// The chooser title is pickInstructions, and the choice comes back to onActivityResult
		// with code 0.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent thisIntent = CreateActionGetContentIntent();
				startActivityForResult(Intent.createChooser(thisIntent, pickInstructions), SELECT_IMAGE_FROM_GALLERY_CONSTANT);
			}
		});
	}

	/**
	 * Does not finish the activity itself; both callers call finish afterwards.
	 */
	private void HandlePickFailed()
	{
		ShowFailureMessage(failedToastText);
		UnityInterface.ReportPickAbortToUnity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		System.out.println("Android Picker Activity onActivityResult");

		// Success needs RESULT_OK, a non-null intent and stored image bytes. A cancelled chooser
		// or a decode failure gives the failure toast and ABORT.
		if(requestCode == SELECT_IMAGE_FROM_GALLERY_CONSTANT)
		{
			boolean succeeded = false;

			if (resultCode == RESULT_OK)
			{
				if (intent != null)
				{
					boolean imageStoreCompleted = StorePickedImageData(intent);

					if (imageStoreCompleted)
					{
						succeeded = true;
					}
				}
			}

			if (succeeded)
			{
				UnityInterface.ReportPickSuccessToUnity();
			}
			else
			{
				HandlePickFailed();
			}
		}

		// Runs for any request code, so the activity always closes once a result comes back.
		finish();
	}
	static private Intent CreateActionGetContentIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			AddLocalOnlyExtraToIntent(intent);
		}

		intent.setType("image/*");

		return intent;
	}


	private static Intent CreateActionPickIntent()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * TargetApi only lets this compile against older levels; the caller checks the SDK version
	 * before calling it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static private void AddLocalOnlyExtraToIntent(Intent intent)
	{
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	}

	/**
	 * Returns true only when the URI, the decoded bitmap and the JPEG bytes are all obtained. On
	 * false the image field keeps its old value, and exceptions from encoding are swallowed.
	 */
	private boolean StorePickedImageData(Intent data)
	{
		boolean dataStored = false;

		if (data != null)
		{
			Uri selectedImageUri = data.getData();

			if (selectedImageUri != null)
			{
				Bitmap myBitmap = GetBitmap(selectedImageUri);

				if (myBitmap != null)
				{
					try
					{
						byte[] imageAsByteArray = ConvertToByteArray(myBitmap);

						if (imageAsByteArray != null)
						{
							image = imageAsByteArray;
							dataStored = true;
						}
					}
					catch(Exception e)
					{

					}
				}
			}
		}

		return dataStored;
	}

	private Bitmap GetBitmap(Uri selectedImageUri)
	{
		Bitmap normalisedBitmap = null;

		try
		{
			// Decodes the whole image at full size before NormaliseBitmap shrinks it; any
			// exception here makes this method return null.
			Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

			normalisedBitmap = NormaliseBitmap(myBitmap, selectedImageUri);
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e.getMessage());
		}

		return normalisedBitmap;
	}

	/**
	 * Rotation is applied first, then scaling. For example, a 4000x3000 photo stored with rotation
	 * 90 gives ratio 1024/4000 = 0.256 and comes out 768 wide and 1024 tall. An image whose longer
	 * side is 1024 or less is only rotated. It returns null if either argument is null.
	 */
	private Bitmap NormaliseBitmap(Bitmap bitmap, Uri imageUri)
	{
		Bitmap updatedBitmap = null;

		if (bitmap != null && imageUri != null)
		{
			int imageRotation = Helper.GetImageRotation(this, imageUri);

			Matrix matrix = new Matrix();

			matrix.postRotate(imageRotation);

			int maxPixelDimension = 1024;

			int originalLongDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());

			if (originalLongDimension > maxPixelDimension)
			{
				float ratio = (float)maxPixelDimension / (float)originalLongDimension;

				matrix.postScale(ratio, ratio);
			}

			// The filter flag true smooths the pixels when the matrix scales or rotates.
			updatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		return updatedBitmap;
	}

	/**
	 * Encodes as JPEG at quality 95; a null bitmap gives null.
	 */
	private static byte[] ConvertToByteArray(Bitmap bitmap)
	{
		byte[] imageAsByteArray = null;

		if (bitmap != null)
		{
			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
				imageAsByteArray = bos.toByteArray();
				bos.close();
			}
			catch (IOException e)
			{

			}
		}

		return imageAsByteArray;
	}

	private void ShowFailureMessage(String failedToastText)
	{
		// A null or empty text falls back to the generic message.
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
