/*
 * Runs end-to-end flows of CompanionUtilManager (sign-in, connect-and-start-game, disconnect,
 * standby and the remote keyboard) against a ConsoleStandIn, with a Screens helper driving the
 * activities. Screens feeds queued PINs and pass codes and the confirm answer, records the names
 * of the screens shown and the dialog texts, and finish(request) returns the result data for a
 * request code. In these flows an error of -1 means success; 3 marks a failure (no session,
 * offline, lost connection). The console side is checked through the events it logs, such as
 * HELLO, BOOTED, WAKEUP and BYE. setUp resets the token store and binds the screens, and tearDown
 * closes both.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.draratro.snei.np.android.account.oauth.internal.token.SsoTokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CompanionConnectTest {
    /**
     * The same PIN is given to every console, and tests queue it for the PIN screen.
     */
    static final String PIN = "12345678";
    /**
     * Two title ids are passed to every connect; the first, CUSA12345_00, is the one expected to
     * boot.
     */
    private final ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA12345_00", "CUSA77777_00"));
    private Screens screens;
    private ConsoleStandIn console;

    @Before
    public void setUp() throws Exception {
        // The token store is a singleton shared by all tests, so it is configured afresh before
        // each one.
        SsoTokenStore.getInstance().configure(null);
        screens = new Screens().bound();
    }

    @After
    public void tearDown() {
        screens.close();
        // Some tests never create a console, so it may still be null here.
        if (console != null) {
            console.close();
        }
    }

    /**
     * Signs in through the manager and requires a -1 error in the sign-in result.
     */
    private void signin() throws Exception {
        screens.manager.signin();
        assertEquals(-1, ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN)).getError());
    }

    private CompanionUtilServerData connect() throws Exception {
        // Clearing the record of shown screens first means later assertions about discovery see
        // only this connect's screens.
        screens.shown.clear();
        screens.manager.connectAndStartGame(titles);
        return (CompanionUtilServerData) screens.finish(CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME);
    }

    @Test
    public void connectWithAPinBootTheGameThenReuseTheSession() throws Exception {
        console = new ConsoleStandIn("Living Room", PIN, "", false);
        signin();
        // The wrong PIN is used first, and is expected to raise exactly one dialog with the
        // wrong-number message. The correct PIN follows.
        screens.pins.addAll(Arrays.asList("00000000", PIN));
        CompanionUtilServerData server = connect();
        assertEquals(-1, server.getError());
        assertEquals(console.guid, server.getGuid());
        assertEquals("Game CUSA12345_00", server.getRunningAppName());
        assertEquals("CUSA12345_00", server.getConnectableGameNpTitleId());
        assertTrue(screens.shown.containsAll(Arrays.asList("CompanionUtilDiscoveryActivity", "CompanionUtilConnectingActivity", "CompanionUtilPinCodeActivity")));
        assertEquals(Collections.singletonList(screens.host.getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered)), screens.dialogs);
        // The first title of the list is the one the console reports booting.
        console.awaitEvent("BOOTED CUSA12345_00", 1000);

        // A second connect reuses the session: no discovery screen appears, and the console logged
        // HELLO only once across both connects.
        CompanionUtilServerData again = connect();
        assertEquals(-1, again.getError());
        assertFalse(screens.shown.contains("CompanionUtilDiscoveryActivity"));
        assertEquals(1, console.events().stream().filter(e -> e.equals("HELLO")).count());
    }

    @Test
    public void passCodeAndAnotherActiveGame() throws Exception {
        // This console requires pass code 4321 and is already running another game, so booting
        // needs the user to confirm.
        console = new ConsoleStandIn("Den", PIN, "4321", false);
        console.runGame("CUSA00001_00", "Other Game");
        signin();
        screens.pins.add(PIN);
        screens.passCodes.addAll(Arrays.asList("1111", "4321"));
        // Declining the confirmation returns error 0. The console logs the boot dialog as
        // cancelled and keeps its game running.
        screens.confirm = false;
        CompanionUtilServerData declined = connect();
        assertEquals(0, declined.getError());
        assertTrue(screens.shown.contains("CompanionUtilPassCodeActivity"));
        console.awaitEvent("BOOT_DIALOG_CANCELLED", 1000);
        assertEquals("CUSA00001_00", console.runningTitleId());

        // Confirming on the next connect boots the requested title in place of the running one.
        screens.confirm = true;
        CompanionUtilServerData booted = connect();
        assertEquals(-1, booted.getError());
        assertEquals("CUSA12345_00", console.runningTitleId());
    }

    @Test
    public void aStandbyConsoleIsWokenThenLoggedIn() throws Exception {
        // The console starts in standby, so connecting must wake it first.
        console = new ConsoleStandIn("Bedroom", PIN, "", true);
        signin();
        screens.pins.add(PIN);
        assertEquals(-1, connect().getError());
        assertFalse(console.isStandby());
        console.awaitEvent("WAKEUP ", 1000);

        // The standby command through the session service puts the console back to sleep.
        screens.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STANDBY, null);
        console.awaitEvent("STANDBY", 5000);
        // Holds another account for the next sign-in; its id should then appear in the next
        // wake-up.
        String other = screens.signin.holdAccount("OtherPlayer").accountId;
        screens.manager.signinAsAnotherUser();
        assertEquals(-1, ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER)).getError());
        screens.pins.add(PIN);
        assertEquals(-1, connect().getError());
        console.awaitEvent("WAKEUP " + other, 1000);
    }

    @Test
    public void signinFirstBadTitleListsAndNoWifi() throws Exception {
        // No sign-in is done before this connect. The manager shows the sign-in screen before
        // discovery and is signed in afterwards.
        console = new ConsoleStandIn("Hall", PIN, "", false);
        screens.pins.add(PIN);
        assertEquals(-1, connect().getError());
        assertTrue(screens.shown.indexOf("CompanionUtilSigninActivity") < screens.shown.indexOf("CompanionUtilDiscoveryActivity"));
        assertTrue(screens.manager.isSignin());

        // An empty list and a list of 11 titles are both rejected with IllegalArgumentException,
        // while the two-title list elsewhere is accepted.
        for (ArrayList<String> bad : Arrays.asList(new ArrayList<String>(), new ArrayList<>(Collections.nCopies(11, "CUSA12345_00")))) {
            try {
                screens.manager.connectAndStartGame(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }

        screens.manager.disconnect();
        assertEquals(-1, screens.finish(CompanionUtilManager.REQUEST_DISCONNECT));
        // After disconnecting, the build product and a mobile-only network make the next connect
        // fail with error 3 and detail 0x80F80801.
        ShadowBuild.setProduct("phone");
        Screens.setNetwork(ConnectivityManager.TYPE_MOBILE);
        CompanionUtilServerData offline = connect();
        assertEquals(3, offline.getError());
        assertEquals(0x80F80801, offline.getDetailError());
    }

    @Test
    public void disconnectClosesTheSessionAndTheNextConnectDiscoversAgain() throws Exception {
        console = new ConsoleStandIn("Living Room", PIN, "", false);
        signin();
        screens.pins.add(PIN);
        assertEquals(-1, connect().getError());
        screens.manager.disconnect();
        assertEquals(-1, screens.finish(CompanionUtilManager.REQUEST_DISCONNECT));
        // The network-disconnect notice ends the session, and the console then logs BYE.
        CompanionManagerTest.notice(screens, CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT);
        console.awaitEvent("BYE", 1000);

        // Unlike a reused session, connecting after a disconnect goes through discovery again.
        CompanionUtilServerData again = connect();
        assertEquals(-1, again.getError());
        assertTrue(screens.shown.contains("CompanionUtilDiscoveryActivity"));
    }

    @Test
    public void theLostSessionErrorOutlivesALeaveAndReturn() throws Exception {
        console = new ConsoleStandIn("Living Room", PIN, "", false);
        signin();
        // One-element arrays let the lambda change the flag. The earlier player is wrapped so the
        // PIN is still entered.
        final boolean[] dropped = {false};
        Screens.Player picker = screens.player;
        screens.player = screen -> {
            picker.act(screen);
            if (screen instanceof CompanionUtilPinCodeActivity && !dropped[0]) {
                dropped[0] = true;
                // The connection is dropped once, while the PIN screen is up. The loop then waits
                // up to 500 rounds of 10 ms for a dialog to show, running the main looper each
                // round.
                console.dropConnection();
                for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
                    Screens.idle();
                    Thread.sleep(10);
                }
                // Pausing and resuming the screen acts as leaving the app and coming back. The
                // connect must still end with error 3 and the network-disconnected detail code.
                ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
                ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
            }
        };
        CompanionUtilServerData lost = connect();
        assertEquals(3, lost.getError());
        assertEquals(CompanionUtilResult.convertErrorCode(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED), lost.getDetailError());
    }

    @Test
    public void backBeforeTheServiceConnectsCancels() {
        // The session service is declared unbindable, so the screens never get a service
        // connection. Back must then finish each screen with RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
            new ComponentName(RuntimeEnvironment.getApplication(), CompanionUtilSessionService.class));
        for (Class<? extends Activity> type : Arrays.asList(CompanionUtilConnectingActivity.class, CompanionUtilPassCodeActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).create().get();
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void remoteKeyboardBothWaysOrWithoutASession() throws Exception {
        // With no session, opening the remote keyboard fails with error 3.
        screens.manager.openRemoteOsk();
        CompanionUtilRemoteOskData none = (CompanionUtilRemoteOskData) screens.finish(CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK);
        assertEquals(3, none.getError());

        console = new ConsoleStandIn("Living Room", PIN, "", false);
        signin();
        screens.pins.add(PIN);
        assertEquals(-1, connect().getError());
        console.setKeyboardText("Hi");
        // step is a one-element array so the lambda can change it. The player waits for the field
        // to be enabled and to show "Hi", appends " there", and waits for the console to see "Hi
        // there". It then has the console type "Hi there!"; once that text arrives, the player
        // presses Enter, and the request returns the final text.
        final int[] step = {0};
        screens.player = screen -> {
            EditText text = screen.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
            if (step[0] == 0 && text.isEnabled() && text.getText().toString().equals("Hi")) {
                step[0] = 1;
                text.append(" there");
                console.awaitEvent("OSK_TEXT Hi there", 5000);
                console.typeOnConsole("Hi there!");
            } else if (step[0] == 1 && text.getText().toString().equals("Hi there!")) {
                step[0] = 2;
                ((CompanionUtilRemoteOskActivity) screen).onButtonEnterClick(null);
            }
        };
        screens.manager.openRemoteOsk();
        CompanionUtilRemoteOskData entered = (CompanionUtilRemoteOskData) screens.finish(CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK);
        assertEquals(-1, entered.getError());
        assertEquals("Hi there!", entered.getText());
        console.awaitEvent("OSK_CONTROL " + CompanionUtilPacketOSKControl.OPTION_ENTER, 1000);
    }
}
