/*
 * Bridge between Unity and the share activity. ShareImageWithCaption packs the image bytes and
 * texts into intent extras, using SocialShareActivity's key constants, and starts that activity
 * from the caller's activity. The activity later calls one of the two report methods, which send a
 * result-code string to the OnShareCompleted method of the Unity game object named
 * SocialSharePluginReceiver.
 */
package com.ralverio.thatsyouarabic.socialshareplugin;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class UnityInterface {
    private static final String CALLBACK_GAME_OBJECT = "SocialSharePluginReceiver";
    private static final String CALLBACK_METHOD = "OnShareCompleted";

    private static final String ABORT_RESULT_CODE = "ABORT";
    private static final String UNKNOWN_RESULT_CODE = "UNKNOWN";

    public static void ShareImageWithCaption(Activity mainActivity, byte[] zImageBytes, String zCaptionText, String zEmailSubjectText, String zChooserInstructions, String zFailedToastText) {
        Helper.DebugLog("Android - Share Image with Caption");
        Helper.DebugLog("Passed mainActivity, is it null? " + (mainActivity == null));

        Intent intent = CreateSocialShareActivityIntent(zImageBytes, zCaptionText, zEmailSubjectText, zChooserInstructions, zFailedToastText);
        // setClass makes the intent explicit, so SocialShareActivity is the target whatever action
        // string the intent carries.
        intent.setClass(mainActivity, SocialShareActivity.class);

        Helper.DebugLog("Starting SocialShare Activity");
        mainActivity.startActivity(intent);
    }

    public static void SetLogEnabled(boolean zLog) {
        Helper.SetLogEnabled(zLog);
    }

    private static Intent CreateSocialShareActivityIntent(byte[] zImageBytes, String zCaptionText, String zEmailSubjectText, String zChooserInstructions, String zFailedToastText) {
        Intent newIntent = new Intent(SocialShareActivity.IDENTIFIER);

        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newIntent.putExtra(SocialShareActivity.EXTRA_IMAGE_BYTES, zImageBytes);
        newIntent.putExtra(SocialShareActivity.EXTRA_CAPTION_TEXT, zCaptionText);
        newIntent.putExtra(SocialShareActivity.EXTRA_EMAIL_SUBJECT_TEXT, zEmailSubjectText);
        newIntent.putExtra(SocialShareActivity.EXTRA_CHOOSER_INSTRUCTIONS, zChooserInstructions);
        newIntent.putExtra(SocialShareActivity.EXTRA_FAILED_TOAST_TEXT, zFailedToastText);

        return newIntent;
    }

    /**
     * Sends UNKNOWN because the activity reports as soon as the chooser has started and cannot
     * tell whether anything was shared.
     */
    public static void ReportCompletionToUnity() {
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, UNKNOWN_RESULT_CODE);
    }

    /**
     * Sends ABORT when the activity got no extras or could not cache the image.
     */
    public static void ReportAbortToUnity() {
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE);
    }
}
