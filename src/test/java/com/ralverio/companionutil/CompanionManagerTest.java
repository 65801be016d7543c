/*
 * Drives CompanionUtilManager end to end under Robolectric. Each test gets a fresh Screens harness
 * in setUp, calls a manager method, then calls Screens.finish with the matching request code.
 * finish runs the screens the host started and returns what getResult gives the game. Asynchronous
 * reports arrive through the Handler that Screens.bound installs, which copies each message into
 * screens.notices for notice() to poll. Tests share static state: the SsoTokenStore singleton and
 * CompanionUtilManager.mBroadCastAddress, which the Screens constructor resets to loopback for
 * every test.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import com.draratro.snei.np.android.account.oauth.internal.token.SsoTokenStore;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CompanionManagerTest {
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        SsoTokenStore.getInstance().configure(null);
        screens = new Screens();
    }

    @After
    public void tearDown() {
        // Screens.close unbinds the service only once, so this call does nothing after a test that
        // already closed its harness, as the discovery test does.
        screens.close();
    }

    private CompanionUtilSigninData signin() throws Exception {
        screens.manager.signin();
        // finish asserts that the host started exactly this request code, then casts whatever
        // getResult returned; a result of another type fails here with a ClassCastException.
        return (CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN);
    }

    private Message notice(int what) throws Exception {
        return notice(screens, what);
    }

    /** Waits for the handler's next notice of this kind, letting the service's timers run. */
    static Message notice(Screens screens, int what) throws Exception {
        // Each round advances the main looper by 20 ms of shadow time and sleeps 10 ms of real
        // time, so both service timers and background threads make progress; 1000 rounds give at
        // least about 10 s of wall time before the wait fails.
        for (int i = 0; i < 1000; i++) {
            Screens.idle();
            Message message = screens.notices.poll();
            // A notice of any other kind is taken off the queue and dropped, so a later wait for
            // that kind will not see one that arrived during this wait.
            if (message != null && message.what == what) {
                return message;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notice " + what);
    }

    @Test
    public void bindInitialInfoAndUnbind() throws Exception {
        CompanionUtilManager manager = screens.manager;
        // Before bindService has completed, the manager refuses to sign in.
        try {
            manager.signin();
            fail();
        } catch (CompanionUtilException expected) {
        }
        // A null handler is accepted and the bind request still completes with -1, but no notice
        // can reach this test.
        manager.bindService(screens.host, null);
        assertEquals(-1, screens.finish(CompanionUtilManager.REQUEST_BIND_SERVICE));
        try {
            // The service is bound but no initial info is set, so the transparent sign-in fails
            // with code 2; the test then pins that a second setInitialInfo call fails with code 1.
            manager.signinTransparent(0);
            fail();
        } catch (CompanionUtilInitialInfoException e) {
            assertEquals(2, e.getCode());
        }
        manager.setInitialInfo(new CompanionUtilInitialInfo());
        try {
            manager.setInitialInfo(new CompanionUtilInitialInfo());
            fail();
        } catch (CompanionUtilInitialInfoException e) {
            assertEquals(1, e.getCode());
        }
        assertFalse(manager.isSignin());
        manager.unbindService();
        assertEquals(-1, screens.finish(CompanionUtilManager.REQUEST_UNBIND_SERVICE));
    }

    @Test
    public void signinThroughTheBrowserOrCancelledOrOffline() throws Exception {
        screens.bound();
        // With cancelBrowser set, Screens resumes the browser without following the redirect; the
        // manager reports that as error 0 and leaves the player signed out.
        screens.cancelBrowser = true;
        assertEquals(0, signin().getError());
        assertFalse(screens.manager.isSignin());

        screens.cancelBrowser = false;
        CompanionUtilSigninData data = signin();
        assertEquals(-1, data.getError());
        assertTrue(screens.manager.isSignin());
        assertEquals(screens.signin.heldAccount().onlineId, screens.manager.getOnlineId());
        assertFalse(screens.manager.getAccessToken().isEmpty());

        // With no active network, the sign-in ends with error 3 and this detail code. The harness
        // records exactly one answered dialog, so the two earlier sign-ins in this fresh harness
        // showed none.
        Screens.setNetwork(-1);
        CompanionUtilSigninData offline = signin();
        assertEquals(3, offline.getError());
        assertEquals(0x80F80801, offline.getDetailError());
        assertEquals(1, screens.dialogs.size());
    }

    @Test
    public void signinTransparentUsesTheRefreshTokenOrHandsOverToTheSigninScreen() throws Exception {
        screens.bound();
        screens.manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR);
        // This runs right after binding, with no sign-in yet, so the indicator variant has to pass
        // through CompanionUtilSigninActivity to finish with -1.
        assertEquals(-1, ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT)).getError());
        assertTrue(screens.shown.contains("CompanionUtilSigninActivity"));

        // The list is cleared so that the exact list below holds only the second call's screens.
        // That call, made once signed in, must finish through the dummy and transparent screens
        // alone, with no sign-in screen.
        screens.shown.clear();
        screens.manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR);
        assertEquals(-1, ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT)).getError());
        assertEquals(Arrays.asList("CompanionUtilDummyActivity", "CompanionUtilSigninTransparentActivity"), screens.shown);
        assertTrue(screens.manager.isSignin());
    }

    @Test
    public void signinAsAnotherUserAndAccountEvents() throws Exception {
        screens.bound();
        signin();
        screens.signin.holdAccount("OtherPlayer");
        screens.manager.signinAsAnotherUser();
        assertEquals(-1, ((CompanionUtilSigninData) screens.finish(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER)).getError());
        assertEquals("OtherPlayer", screens.manager.getOnlineId());

        // Signing out through the OAuth client's account manager goes around CompanionUtilManager.
        // The manager must still send NOTIFY_SIGNIN_ACCOUNT_UPDATED, and isSignin is false once
        // that notice has arrived.
        CompanionUtilOAuthClient.INSTANCE.getNpAccountManager().signOut(null, "companion-client", "redirect", null, null);
        notice(CompanionUtilManager.NOTIFY_SIGNIN_ACCOUNT_UPDATED);
        assertFalse(screens.manager.isSignin());
    }

    @Test
    public void webApiWithTheCachedBaseUrl() throws Exception {
        screens.bound();
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            screens.manager.psnWebApiSendRequest("userProfile", client, new HttpGet("users/me"), new BasicResponseHandler());
            fail();
        } catch (CompanionUtilNotSigninException expected) {
        }
        signin();
        int lookups = screens.signin.baseUrlLookups();
        for (int i = 0; i < 2; i++) {
            String answer = screens.manager.psnWebApiSendRequest("userProfile", client, new HttpGet("users/me"), new BasicResponseHandler());
            // The reply must carry the resolved /webapi/userProfile/ path with users/me after it,
            // and the signed-in online id.
            assertTrue(answer, answer.contains("/webapi/userProfile/users/me") && answer.contains(screens.manager.getOnlineId()));
        }
        assertEquals(lookups + 1, screens.signin.baseUrlLookups());

        AtomicReference<Exception> failure = new AtomicReference<>();
        // The slow path is sent on its own thread. The 1 s sleep lets that request get in flight
        // so psnWebApiCancelRequest has something to abort; the thread must then end within 3 s,
        // having failed with an IOException.
        Thread slow = new Thread(() -> {
            try {
                screens.manager.psnWebApiSendRequest("userProfile", client, new HttpGet("slow"), new BasicResponseHandler());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        slow.start();
        Thread.sleep(1000);
        screens.manager.psnWebApiCancelRequest();
        slow.join(3000);
        assertFalse(slow.isAlive());
        assertTrue(String.valueOf(failure.get()), failure.get() instanceof java.io.IOException);
    }

    @Test
    public void discoveryNotifiesTheConsolesItHeard() throws Exception {
        ConsoleStandIn console = new ConsoleStandIn("Living Room", "12345678", "", false);
        try {
            screens.bound();
            ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA12345_00"));
            // An unresolvable broadcast address makes the first discovery report error 3 through
            // the handler; startDiscovery itself does not throw.
            CompanionUtilManager.mBroadCastAddress = "no-console.invalid";
            screens.manager.startDiscovery(titles);
            assertEquals(3, ((CompanionUtilDiscoveryResult) notice(CompanionUtilManager.NOTIFY_DISCOVERY).obj).getError());
            CompanionUtilManager.mBroadCastAddress = "127.0.0.1";
            screens.manager.startDiscovery(titles);
            try {
                // A second start while a discovery is running is refused with code 1, and the
                // running one still delivers its result afterwards.
                screens.manager.startDiscovery(titles);
                fail();
            } catch (CompanionUtilDiscoveryException e) {
                assertEquals(1, e.getCode());
            }
            CompanionUtilDiscoveryResult result = (CompanionUtilDiscoveryResult) notice(CompanionUtilManager.NOTIFY_DISCOVERY).obj;
            assertEquals(-1, result.getError());
            assertEquals(console.guid, result.getServers().get(0).getGuid());

            // After a start, a cancel and a new start, unbinding must leave the service answering
            // false to the anonymous-discovery query. Closing here takes the place of tearDown's
            // close, which then does nothing.
            screens.manager.startDiscovery(titles);
            screens.manager.cancelDiscovery();
            screens.manager.startDiscovery(titles);
            screens.close();
            assertEquals("false", screens.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null)[0]);
        } finally {
            console.close();
        }
    }
}
