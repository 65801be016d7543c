/*
 * Exercises the Unity-facing static entry points of several small plugins against a host Activity,
 * and checks their effects through Robolectric shadows: the default locale, the task being moved
 * back, the permission request flow through PermissionRequestActivity, the app settings intent,
 * and Wi-Fi connectivity and binding. Answers sent to Unity are read back from ShadowLog by
 * lastUnityMessage, which CameraRollTest also uses. JUnit creates a new instance for each test, so
 * each test gets its own freshly set-up host.
 */
package com.draverex.iwyksigparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.draverex.iwyksigparty.androidpermissions.PermissionRequestActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * setup() takes the activity through create, start and resume, so the plugins receive a live,
     * resumed Activity.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the text of the newest entry logged under UnityPlayer.TAG, or null if none was
     * logged. The assertions compare it with strings of the form Receiver.Method(ARG), so they
     * rely on Unity messages being logged under that tag.
     */
    public static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void deviceLanguageCodeIsTheDefaultLocale() {
        // setDefault changes the default locale for the whole JVM. Language "ar" and country "EG"
        // are expected back joined by an underscore, giving "ar_EG".
        Locale.setDefault(new Locale("ar", "EG"));
        assertEquals("ar_EG", com.draverex.iwyksigparty.deviceinfoplugin.UnityInterface.GetDeviceLanguageCode());
    }

    @Test
    public void moveAppToBackground() {
        com.draverex.iwyksigparty.AppControl.UnityInterface.MoveAppToBackground(host);
        assertTrue(shadowOf(host).isTaskMovedToBack());
    }

    @Test
    public void requestPermissionReportsAndStoresTheAnswer() {
        String camera = Manifest.permission.CAMERA;
        // Both lookups give -1 at first: Robolectric denies permissions until they are granted,
        // and no request result has been stored yet.
        assertEquals(-1, com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermission(host, camera));
        assertEquals(-1, com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermissionRequestResult(camera));

        // The plugin only starts PermissionRequestActivity. The test rebuilds that activity from
        // the captured intent, and its setup issues the real request with code 7 for CAMERA.
        com.draverex.iwyksigparty.androidpermissions.UnityInterface.RequestPermission(host, camera, 7, "PermissionReceiver", "OnPermission");
        Intent started = shadowOf(host).getNextStartedActivity();
        PermissionRequestActivity request = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        assertEquals(7, shadowOf(request).getLastRequestedPermission().requestCode);
        assertEquals(camera, shadowOf(request).getLastRequestedPermission().requestedPermissions[0]);

        // A grant result of 0 (granted) produces the SUCCESS message, stores 0 as the request
        // result, and finishes the request activity.
        request.onRequestPermissionsResult(7, new String[] {camera}, new int[] {0});
        assertEquals("PermissionReceiver.OnPermission(SUCCESS)", lastUnityMessage());
        assertEquals(0, com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermissionRequestResult(camera));
        assertTrue(request.isFinishing());

        // Empty permission and result arrays are reported to the same receiver as FAILED.
        request.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("PermissionReceiver.OnPermission(FAILED)", lastUnityMessage());

        // GetPermission follows the actual grant state, so it turns to 0 only after the shadow
        // application grants CAMERA.
        shadowOf(host.getApplication()).grantPermissions(camera);
        assertEquals(0, com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetPermission(host, camera));
    }

    @Test
    public void permanentlyDismissedAndSettingsPage() {
        String mic = Manifest.permission.RECORD_AUDIO;
        // With no rationale flag set, the permission counts as permanently dismissed. Once the
        // rationale flag is set to true, the answer flips to false.
        assertTrue(com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetHavePermanentlyDismissedPermission(host, mic));
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        assertFalse(com.draverex.iwyksigparty.androidpermissions.UnityInterface.GetHavePermanentlyDismissedPermission(host, mic));

        com.draverex.iwyksigparty.androidpermissions.UnityInterface.OpenAppSettingsPage(host);
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
    }

    @Test
    public void wifiAddressNeedsAConnectedWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with default networks. Removing them all means neither Wi-Fi check
        // can find a connection.
        for (android.net.Network network : cm.getAllNetworks()) {
            shadowOf(cm).removeNetwork(network);
        }
        assertFalse(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetConnectedToWifi(host));
        assertNull(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetLocalWifiIPAddress(host));

        // Builds a connected, available TYPE_WIFI NetworkInfo with subtype 0 and registers it
        // under network id 42, so the plugin now sees a connected Wi-Fi network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(network, wifi);
        assertTrue(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetConnectedToWifi(host));

        String address = com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.GetLocalWifiIPAddress(host);
        // The address is passed as the assertion message so a failure shows it. An empty string is
        // accepted; otherwise it must be a dotted quad outside 127. and 192.0.0.
        assertTrue(address, address.isEmpty() || address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !address.startsWith("127.") && !address.startsWith("192.0.0."));

        // Binding the process should pick the Wi-Fi network registered above.
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.SetWifiNetInterface(host);
        assertEquals(network, cm.getBoundNetworkForProcess());
        // Connection info is not accessible here, but ConnectionInfo still returns text containing
        // the "SSID: " label.
        assertFalse(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.CanAccessConnectionInfo());
        assertTrue(com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.ConnectionInfo(host).contains("SSID: "));
        // Logging is switched on before the dump. The first entry under the plugin's tag is then
        // expected to describe a network interface.
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.SetLogEnabled(true);
        com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface.OutputAllWifiInterfaces();
        assertTrue(ShadowLog.getLogsForTag("LocalWifiIpAddressPlugin").get(0).msg.startsWith("Net interface: "));
    }
}
