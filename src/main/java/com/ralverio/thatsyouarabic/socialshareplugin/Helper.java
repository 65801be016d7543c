/*
 * Static helpers for the share plugin: copying files, creating target File objects in a directory,
 * writing a Bitmap as JPEG, choosing a version-dependent intent flag, showing toasts and logging.
 * The activity uses PrepareNewFileContainer and SaveBitmapToFile to put a share image on disk, and
 * uses the flag and version checks when it builds the send intent. File copies run from
 * DuplicateFile to CopyFileToDirectory to CopyFileToFile. Debug logging depends on the shared
 * static log flag, while error logging is always written.
 */
package com.ralverio.thatsyouarabic.socialshareplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Helper {
    public static final String TAG = "SocialShareActivity";
    /**
     * Shared, mutable switch read by both DebugLog overloads; SetLogEnabled changes it for every
     * caller, and DebugLogError ignores it.
     */
    public static boolean log = true;

    public static void ShowToast(final Activity zActivity, final String zMessage) {
        // The toast is posted through runOnUiThread so callers on any thread can use this; the
        // Toast itself is built on the application context.
        zActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(zActivity.getApplicationContext(), zMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns null only when the source path does not exist; otherwise it returns the path of the
     * copy in the destination folder, which keeps the source's file name.
     */
    public static String DuplicateFile(String zFilePath, File zDestinationFolder) {
        File file = new File(zFilePath);
        if (!file.exists()) {
            return null;
        }
        File newFile = CopyFileToDirectory(file, zDestinationFolder, file.getName());
        return newFile.getPath();
    }

    private static File CopyFileToDirectory(File zFile, File zDestinationFolder, String zNewFilename) {
        DebugLog("Attempting to copy file" + zFile.getPath());
        DebugLog("To directory" + zDestinationFolder);
        DebugLog("With new name" + zNewFilename);
        File newFile = PrepareNewFileContainer(zDestinationFolder, zNewFilename);

        if (newFile.exists()) {
            DebugLog("Target file already exists, this will overwrite");
            // Copying a file onto itself would truncate it as soon as the output stream opens, so
            // the same-path case returns without touching the file.
            if (zFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                DebugLog("Target file is the same as destination file, doing nothing");
                return newFile;
            }
        }

        CopyFileToFile(zFile, newFile);

        return newFile;
    }

    private static boolean CopyFileToFile(File zFile, File zDestinationFile) {
        DebugLog("Attempting to copy file" + zFile.getPath());
        DebugLog("To file" + zDestinationFile.getPath());

        // Each stream and channel is recorded as soon as it opens, so the finally block closes
        // exactly what was opened, even when a later open throws.
        List<Closeable> closeables = new ArrayList<Closeable>();
        try {
            FileInputStream fis = new FileInputStream(zFile);
            closeables.add(fis);
            FileOutputStream fos = new FileOutputStream(zDestinationFile);
            closeables.add(fos);
            FileChannel fic = fis.getChannel();
            closeables.add(fic);
            FileChannel foc = fos.getChannel();
            closeables.add(foc);
            // Copies fic.size() bytes into the destination, starting at its position 0, in a
            // single transferFrom call.
            foc.transferFrom(fic, 0, fic.size());
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogError("Exception in copying file: " + e.getMessage());
            return false;
        } finally {
            for (Closeable thisCloseable : closeables) {
                CloseQuietly(thisCloseable);
            }
        }

        DebugLog("New file is" + zDestinationFile.getPath());
        DebugLog("New file exists?" + zDestinationFile.exists());
        // True means the destination exists after the copy; false is also returned, after logging,
        // when any step above threw.
        return zDestinationFile.exists();
    }

    /**
     * Close errors are caught and logged so that one failed close does not stop the loop from
     * closing the rest.
     */
    private static void CloseQuietly(Closeable zCloseable) {
        if (zCloseable != null) {
            try {
                zCloseable.close();
            } catch (Exception ex) {
                DebugLogError("Exception closing closeable " + ex);
            }
        }
    }

    /**
     * Only makes sure the directory exists and builds the File object; no file is created here,
     * and an existing file with that name stays for the caller's write to overwrite.
     */
    public static File PrepareNewFileContainer(File zDirectory, String zNewFilename) {
        DebugLog("Preparing file container for " + zNewFilename + " in " + zDirectory.getPath());

        // mkdirs also creates missing parent directories and does nothing when the directory
        // already exists.
        zDirectory.mkdirs();
        File newFile = new File(zDirectory, zNewFilename);

        if (newFile.exists()) {
            DebugLog("File already exists and may be overwritten " + newFile.getPath());
        }

        return newFile;
    }

    /**
     * Writes the bitmap as JPEG at quality 95 and returns true only if compress reported success
     * and the file then exists. A null bitmap makes compress throw, and the catch turns that into
     * false.
     */
    public static boolean SaveBitmapToFile(Bitmap zBitmapImage, File zDestinationFile) {
        DebugLog("Attempting to save bitmap to file" + zDestinationFile.getPath());

        boolean success = false;
        try {
            FileOutputStream fos = new FileOutputStream(zDestinationFile);
            success = zBitmapImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
            fos.close();

            if (success && zDestinationFile.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogError("Exception in saving bitmap to file: " + e.getMessage());
        }

        return false;
    }

    /**
     * API 21 and later get FLAG_ACTIVITY_NEW_DOCUMENT; older releases get the deprecated
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, each in its own method under its own annotation.
     */
    public static void ApplyActivityFlagToSendIntent(Intent zSendIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApplyActivityFlagToSendIntent_Api21(zSendIntent);
        } else {
            ApplyActivityFlagToSendIntent_PreApi21(zSendIntent);
        }
    }

    /**
     * Chooses between a FileProvider content URI and a file URI, because Android N and later
     * reject file URIs that an app targeting N or higher passes to other apps.
     */
    public static boolean AndroidVersionAtLeastNougat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void ApplyActivityFlagToSendIntent_Api21(Intent zSendIntent) {
        zSendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    @SuppressWarnings({"deprecation"})
    private static void ApplyActivityFlagToSendIntent_PreApi21(Intent zSendIntent) {
        zSendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }

    public static void SetLogEnabled(boolean zLog) {
        log = zLog;
    }

    public static void DebugLog(String zString) {
        if (log) {
            Log.d(TAG, zString);
        }
    }

    /**
     * String.format runs before the flag is checked, so the formatting cost and any format
     * exception occur even when logging is off.
     */
    public static void DebugLog(String zString, Object... args) {
        String output = String.format(zString, args);
        DebugLog(output);
    }

    public static void DebugLogError(String zString) {
        Log.e(TAG, zString);
    }
}
