/*
 * Shares a 40 by 30 JPEG with a caption through UnityInterface, then builds the
 * SocialShareActivity the host was asked to start. It checks that the activity opens a chooser
 * around a send intent carrying the text, the subject and a file-provider stream whose image
 * decodes back to the same width. It also checks how cached share images are pruned and what the
 * plugin reports to Unity through PluginsTest. The second test starts the screen with no extras at
 * all.
 */
package com.ralverio.thatsyouarabic.socialshareplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.draverex.iwyksigparty.PluginsTest;
import com.draverex.iwyksigparty.camerarollplugin.CameraRollTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sharesTheImageThroughTheFileProviderKeepingTenCached() throws Exception {
        File cache = host.getExternalCacheDir();
        // The twelve old ShareImage files plus the one this share writes make 13 candidates, and
        // ten must remain afterwards.
        for (int i = 0; i < 12; i++) {
            new File(cache, String.format("ShareImage_old%02d.jpg", i)).createNewFile();
        }
        UnityInterface.ShareImageWithCaption(host, CameraRollTest.jpeg(40, 30), "Look!", "Subject", "Share with", "Failed");
        SocialShareActivity share = Robolectric.buildActivity(SocialShareActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SocialShareActivity.FILE_PROVIDER_IDENTIFIER, uri.getAuthority());
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
        }
        assertEquals(10, cache.listFiles(new PrefixFileFilter("ShareImage")).length);
        assertTrue(share.isFinishing());
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(UNKNOWN)", PluginsTest.lastUnityMessage());
    }

    @Test
    public void noExtrasAborts() {
        // With no extras there is no image, caption or failure text, so the screen gives up with
        // its own toast and reports ABORT to Unity.
        Robolectric.buildActivity(SocialShareActivity.class).setup();
        assertEquals("Sharing failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(ABORT)", PluginsTest.lastUnityMessage());
    }
}
