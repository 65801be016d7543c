/*
 * Static helpers shared by both activities. They show a toast on the UI thread, write debug logs
 * gated by a constant flag, and look up an image's rotation from content providers.
 * GetImageRotation first reads the orientation column from the URI itself. On KitKat and later it
 * then tries the MediaStore row that matches the document's ID.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

public class Helper
{
	/**
	 * While this is false, every DebugLog call does nothing; setting it true sends the messages to
	 * Log.e.
	 */
	private static final boolean ALLOW_LOGS = false;

	public static void ShowToast(final Activity activity, final String message)
	{
		// Uses the application context, so the toast is not bound to the activity, which callers
		// finish right after showing it.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void DebugLog(String PREFIX, String message)
	{
		if (ALLOW_LOGS)
		{
			Log.e(PREFIX, message);
		}
	}

	/**
	 * Returns the rotation in degrees, or 0 when none is found. The document lookup runs only when
	 * the first result is 0, and its value is used only if it is greater than 0.
	 */
	public static int GetImageRotation(Context context, Uri uri)
	{
		int imageRotation = GetImageRotationFromOrientationColumn(context, uri);

		DebugLog("CRPBABY", "imageRotation OC:"+imageRotation);

		if (imageRotation == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int docRotation = GetImageRotationFromDocumentOrientationColumn(context, uri);

			DebugLog("CRPBABY", "imageRotation DOC:"+docRotation);

			if (docRotation > 0)
			{
				imageRotation = docRotation;
			}
		}

		return imageRotation;
	}

	private static int GetImageRotationFromOrientationColumn(Context context, Uri uri)
	{
		int imageRotation = 0;

		String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
		ContentResolver contentResolver = context.getContentResolver();

		Cursor imageCursor = null;
		try
		{
			imageCursor = contentResolver.query(uri, columns, null, null, null);

			if (imageCursor != null && imageCursor.moveToFirst())
			{
				// If the provider lacks the column, getColumnIndex gives -1 and getInt throws; the
				// catch then leaves the result at 0.
				imageRotation = imageCursor.getInt(imageCursor.getColumnIndex(columns[0]));
			}
		}
		catch(Exception e)
		{
			DebugLog("CRPBABY", "GIRFOC exception:"+e.getMessage());
		}
		finally
		{
			if (imageCursor != null)
			{
				imageCursor.close();
			}
		}

		return imageRotation;
	}




	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static int GetImageRotationFromDocumentOrientationColumn(Context context, Uri uri)
	{
		int imageRotation = 0;

		String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
		ContentResolver contentResolver = context.getContentResolver();

		Cursor imageCursor = null;
		try
		{
			// Document IDs have the form "type:id", so "image:42" yields "42". A URI that is not a
			// document URI, or an ID without a colon, throws, and the catch turns that into 0.
			String wholeId = DocumentsContract.getDocumentId(uri);

			String documentId = wholeId.split(":")[1];

			imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " = ?", new String[]{documentId}, null);

			if (imageCursor != null && imageCursor.moveToFirst())
			{
				// Index 0 works because the query asks for only the orientation column.
				imageRotation = imageCursor.getInt(0);
			}
		}
		catch(Exception e)
		{
			DebugLog("CRPBABY", "GIRFDOC exception:"+e.getMessage());
		}
		finally
		{
			if (imageCursor != null)
			{
				imageCursor.close();
			}
		}

		return imageRotation;
	}
}
