/*
 * Short-lived activity that turns image bytes from its launching intent into a JPEG in the
 * external cache and hands that file to other apps through a share chooser. onCreate reads the
 * extras into fields, prunes old cached share images, saves the new one under a timestamped name,
 * turns the file into a URI and starts an ACTION_SEND chooser. It then finishes at once and
 * reports to Unity through UnityInterface; on failure it shows a toast and reports an abort
 * instead. The text extras are kept in fields because the chooser runnable and the failure message
 * read them after onCreate has set them.
 */
package com.ralverio.thatsyouarabic.socialshareplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SocialShareActivity extends Activity {
    public static final String IDENTIFIER = "com.ralverio.thatsyouarabic.socialshareplugin.SOCIAL_SHARE_ACTIVITY";
    /**
     * Must equal the authority of a FileProvider registered for the app, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER_IDENTIFIER = "com.ralverio.thatsyouarabic.socialshareplugin.sharefileprovider";

    public static final String EXTRA_IMAGE_BYTES = "com.ralverio.thatsyouarabic.socialshareplugin.IMAGE_BYTES";
    public static final String EXTRA_CAPTION_TEXT = "com.ralverio.thatsyouarabic.socialshareplugin.CAPTION_TEXT";
    public static final String EXTRA_EMAIL_SUBJECT_TEXT = "com.ralverio.thatsyouarabic.socialshareplugin.EMAIL_SUBJECT_TEXT";
    public static final String EXTRA_CHOOSER_INSTRUCTIONS = "com.ralverio.thatsyouarabic.socialshareplugin.CHOOSER_INSTRUCTIONS";
    public static final String EXTRA_FAILED_TOAST_TEXT = "com.ralverio.thatsyouarabic.socialshareplugin.FAILED_TOAST_TEXT";

    /**
     * Used when the failure-text extra is missing or empty, since TextUtils.isEmpty treats null
     * and an empty string alike.
     */
    private static final String FALLBACK_FAILED_TOAST_TEXT = "Sharing failed.";

    public static final String TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX = "ShareImage";
    /**
     * The cap counts the file about to be written, so pruning leaves at most 9 cached images
     * before each save.
     */
    private static final int MAX_NUM_CACHED_IMAGES = 10;
    private String captionText;
    private String emailSubjectText;
    private String chooserInstructions;
    private String failedToastText;

    @Override
    protected void onCreate(Bundle zSavedInstanceState) {
        super.onCreate(zSavedInstanceState);
        Helper.DebugLog("Android Share Activity onCreate");

        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to share, so the activity fails at once: it shows a
        // toast, finishes and reports an abort.
        if (extras == null) {
            Helper.DebugLogError("Error: Empty bundle received in SocialShareActivity");
            HandleFailure();
        } else {
            chooserInstructions = extras.getString(EXTRA_CHOOSER_INSTRUCTIONS);
            failedToastText = extras.getString(EXTRA_FAILED_TOAST_TEXT);
            captionText = extras.getString(EXTRA_CAPTION_TEXT);
            emailSubjectText = extras.getString(EXTRA_EMAIL_SUBJECT_TEXT);

            byte[] imageBytes = extras.getByteArray(EXTRA_IMAGE_BYTES);

            // decodeByteArray returns null for bytes it cannot decode; SaveBitmapToFile then
            // catches the resulting exception and returns false, which leads to the failure branch
            // below.
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // Pruning happens inside this call before the new name is made, so the count check
            // never includes the new file.
            File newFile = CreateFileContainerForNewTemporaryImage();
            boolean saveSucceeded = Helper.SaveBitmapToFile(bitmapImage, newFile);

            if (saveSucceeded && newFile.exists()) {
                ShareImageToOtherApps(newFile);
                // onCreate runs on the UI thread, so the runOnUiThread call in
                // ShareImageToOtherApps starts the chooser immediately, before this finishes the
                // activity and reports completion; the user's choice is never awaited.
                HandleCompletion();
            } else {
                Helper.DebugLogError("Failed to cache image to disk");
                HandleFailure();
            }
        }
    }

    private static Intent CreateActionSendIntent(Uri zImageUri, String zCaptionText, String zEmailSubjectText) {
        Helper.DebugLog("Generate ACTION_SEND intent for send action");
        Intent newIntent = new Intent(Intent.ACTION_SEND);

        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // image/jpeg matches the JPEG format that SaveBitmapToFile writes.
        newIntent.setType("image/jpeg");
        newIntent.putExtra(Intent.EXTRA_STREAM, zImageUri);
        newIntent.putExtra(Intent.EXTRA_TEXT, zCaptionText);
        newIntent.putExtra(Intent.EXTRA_SUBJECT, zEmailSubjectText);

        // setFlags replaces every flag set so far and keeps only the read grant, to which
        // ApplyActivityFlagToSendIntent then adds its version-specific flag.
        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Helper.ApplyActivityFlagToSendIntent(newIntent);

        return newIntent;
    }

    private void ShareImageToOtherApps(File zImageFile) {
        Helper.DebugLog("sharing image, path: " + zImageFile.getPath());
        // Dividing the length by 1024.0f logs kilobytes, so a 51200-byte file shows as 50.0kb.
        Helper.DebugLog("sharing image, file size: " + (zImageFile.length() / 1024.0f) + "kb");

        Uri imageUri = GenerateUriForImage(zImageFile);
        ShareImageToOtherApps(imageUri);
    }

    private void ShareImageToOtherApps(final Uri zImageUri) {
        Helper.DebugLog("sharing image, uri: " + zImageUri);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent thisIntent = CreateActionSendIntent(zImageUri, captionText, emailSubjectText);
                // The read grant lets the receiving app open the content URI produced by the
                // FileProvider.
                thisIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Helper.DebugLog("About to execute the chooser");
                startActivity(Intent.createChooser(thisIntent, chooserInstructions));
            }
        });
    }

    private void HandleCompletion() {
        Helper.DebugLog("Handling share completion result");

        finish();
        UnityInterface.ReportCompletionToUnity();
    }

    private void HandleFailure() {
        Helper.DebugLog("Handling failed share result");

        ShowFailureMessage();

        finish();
        UnityInterface.ReportAbortToUnity();
    }

    /**
     * Keeps the cache under the cap by deleting the oldest ShareImage files. The names put a
     * yyyyMMdd_HHmm_ssSSS timestamp after the shared prefix, so sorting by path puts older files
     * first. Example: with 12 cached files, 9 may stay, so the first 3 in sorted order are
     * deleted.
     */
    private void MakeRoomForTemporaryImage() {
        Helper.DebugLog("Making room for a new temporary image");

        File cacheDirectory = getExternalCacheDir();
        File[] cacheFiles = cacheDirectory.listFiles(new PrefixFileFilter(TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX));

        // listFiles returns null when the directory cannot be listed, and in that case nothing is
        // pruned.
        if (cacheFiles != null) {
            Helper.DebugLog("Found temp images already in cache, num: " + cacheFiles.length + "/" + MAX_NUM_CACHED_IMAGES);
            if (cacheFiles.length >= MAX_NUM_CACHED_IMAGES) {
                Arrays.sort(cacheFiles);

                final int numFilesAllowedToExist = MAX_NUM_CACHED_IMAGES - 1;
                final int numFilesToDelete = (cacheFiles.length - numFilesAllowedToExist);

                Helper.DebugLog("Deleting " + numFilesToDelete + " cached files");

                for (int i = 0; i < numFilesToDelete; ++i) {
                    cacheFiles[i].delete();
                }
            }
        }
    }

    /**
     * Android N and later get a content URI from the FileProvider; earlier versions get a plain
     * file URI to the same cached file.
     */
    private Uri GenerateUriForImage(File zImageFile) {
        Helper.DebugLog("Generate uri for image at path: " + zImageFile.getPath());

        Uri fileURI;

        if (Helper.AndroidVersionAtLeastNougat()) {
            fileURI = FileProvider.getUriForFile(this, FILE_PROVIDER_IDENTIFIER, zImageFile);
            Helper.DebugLog("nougat+ detected" + fileURI);
        } else {
            fileURI = Uri.fromFile(zImageFile);
            Helper.DebugLog("not nougat detected" + fileURI);
        }

        return fileURI;
    }

    private File CreateFileContainerForNewTemporaryImage() {
        Helper.DebugLog("Creating container for new temporary image");

        MakeRoomForTemporaryImage();
        String newFilename = GenerateFilenameForNewTemporaryImage();
        Helper.DebugLog("New temporary image will be called " + newFilename);

        return Helper.PrepareNewFileContainer(getExternalCacheDir(), newFilename);
    }

    /**
     * Builds ShareImage_, then the local time in yyyyMMdd_HHmm_ssSSS form, then .jpg; the fields
     * run from most to least significant, so sorting by name follows creation time.
     */
    private String GenerateFilenameForNewTemporaryImage() {
        Date now = new GregorianCalendar().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS", Locale.getDefault());
        String localTime = dateFormat.format(now);
        String newFilename = TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX + "_" + localTime + ".jpg";

        return newFilename;
    }

    /**
     * Falls back to the built-in text when no failure text was supplied, which includes the case
     * where the extras were missing and the field was never set.
     */
    private void ShowFailureMessage() {
        if (TextUtils.isEmpty(failedToastText)) {
            Helper.ShowToast(this, FALLBACK_FAILED_TOAST_TEXT);
        } else {
            Helper.ShowToast(this, failedToastText);
        }
    }


}
