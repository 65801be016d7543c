/*
 * Drives each Unity plug-in and then the companion SDK from one Robolectric test, in the order a
 * game would call them, and prints each call's result. A bare Activity is the host. Whenever a
 * plug-in starts an Activity of its own, startRequested takes that intent from the host's shadow
 * and builds the Activity, so the plug-in's flow carries on. print first writes the messages
 * logged under UnityPlayer.TAG since the previous print, tracked by messagesShown, so each result
 * appears after the messages it caused. runCompanionSdk then signs in, discovers, connects, types
 * on the remote keyboard and disconnects, all through a Screens helper.
 */
package com.ralverio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.widget.EditText;

import com.draverex.iwyksigparty.androidpermissions.PermissionRequestActivity;
import com.draverex.iwyksigparty.camerarollplugin.CameraRollPickerActivity;
import com.draverex.iwyksigparty.camerarollplugin.CameraRollSaveActivity;
import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilRemoteOskActivity;
import com.ralverio.companionutil.CompanionUtilRemoteOskData;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.ConsoleStandIn;
import com.ralverio.companionutil.Screens;
import com.ralverio.thatsyouarabic.socialshareplugin.SocialShareActivity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part: a host Activity calls each plug-in, then the companion SDK, as the game's scripts
 * would, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The host Activity passed to the plug-in calls; run sets it first, and startRequested reads
     * the intents it started.
     */
    private Activity host;
    /**
     * Counts the UnityPlayer.TAG log entries that print has already written; it only grows, so
     * each message is printed once.
     */
    private int messagesShown;

    /** Prints the messages that the plug-ins sent to Unity since the last call, then a call's result. */
    private void print(String what, Object result) {
        // The list holds every entry logged under the tag during the test, so the loop starts at
        // messagesShown rather than at 0.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        while (messagesShown < messages.size()) {
            System.out.println("[unity] UnitySendMessage " + messages.get(messagesShown++).msg);
        }
        System.out.println("[game] " + what + " -> " + result);
    }

    /** Starts the Activity that a plug-in asked for, as Android would. */
    private <T extends Activity> T startRequested(Class<T> type) {
        // Each call must follow the plug-in call that started the Activity, because it takes the
        // host's next started intent. That intent goes to buildActivity so the Activity sees the
        // plug-in's extras, and setup runs it through create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void run() throws Exception {
        // A bare Activity, set up through resume, is what every host-taking plug-in call receives.
        host = Robolectric.buildActivity(Activity.class).setup().get();

        print("GetDeviceLanguageCode()", com.draverex.iwyksigparty.deviceinfoplugin.UnityInterface.GetDeviceLanguageCode());

        String camera = Manifest.permission.CAMERA;
        print("GetPermission(CAMERA)", com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermission(host, camera));
        // The request code 1 passed here is repeated in the simulated answer below.
        com.draverex.iwyksigparty.androidpermissions.UnityInterface.RequestPermission(host, camera, 1, "PermissionsReceiver", "OnPermissionResult");
        PermissionRequestActivity request = startRequested(PermissionRequestActivity.class);
        // Answers as the system dialog would: one permission with result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        request.onRequestPermissionsResult(1, new String[] {camera}, new int[] {0});
        // Flushes the UnitySendMessage calls the answer caused; "granted" is the value fed in
        // above, not one read back.
        print("RequestPermission(CAMERA) answered", "granted");
        print("GetPermissionRequestResult(CAMERA)", com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermissionRequestResult(camera));
        print("GetHavePermanentlyDismissedPermission(CAMERA)", com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetHavePermanentlyDismissedPermission(host, camera));
        com.draverex.iwyksigparty.androidpermissions.UnityInterface.OpenAppSettingsPage(host);
        // OpenAppSettingsPage only starts an intent, so the intent taken from the host's shadow is
        // what gets printed.
        print("OpenAppSettingsPage()", shadowOf(host).getNextStartedActivity());

        // READ_EXTERNAL_STORAGE is granted up front on the application's shadow, as if the user
        // had already allowed it.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        com.draverex.iwyksigparty.camerarollplugin.UnityInterface.InvokeImageGallery(host, "Pick a photo", "No photo");
        CameraRollPickerActivity picker = startRequested(CameraRollPickerActivity.class);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Robolectric decodes no real image, so the bitmap factory is told that this URI is 3000
        // by 2000 pixels.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 3000, 2000);
        // Completes the picker's own startActivityForResult as the gallery app would, with
        // RESULT_OK and the photo URI as the data.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        byte[] picked = com.draverex.iwyksigparty.camerarollplugin.UnityInterface.GetPickedImage();
        print("GetPickedImage()", picked.length + " bytes of JPEG");

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 48 bitmap compressed at quality 90 gives real JPEG bytes, which are used
        // for both the save and the share.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        com.draverex.iwyksigparty.camerarollplugin.UnityInterface.SaveToGallery(host, jpeg.toByteArray(), "Pictures/Party", "Saved", "Not saved");
        // The built Activity is not kept. Its outcome is read from the latest toast, which should
        // show one of the two messages passed to SaveToGallery.
        startRequested(CameraRollSaveActivity.class);
        print("SaveToGallery() toast", ShadowToast.getTextOfLatestToast());

        print("GetConnectedToWifi()", com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetConnectedToWifi(host));
        print("GetLocalWifiIPAddress()", com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetLocalWifiIPAddress(host));
        print("CanAccessConnectionInfo()", com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.CanAccessConnectionInfo());
        print("ConnectionInfo()", com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.ConnectionInfo(host));
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.SetWifiNetInterface(host);
        // Logging is switched on before OutputAllWifiInterfaces, so its lines land under the
        // plug-in's TAG; the printed count is the number of entries under that TAG.
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.SetLogEnabled(true);
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.OutputAllWifiInterfaces();
        print("OutputAllWifiInterfaces()", ShadowLog.getLogsForTag(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.TAG).size() + " interfaces logged");

        com.ralverio.thatsyouarabic.socialshareplugin.UnityInterface.ShareImageWithCaption(host, jpeg.toByteArray(), "Look at this", "Party", "Share with", "Share failed");
        SocialShareActivity share = startRequested(SocialShareActivity.class);
        // The intent that SocialShareActivity starts carries the send intent in EXTRA_INTENT, as
        // Intent.createChooser does; its stream and text extras are printed.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        print("ShareImageWithCaption() shares", send.getParcelableExtra(Intent.EXTRA_STREAM) + " with \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        com.draverex.iwyksigparty.AppControl.UnityInterface.MoveAppToBackground(host);
        // isTaskMovedToBack turns true once moveTaskToBack has been called on the host.
        print("MoveAppToBackground()", shadowOf(host).isTaskMovedToBack());

        runCompanionSdk();
    }

    /** The companion SDK as a game calls it, against the console and sign-in stand-ins on this machine only. */
    private void runCompanionSdk() throws Exception {
        // The console's "12345678" matches the PIN queued in screens.pins before connecting; the
        // console is closed in the finally block.
        ConsoleStandIn console = new ConsoleStandIn("Living Room", "12345678", "", false);
        // Per the first print label, bound() leaves the manager bound, with its initial info set,
        // before any SDK call.
        Screens screens = new Screens().bound();
        CompanionUtilManager manager = screens.manager;
        // One title id list, used for both discovery and connectAndStartGame.
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA12345_00"));
        try {
            print("bindService() and setInitialInfo()", "bound");
            manager.signin();
            // screens.finish with a request code yields that request's result data, which is cast
            // to the type that request returns.
            print("signin() error", ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN)).getError());
            print("getOnlineId()", manager.getOnlineId());

            manager.startDiscovery(titles);
            Message found = null;
            // Discovery reports through a Message. The loop idles, then polls screens.notices for
            // up to 10 ms, skips any other notice, and repeats with no overall limit until a
            // NOTIFY_DISCOVERY arrives.
            while (found == null || found.what != CompanionUtilManager.NOTIFY_DISCOVERY) {
                Screens.idle();
                found = screens.notices.poll(10, TimeUnit.MILLISECONDS);
            }
            // found.obj carries the discovery result; each server in it is printed.
            for (CompanionUtilServerData server : ((CompanionUtilDiscoveryResult) found.obj).getServers()) {
                print("startDiscovery() found", server.getName() + " at " + server.getIpAddress() + ":" + server.getPort());
            }

            // The PIN is queued before connectAndStartGame, so it is already there when the
            // connect screen needs it.
            screens.pins.add("12345678");
            manager.connectAndStartGame(titles);
            CompanionUtilServerData connected = (CompanionUtilServerData) screens.finish(CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME);
            print("connectAndStartGame() error", connected.getError() + ", running " + connected.getRunningAppName()
                + ", title " + connected.getConnectableGameNpTitleId());

            // The console's keyboard starts with "Hello", which is the text the player below waits
            // for.
            console.setKeyboardText("Hello");
            // The remote keyboard field stays disabled until the console's initial text is loaded.
            // So the player acts only once the field is enabled and reads "Hello": it appends "
            // party" and presses Enter, which makes the returned text "Hello party".
            screens.player = screen -> {
                EditText text = screen.findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
                if (text.isEnabled() && text.getText().toString().equals("Hello")) {
                    text.append(" party");
                    ((CompanionUtilRemoteOskActivity) screen).onButtonEnterClick(null);
                }
            };
            manager.openRemoteOsk();
            print("openRemoteOsk() text", ((CompanionUtilRemoteOskData) screens.finish(CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK)).getText());
            // The console's own keyboard text, to compare with the text the keyboard screen
            // returned.
            print("console keyboard text", console.keyboardText());

            manager.disconnect();
            print("disconnect()", screens.finish(CompanionUtilManager.REQUEST_DISCONNECT));
        } finally {
            // Closes screens before the console, and does so even when a step throws.
            screens.close();
            console.close();
        }
    }
}
