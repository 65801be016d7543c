/*
 * Drives the camera roll plugin through its two flows: picking an image through
 * CameraRollPickerActivity, and saving JPEG bytes through CameraRollSaveActivity. Each flow calls
 * a static UnityInterface method on the host, captures the intent it starts, and builds that
 * activity from the intent. The test then feeds it permission or activity results. Outcomes are
 * checked through PluginsTest.lastUnityMessage, toasts, files under external storage and broadcast
 * intents.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.draverex.iwyksigparty.PluginsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraRollTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Compresses a blank ARGB_8888 bitmap of the given size to JPEG at quality 90 and returns the
     * bytes, giving a small valid payload for SaveToGallery.
     */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * "Pick one" becomes the chooser title, and "Pick failed" is the toast shown when picking
     * aborts. The picker activity is built from the intent the plugin started on the host.
     */
    private CameraRollPickerActivity startPicker() {
        UnityInterface.InvokeImageGallery(host, "Pick one", "Pick failed");
        return Robolectric.buildActivity(CameraRollPickerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pickedImageIsShrunkAndReported() {
        // With the read permission already granted, the picker skips the permission request and
        // opens the chooser at once.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The hints make a decode of this URI report 2048 by 1024 without any real image content
        // behind it.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 2048, 1024);
        CameraRollPickerActivity picker = startPicker();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pick one", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // Returns RESULT_OK with the picked URI as data, as a gallery app would.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("CameraRollPluginReceiver.OnImagePickCompleted(SUCCESS)", PluginsTest.lastUnityMessage());
        // GetPickedImage holds the encoded result. It is fetched twice here, once for the bytes
        // and once for their length.
        Bitmap image = BitmapFactory.decodeByteArray(UnityInterface.GetPickedImage(), 0, UnityInterface.GetPickedImage().length);
        // A 2048 by 1024 source comes back as 1024 by 512, so both sides are halved and the 2:1
        // aspect ratio is kept.
        assertEquals(1024, image.getWidth());
        assertEquals(512, image.getHeight());
    }

    @Test
    public void cancelOrRefusedPermissionAborts() {
        CameraRollPickerActivity picker = startPicker();
        // Without a grant, the picker first asks for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // A denial (-1) for request code 52 aborts the pick: Unity gets ABORT and the failure text
        // is shown as a toast.
        picker.onRequestPermissionsResult(52, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {-1});
        assertEquals("CameraRollPluginReceiver.OnImagePickCompleted(ABORT)", PluginsTest.lastUnityMessage());
        assertEquals("Pick failed", ShadowToast.getTextOfLatestToast());

        // The toast history is reset so the next check sees a new toast, not the one left from the
        // denial.
        ShadowToast.reset();
        picker = startPicker();
        // A grant (0) lets the chooser open. Cancelling the chooser with no data then produces the
        // same ABORT message and toast.
        picker.onRequestPermissionsResult(52, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {0});
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("CameraRollPluginReceiver.OnImagePickCompleted(ABORT)", PluginsTest.lastUnityMessage());
        assertEquals("Pick failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToGalleryWritesAJpegAndScansIt() {
        // The folder is relative to the external storage directory, and the success and failure
        // texts become toasts.
        UnityInterface.SaveToGallery(host, jpeg(64, 32), "Pictures/Party", "Saved!", "Not saved");
        // Setting up the save activity from the captured intent is what performs the write.
        Robolectric.buildActivity(CameraRollSaveActivity.class, shadowOf(host).getNextStartedActivity()).setup();

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Party").listFiles();
        // Exactly one file is expected in the folder, and it must decode as an image.
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        // The first broadcast asks the media scanner to index the new file by its file URI. Only
        // after that is the "Saved!" toast expected.
        Intent scan = shadowOf(host.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }
}
